/*
 * Defines three trend line width levels, each paired with an integer code.
 */
package jp.co.ixriria.ispeedfx.chart

enum class TrendLineConfigItemWidth(val valueCode: Int) {
    LEVEL1(0),
    LEVEL2(1),
    LEVEL3(2),
}
