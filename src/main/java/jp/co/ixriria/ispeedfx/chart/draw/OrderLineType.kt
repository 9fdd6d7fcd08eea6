/*
 * Numeric codes that tell new orders (1) from settlement orders (2).
 */
package jp.co.ixriria.ispeedfx.chart.draw

enum class OrderLineType(val value: Int) {
    NEW(1),
    SETTLEMENT(2)
}
