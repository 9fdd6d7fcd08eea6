/*
 * Draws circles at logical points, one per item, all with the radius of a shared CircleStyle. Each
 * circle is drawn twice, first with the style's stroke settings and then with its inner settings
 * on top.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint

class CircleElement(var items: Array<CircleElementItem>): Element() {

    var circleStyle: CircleStyle =
        CircleStyle.Default

    /**
     * Wraps a single item, or a bare point, into a one-element array.
     */
    constructor(item: CircleElementItem) : this(arrayOf(item))

    constructor(x0: Double, y0: Double) : this(arrayOf(CircleElementItem(x0, y0)))

    override fun draw(canvas: Canvas, paint: Paint, viewPort: ViewPort) {

        val radius = circleStyle.radius

        for (item in items) {
            val center = viewPort.logicalToViewCoord(item.x0, item.y0)
            circleStyle.assignStroke(paint)
            canvas.drawCircle(center.x, center.y, radius, paint)
            circleStyle.assignInner(paint)
            canvas.drawCircle(center.x, center.y,radius, paint)
        }
    }
}
