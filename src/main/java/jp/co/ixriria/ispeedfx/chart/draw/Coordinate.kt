/*
 * Converts between logical chart values and view pixels, horizontally in X and vertically in Y.
 * Each conversion takes a fresh snapshot of the view's left or top and size, the range and the
 * shift callback, so layout and scroll changes apply on the next call. Calling snapshot() once
 * lets many points share one reading.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.view.View
import jp.co.ixriria.ispeedfx.chart.Range

class Coordinate {
    class X(
        val view: View,
        val logical: Range,
        val shift: (()->Float)? = null
    ): Transform {
        override fun logicalToView(logical: Double): Float = snapshot().logicalToView(logical)
        override fun viewToLogical(view: Float): Double = snapshot().viewToLogical(view)
        fun snapshot(): Transform = object : Transform{
            val viewLeft: Int = this@X.view.left
            val logicalLeft: Double = this@X.logical.min
            val scrollLeft: Float = this@X.shift?.invoke() ?: 0F
            // Pixels per logical unit: a 200 px view over 100..110 gives 20, so 105 maps to
            // viewLeft + 100 + scrollLeft. A max equal to min gives an infinite ratio.
            val ratio: Float = (this@X.view.width / (this@X.logical.max - this@X.logical.min)).toFloat()
            override fun logicalToView(logical: Double): Float = (ratio * (logical - logicalLeft) + viewLeft).toFloat() + scrollLeft
            override fun viewToLogical(view: Float): Double = (view - viewLeft - scrollLeft) / ratio + logicalLeft
        }
    }
    class Y(
        val view: View,
        val logical: Range,
        val shift: (()->Float)? = null
    ): Transform {
        override fun logicalToView(logical: Double): Float = snapshot().logicalToView(logical)
        override fun viewToLogical(view: Float): Double = snapshot().viewToLogical(view)
        fun snapshot(): Transform = object : Transform{
            val viewTop: Int = this@Y.view.top
            val logicalTop: Double = this@Y.logical.min
            val scrollTop: Float = this@Y.shift?.invoke() ?: 0F
            val ratio: Float = (this@Y.view.height / (this@Y.logical.max - this@Y.logical.min)).toFloat()
            // Unlike X, the shift is subtracted here, and logical min sits at viewTop with larger
            // values drawn lower.
            override fun logicalToView(logical: Double): Float = (ratio * (logical - logicalTop) + viewTop).toFloat() - scrollTop
            override fun viewToLogical(view: Float): Double = (view - viewTop + scrollTop) / ratio + logicalTop
        }
    }
}
