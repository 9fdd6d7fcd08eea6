/*
 * Holds a private log tag constant for this canvas package.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

private const val TAG = "CanvasView"
