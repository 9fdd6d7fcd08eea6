package jp.co.ixriria.ispeedfx.chart

/**
 * One trend line kept in ChartState.trendLines.
 */
class TrendLineInfo
