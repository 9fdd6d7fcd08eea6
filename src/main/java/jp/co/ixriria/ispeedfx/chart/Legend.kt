/*
 * Holds one chart legend entry: its ID, label, guide text and optional stroke style.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle

class Legend(
    val legendID: String,
    val label: String,
    val guide: String,
    val strokeStyle: StrokeStyle? = null
)
