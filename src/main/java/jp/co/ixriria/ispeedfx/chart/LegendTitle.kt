package jp.co.ixriria.ispeedfx.chart

/**
 * Heading row of a legend list; drawn on the title background above the entries that follow it.
 */
class LegendTitle(val title: String)
