/*
 * Mutable float point whose coordinates default to 0, with value equality as a data class.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

data class NGPointF(var x: Float = 0f, var y: Float = 0f)
