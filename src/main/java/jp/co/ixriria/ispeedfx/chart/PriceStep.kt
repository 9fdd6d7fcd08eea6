package jp.co.ixriria.ispeedfx.chart

/**
 * Base and step pair; equality compares both values.
 */
data class PriceStep(val base: Double, val step: Double)
