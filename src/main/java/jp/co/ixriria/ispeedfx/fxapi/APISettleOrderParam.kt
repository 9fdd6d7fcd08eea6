/*
 * Pairs a position number with an amount under the short names tgk and thn, which the settle order
 * classes copy into their indexed tga parameters.
 */
package jp.co.ixriria.ispeedfx.fxapi

/**
 * 決済注文のpositionList用
 */
class APISettleOrderParam(
        positionNumber: String,
        amount: Int
) {
    val tgk: String = positionNumber
    val thn: Int = amount
}
