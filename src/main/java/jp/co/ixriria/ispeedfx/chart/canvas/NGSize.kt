/*
 * Mutable Double width and height pair, compared by value as a data class.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

public data class NGSize(var width: Double = 0.0, var height: Double = 0.0) {
    public companion object {
        public val ZERO: NGSize = NGSize(0.0, 0.0)
    }
}
