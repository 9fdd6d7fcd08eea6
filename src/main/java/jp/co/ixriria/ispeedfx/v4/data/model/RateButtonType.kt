/*
 * Defines six rate button kinds, with no data or behaviour attached.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * レートボタン種別 ENUM
 */
enum class RateButtonType {
    MINUS_ONE_DIGIT,
    PLUS_ONE_DIGIT,
    MINUS_ONE_PIP,
    PLUS_ONE_PIP,
    ASK_PLUS,
    BID_MINUS
}
