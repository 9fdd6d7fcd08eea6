/*
 * Holds one trend line type's settings: a fixed type and image, plus editable mode, width and
 * color.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.chart.canvas.TrendLineElement

data class TrendLineConfigItem(
    val type: TrendLineElement.TrendLineType,
    val image: Int,
    var mode: TrendLineConfigItemMode,
    var width: TrendLineConfigItemWidth,
    var color: Int,
)
