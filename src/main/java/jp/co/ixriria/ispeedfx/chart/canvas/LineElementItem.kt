package jp.co.ixriria.ispeedfx.chart.canvas

/**
 * One segment of a LineElement, from (x0, y0) to (x1, y1) in logical coordinates.
 */
class LineElementItem(var x0: Double, var y0: Double, var x1: Double, var y1: Double)
