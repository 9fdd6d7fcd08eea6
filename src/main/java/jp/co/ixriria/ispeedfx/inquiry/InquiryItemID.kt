/*
 * Identifiers for inquiry filter items; no behavior is attached to them here.
 */
package jp.co.ixriria.ispeedfx.inquiry

enum class InquiryItemID {
    CURRENCY_PAIR, BUY_SELL, ORDER_TYPE, ORDER_STATUS, FROM_TO, ONLY_EDITABLE, CLEAR
}
