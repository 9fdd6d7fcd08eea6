/*
 * Declares a private TAG constant visible only within its own source file.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

private const val TAG = "VirtualCanvasView"
