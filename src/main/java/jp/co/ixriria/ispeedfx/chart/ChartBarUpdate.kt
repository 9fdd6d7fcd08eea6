/*
 * Describes one update to a named bar's positive, negative or single element, with an untyped
 * value.
 */
package jp.co.ixriria.ispeedfx.chart

class ChartBarUpdate(val barName: String, val barElementType: BarElementType, val value: Any) {
    enum class BarElementType {
        POSITIVE,
        NEGATIVE,
        SINGLE
    }
}
