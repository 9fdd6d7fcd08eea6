/*
 * Bit flags for review prompt conditions; ALL combines the first five, leaving out IS_REVIEWED and
 * IS_REVIEW_HIDDEN.
 */
package jp.co.ixriria.ispeedfx.foundation

enum class ReviewFlag(val rawValue: Int) {
    LATEST_VERSION(1),
    ORDER_COUNT(1 shl 1),
    LOGIN_COUNT(1 shl 2),
    WEEKEND(1 shl 3),
    REVIEW_POPUP_TIME(1 shl 4),
    IS_REVIEWED(1 shl 5),
    IS_REVIEW_HIDDEN(1 shl 6),
    ALL(LATEST_VERSION.rawValue or ORDER_COUNT.rawValue or LOGIN_COUNT.rawValue or WEEKEND.rawValue or REVIEW_POPUP_TIME.rawValue)
}
