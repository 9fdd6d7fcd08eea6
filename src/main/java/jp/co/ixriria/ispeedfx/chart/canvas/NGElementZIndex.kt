/*
 * Three drawing layers, BACK, MIDDLE and FRONT, with raw values 0, 1 and 2.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

enum class NGElementZIndex(val rawValue: Int) {
    BACK(0),
    MIDDLE(1),
    FRONT(2)
}
