/*
 * Converts between pixels and density-independent units through a single mutable density. The
 * density starts at 1.0 and must be set before results match the display. Pixel holds the
 * arithmetic. The extension functions on Int, Float, Point, PointF, Rect and RectF, the top-level
 * functions and the extension properties all route to it.
 */
package jp.co.ixriria.ispeedfx.foundation

import kotlin.math.round
import kotlin.math.roundToInt
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

object Pixel {
    // ディスプレイごとの density
    var density = 1.0F

    fun pxToDp(px: Int): Int {
        // roundToInt rounds ties upward. At density 2.0, 3 px becomes 1.5 and then 2.
        return (px / density).roundToInt()
    }

    fun dpToPx(dp: Int): Int {
        return (dp * density).roundToInt()
    }

    fun pxToDp(px: Float): Float {
        // round rounds ties to even. At density 2.0, 5 px becomes 2.5 and then 2, while the Int
        // overload gives 3.
        return round(px / density)
    }

    fun dpToPx(dp: Float): Float {
        return round(dp * density)
    }
}

// int
fun Int.pxToDp(): Int {
    return Pixel.pxToDp(this)
}

fun Int.pxToDpFloat(): Float {
    return Pixel.pxToDp(this.toFloat())
}

fun Int.dpToPx(): Int {
    return Pixel.dpToPx(this)
}

fun Int.dpToPxFloat(): Float {
    return Pixel.dpToPx(this.toFloat())
}

// float
fun Float.pxToDp(): Int {
    // The Float is already rounded to a whole number, so toInt only changes its type.
    return Pixel.pxToDp(this).toInt()
}

fun Float.pxToDpFloat(): Float {
    return Pixel.pxToDp(this)
}

fun Float.dpToPx(): Int {
    return Pixel.dpToPx(this).toInt()
}

fun Float.dpToPxFloat(): Float {
    return Pixel.dpToPx(this)
}

// Point
fun Point.dpToPx(): Point {
    return Point(x.dpToPx(), y.dpToPx())
}

fun Point.dpToPxFloat(): PointF {
    return PointF(x.dpToPxFloat(), y.dpToPxFloat())
}

/**
 * Gives the same Float point as dpToPxFloat.
 */
fun PointF.dpToPx(): PointF {
    return PointF(x.dpToPxFloat(), y.dpToPxFloat())
}

fun PointF.dpToPxFloat(): PointF {
    return PointF(x.dpToPxFloat(), y.dpToPxFloat())
}

// Rect
fun Rect.dpToPx(): Rect {
    return Rect(left.dpToPx(), top.dpToPx(), right.dpToPx(), bottom.dpToPx())
}

fun Rect.dpToPxFloat(): RectF {
    return RectF(left.dpToPxFloat(), top.dpToPxFloat(), right.dpToPxFloat(), bottom.dpToPxFloat())
}

/**
 * Each edge rounds with ties to even before becoming an Int.
 */
fun RectF.dpToPx(): Rect {
    return Rect(left.dpToPx(), top.dpToPx(), right.dpToPx(), bottom.dpToPx())
}

fun RectF.dpToPxFloat(): RectF {
    return RectF(left.dpToPxFloat(), top.dpToPxFloat(), right.dpToPxFloat(), bottom.dpToPxFloat())
}

// the function and property forms that callers also use
@JvmName("dpToPxOf")
fun dpToPx(dp: Int): Int = dp.dpToPx()
/**
 * Without JvmName, this top-level function and the Int.dpToPx extension would both compile to a
 * static dpToPx(int) and clash.
 */
@JvmName("dpToPxOf")
fun dpToPx(dp: Float): Int = dp.dpToPx()
@JvmName("dpToPxFloatOf")
fun dpToPxFloat(dp: Int): Float = dp.dpToPxFloat()
@JvmName("dpToPxFloatOf")
fun dpToPxFloat(dp: Float): Float = dp.dpToPxFloat()
@JvmName("pxToDpOf")
fun pxToDp(px: Int): Int = px.pxToDp()
@JvmName("pxToDpFloatOf")
fun pxToDpFloat(px: Int): Float = px.pxToDpFloat()
@JvmName("pxToDpFloatOf")
fun pxToDpFloat(px: Float): Float = px.pxToDpFloat()
/**
 * Each property getter calls the extension function of the same name, so both forms give equal
 * results.
 */
val Int.dpToPx: Int get() = this.dpToPx()
val Int.dpToPxFloat: Float get() = this.dpToPxFloat()
val Float.dpToPxFloat: Float get() = this.dpToPxFloat()
val Int.pxToDpFloat: Float get() = this.pxToDpFloat()
