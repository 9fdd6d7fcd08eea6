package jp.co.ixriria.ispeedfx.v4.feature.trchart

/**
 * Private keeps this top-level constant file-scoped, so it cannot clash with another TAG in the
 * package.
 */
private const val TAG = "ChartView"
