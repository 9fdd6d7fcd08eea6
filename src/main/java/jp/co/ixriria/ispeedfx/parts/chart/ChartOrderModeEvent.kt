/*
 * Event pairing a string tag with an optional BaseRow.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import jp.co.ixriria.ispeedfx.ng.BaseRow

class ChartOrderModeEvent(
    val tag: String,
    val row : BaseRow?
)
