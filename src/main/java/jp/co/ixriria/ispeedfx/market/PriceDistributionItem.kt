/*
 * Immutable value that pairs a rate with its sell and buy figures.
 */
package jp.co.ixriria.ispeedfx.market

public data class PriceDistributionItem(
    val rate: Double,
    val sell: Double,
    val buy: Double,
)
