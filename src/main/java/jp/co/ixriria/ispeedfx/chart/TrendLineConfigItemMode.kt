/*
 * Lists the trend line setting modes, each paired with an integer code.
 */
package jp.co.ixriria.ispeedfx.chart

enum class TrendLineConfigItemMode(val valueCode: Int) {
    TOP(0),
    WIDTH(1),
    COLOR(2),
}
