/*
 * Gives a non-null BidAsk for a definite code, unlike the nullable BidAsk.init overload.
 */
@file:JvmName("BidAskKt")

package jp.co.ixriria.ispeedfx.foundation

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode

fun BidAskCode.toBidAsk(): BidAsk = when (this) {
    BidAskCode.BID -> BidAsk.BID
    BidAskCode.ASK -> BidAsk.ASK
}
