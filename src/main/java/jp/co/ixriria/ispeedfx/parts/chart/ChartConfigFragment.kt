package jp.co.ixriria.ispeedfx.parts.chart

/**
 * Tag for log output from this file.
 */
private const val TAG = "ChartConfigFragment"
