/*
 * Pairs a checked flag and a palette color with an integer period.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

data class CheckableLineData(
    val checked: Boolean,
    val colorType: ChartColorType,
    val period: Int,
)
