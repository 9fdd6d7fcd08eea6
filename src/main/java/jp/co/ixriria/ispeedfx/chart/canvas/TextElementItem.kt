package jp.co.ixriria.ispeedfx.chart.canvas

/**
 * A text placed at a logical point; width and height are the logical box it belongs to.
 */
data class TextElementItem(var text: String, var x: Double, var y: Double, var width: Double, var height: Double)
