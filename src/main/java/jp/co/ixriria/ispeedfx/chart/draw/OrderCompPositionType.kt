/*
 * Position line kinds, each with a fixed integer code and helper text.
 */
package jp.co.ixriria.ispeedfx.chart.draw

enum class OrderCompPositionType(val value: Int) {
    SUMMARY(1),
    INDIVIDUAL(2),
}
