/*
 * Holds only a private log tag constant, visible in this file alone.
 */
package jp.co.ixriria.ispeedfx.parts.chart

private const val TAG = "ChartParameterFragment"
