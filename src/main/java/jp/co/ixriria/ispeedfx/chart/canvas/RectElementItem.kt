/*
 * Holds a rectangle as two mutable double corners, (x0, y0) and (x1, y1); every constructor and
 * fromPointAndSize reduce to that form, and the float getters convert each coordinate.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

class RectElementItem(var x0: Double, var y0: Double, var x1: Double, var y1: Double) {
    constructor(point0: NGPoint, point1: NGPoint) :
            this(point0.x, point0.y, point1.x, point1.y)
    constructor(origin: NGPoint, size: NGSize) :
            this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)
    constructor(rect: NGRect) :
            this(rect.left, rect.top, rect.right, rect.bottom)

    fun floatX0(): Float = x0.toFloat()
    fun floatY0(): Float = y0.toFloat()
    fun floatX1(): Float = x1.toFloat()
    fun floatY1(): Float = y1.toFloat()

    companion object {
        // Corners are not reordered: x=10, width=-4 gives x0=10, x1=6.
        fun fromPointAndSize(x: Double, y: Double, width: Double, height: Double): RectElementItem {
            return RectElementItem(x, y, x + width, y + height)
        }
    }
}
