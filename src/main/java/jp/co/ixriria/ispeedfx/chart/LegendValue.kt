package jp.co.ixriria.ispeedfx.chart

/**
 * Holds one legend's value text, keyed by its legendID.
 */
data class LegendValue(val legendID: String, val value: String)
