/*
 * Declares a private log tag string scoped to this file only.
 */
package jp.co.ixriria.ispeedfx.parts.chart

private const val TAG = "MiniChartConfigFragment"
