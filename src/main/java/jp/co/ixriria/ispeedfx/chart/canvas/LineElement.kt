/*
 * Draws one or more straight segments, each given by two logical endpoints. Every endpoint is
 * converted through the viewport, and all segments are issued in a single drawLines call styled by
 * strokeStyle.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint

class LineElement: Element {

    var strokeStyle: StrokeStyle = StrokeStyle.DEFAULT
    var items: Array<LineElementItem>

    constructor(items: Array<LineElementItem>): super() {
        this.items = items
    }

    constructor(item: LineElementItem): super() {
        this.items = arrayOf(item)
    }

    constructor(x0: Double, y0: Double, x1: Double, y1: Double): super() {
        this.items = arrayOf(LineElementItem(x0, y0, x1, y1))
    }

    override fun draw(canvas: android.graphics.Canvas, paint: Paint, viewPort: ViewPort) {
        strokeStyle.assignTo(paint)

        val items = items
        // Each item takes four floats, x0, y0, x1, y1; for example, item 2 fills indexes 8 to 11.
        val points = FloatArray(items.size * 4)
        items.forEachIndexed { i, it ->
            val start = viewPort.logicalToViewCoord(it.x0, it.y0)
            val end = viewPort.logicalToViewCoord(it.x1, it.y1)

            var idx = i * 4
            points[idx++] = start.x
            points[idx++] = start.y
            points[idx++] = end.x
            points[idx] = end.y
        }

        // The width is written after assignTo, so the drawn width is always
        // strokeStyle.strokeWidth.
        paint.strokeWidth = this.strokeStyle.strokeWidth
        canvas.drawLines(points, paint)
    }
}
