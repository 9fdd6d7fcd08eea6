/*
 * Draws one or more separate rectangles, each given by two logical corners that the viewport maps
 * to view coordinates, all with one fill colour and one stroke style. The secondary constructors
 * wrap a single corner pair, an origin and size, or an NGRect into a one-item array.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint
import jp.co.ixriria.ispeedfx.foundation.extension.isAvailableColor

/**
 * Canvas.drawRect()を用いて分離した複数の矩形の描画を行うElement
 * @property items RectElementItemの配列
 * @property fillColor 塗りつぶし色
 * @property strokeStyle 目標を塗り潰す線又は塗り潰す際の縁となる線を指定するstroke属性
 */
public class RectElement(
    var items: Array<RectElementItem>
) : Element() {
    public var fillColor: Int = 0
    public var strokeStyle: StrokeStyle = StrokeStyle.DEFAULT
    public constructor(item: RectElementItem) : this(arrayOf(item))
    public constructor(x0: Double, y0: Double, x1: Double, y1: Double) : this(arrayOf(RectElementItem(x0, y0, x1, y1)))
    public constructor(origin: NGPoint, size: NGSize) : this(arrayOf(RectElementItem(origin, size)))
    public constructor(rect: NGRect) : this(arrayOf(RectElementItem(rect)))


    override fun draw(canvas: Canvas, paint: Paint, viewPort: ViewPort) {
        // Set once the Paint has been configured for a single-style pass, so later items reuse
        // that setup instead of re-applying it. The loop does not modify fillColor, the stroke
        // colour or the colour check, so every item takes the same branch.
        var polygonStyleAssigned = false
        items.forEach {
            val x0 = it.x0
            val x1 = it.x1
            val y0 = it.y0
            val y1 = it.y1
            val viewStartPoint = viewPort.logicalToViewCoord(x0, y0)
            val viewEndPoint = viewPort.logicalToViewCoord(x1, y1)
            // When the fill and stroke colours match, each rectangle is drawn in one
            // FILL_AND_STROKE pass.
            if (fillColor == strokeStyle.strokeColor) {
                if (! polygonStyleAssigned) {
                    strokeStyle.assignTo(paint)
                    paint.color = fillColor
                    paint.style = Paint.Style.FILL_AND_STROKE
                    polygonStyleAssigned = true
                }
                canvas.drawRect(viewStartPoint.x, viewStartPoint.y, viewEndPoint.x, viewEndPoint.y, paint)
            } else {
                // In this case the Paint alternates between fill and stroke for every item, so its
                // style is reapplied each time and the flag is not used.
                if (fillColor.isAvailableColor()) {
                    paint.color = fillColor
                    paint.style = Paint.Style.FILL
                    canvas.drawRect(viewStartPoint.x, viewStartPoint.y, viewEndPoint.x, viewEndPoint.y, paint)
                    strokeStyle.assignTo(paint)
                    paint.style = Paint.Style.STROKE
                    canvas.drawRect(viewStartPoint.x, viewStartPoint.y, viewEndPoint.x, viewEndPoint.y, paint)
                } else {
                    if (! polygonStyleAssigned) {
                        strokeStyle.assignTo(paint)
                        paint.style = Paint.Style.STROKE
                        polygonStyleAssigned = true
                    }
                    canvas.drawRect(viewStartPoint.x, viewStartPoint.y, viewEndPoint.x, viewEndPoint.y, paint)
                }
            }

        }

    }
}
