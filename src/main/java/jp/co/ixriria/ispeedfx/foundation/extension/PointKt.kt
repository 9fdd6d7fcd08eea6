/*
 * Computes the Euclidean distance between two points. Integer Point differences become floats
 * before squaring; for example, (0,0) to (3,4) gives 5.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Point
import android.graphics.PointF
import kotlin.math.sqrt

fun Point.distanceTo(point: Point): Float {
    val distanceX = (x - point.x).toFloat()
    val distanceY = (y - point.y).toFloat()
    return sqrt(distanceX * distanceX + distanceY * distanceY)
}

fun PointF.distanceTo(point: PointF): Float {
    val distanceX = x - point.x
    val distanceY = y - point.y
    return sqrt(distanceX * distanceX + distanceY * distanceY)
}
