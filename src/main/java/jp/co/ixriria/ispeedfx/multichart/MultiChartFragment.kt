package jp.co.ixriria.ispeedfx.multichart

// dimension consts

internal const val PAGES = 6

/**
 * Visible module-wide. The private TAG below stays local to this file.
 */
internal const val LOOPS = 10

// logger
private const val TAG = "MultiChartFragment"
