/*
 * Converts between Rect and RectF, shifts rectangles in place, and insets them by a margin split
 * between opposite edges. The move and margin functions change the receiver, and the margin
 * functions also return it so calls can be chained.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Rect
import android.graphics.RectF

fun Rect.toRectF(): RectF {
    return RectF(this)
}

fun RectF.toRectF(): Rect {
    // Each edge is truncated toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
    return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
}

fun Rect.moveX(dx: Int) {
    left += dx
    right += dx
}

fun Rect.moveY(dy: Int) {
    top += dy
    bottom += dy
}

fun Rect.moveXY(dx: Int, dy: Int) {
    moveX(dx)
    moveY(dy)
}

fun RectF.moveX(dx: Float) {
    left += dx
    right += dx
}

fun RectF.moveY(dy: Float) {
    top += dy
    bottom += dy
}

fun RectF.moveXY(dx: Float, dy: Float) {
    moveX(dx)
    moveY(dy)
}

fun Rect.setMargin(marginX: Int = 0, marginY: Int = 0): Rect {
    // Integer halving drops an odd pixel: a marginX of 5 moves each side by 2.
    left += marginX / 2
    right -= marginX / 2
    top += marginY / 2
    bottom -= marginY / 2
    return this
}

fun RectF.setMargin(marginX: Float = 0f, marginY: Float = 0f): RectF {
    left += marginX / 2
    right -= marginX / 2
    top += marginY / 2
    bottom -= marginY / 2
    return this
}

fun Rect.setMarginWithRatio(marginXRatio: Float = 0f, marginYRatio: Float = 0f): Rect {
    return setMargin((width() * marginXRatio).toInt(), (height() * marginYRatio).toInt())
}

fun RectF.setMarginWithRatio(marginXRatio: Float = 0f, marginYRatio: Float = 0f): RectF {
    return setMargin(width() * marginXRatio, height() * marginYRatio)
}
