/*
 * Draws a polyline or polygon whose vertices are logical coordinates, mapping each through the
 * viewport into view space before painting with the caller's Paint. Depending on the stroke
 * settings and colours, it fills only, fills and strokes in one pass, or fills and then strokes in
 * two passes.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import jp.co.ixriria.ispeedfx.foundation.extension.isAvailableColor

/**
 * Canvas.drawPath()を用いて、Pathに基づき描画を行うElement
 * @property xList 頂点のx座標値
 * @property yList 頂点のy座標値
 * @property fillColor 塗りつぶし色
 * @property path Canvas.drawPath()で使うPath
 * @property strokeStyle 目標を塗り潰す線又は塗り潰す際の縁となる線を指定するstroke属性
 */
public class PathElement(
    var fillColor: Int,
    var xList: DoubleArray,
    var yList: DoubleArray
) : Element() {
    public var path: Path? = null
    public var strokeStyle: StrokeStyle = StrokeStyle.DEFAULT

    override fun draw(canvas: Canvas, paint: Paint, viewPort: ViewPort) {
        // Only vertices present in both arrays are used, so an xList of 4 and a yList of 3 give 3
        // vertices; fewer than 2 draws nothing.
        val vertexCount: Int = minOf(xList.count(), yList.count())
        if (vertexCount <= 1) return
        // The Path is created once, kept in the property and reset before each rebuild.
        val localPath = (this.path ?: Path().also { this.path = it }).also { it.reset() }
        localPath.moveTo(
            viewPort.logicalToViewCoordX(xList[0]), viewPort.logicalToViewCoordY(yList[0])
        )
        for (i in 1 until vertexCount) {
            localPath.lineTo(viewPort.logicalToViewCoordX(xList[i]), viewPort.logicalToViewCoordY(yList[i]))
        }
        // A zero-width or transparent stroke means fill only. The path is never closed, so filling
        // closes it implicitly while a stroke pass leaves the last-to-first edge open.
        if (strokeStyle.strokeWidth == 0f || strokeStyle.strokeColor == Color.TRANSPARENT) {
            paint.style = Paint.Style.FILL
            paint.color = fillColor
            canvas.drawPath(localPath, paint)
        } else if (fillColor == strokeStyle.strokeColor) {
            strokeStyle.assignTo(paint)
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = fillColor
            canvas.drawPath(localPath, paint)
        } else {
            if (fillColor.isAvailableColor()) {
                paint.color = fillColor
                paint.style = Paint.Style.FILL
                canvas.drawPath(localPath, paint)
            }
            strokeStyle.assignTo(paint)
            paint.style = Paint.Style.STROKE
            canvas.drawPath(localPath, paint)
        }
    }
}
