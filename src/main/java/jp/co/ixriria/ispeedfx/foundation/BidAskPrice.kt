/*
 * A mutable pair of bid and ask prices, held as doubles.
 */
package jp.co.ixriria.ispeedfx.foundation

data class BidAskPrice(
    var bid: Double,
    var ask: Double,
)
