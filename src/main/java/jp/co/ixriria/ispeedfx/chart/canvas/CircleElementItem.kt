/*
 * Mutable logical-coordinate centre of one circle drawn by CircleElement.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

data class CircleElementItem(var x0: Double, var y0: Double)
