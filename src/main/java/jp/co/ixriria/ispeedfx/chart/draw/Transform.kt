/*
 * Maps between logical chart values and view pixel positions, in both directions.
 */
package jp.co.ixriria.ispeedfx.chart.draw

interface Transform {
    fun logicalToView(logical: Double): Float
    fun viewToLogical(view: Float): Double
}
