/*
 * Float counterpart of NGSize, with the same value equality and mutable fields.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

public data class NGSizeF(var width: Float = 0.0f, var height: Float = 0.0f) {
    public companion object {
        public val ZERO: NGSizeF = NGSizeF(0f, 0f)
    }
}
