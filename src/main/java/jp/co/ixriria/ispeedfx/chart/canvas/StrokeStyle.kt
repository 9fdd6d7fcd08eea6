/*
 * Describes a line's color, width and dash type, copies it into an Android Paint for stroking, and
 * saves or loads it as three integers.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.DashPathEffect
import android.graphics.Paint

import jp.co.ixriria.ispeedfx.chart.ChartCommon

class StrokeStyle(var strokeColor: Int = 0,
                  var strokeWidth: Float = 2f,
                  var strokeType: StrokeType = StrokeType.NORMAL) {
    fun assignTo(paint: Paint) {
        // A zero or negative width only zeroes the paint's width, leaving its style, color and
        // path effect as they were.
        if (strokeWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.color = strokeColor
            paint.strokeWidth = strokeWidth
            when (strokeType) {
                StrokeType.NORMAL -> paint.pathEffect = null
                StrokeType.DOTTED -> paint.pathEffect = DOTTED_EFFECT
                StrokeType.DASHED -> paint.pathEffect = DASHED_EFFECT
            }
        } else{
            paint.strokeWidth = 0f
        }
    }

    fun persistenceData(): List<Int> {
        // Width is truncated, so 2.5 is saved as 2.
        return listOf(strokeColor, strokeWidth.toInt(), strokeType.rawValue)
    }

    fun restore(data: List<Int>) {
        // Lists of any other length leave every field unchanged; an unknown type value restores as
        // NORMAL.
        if (data.size != 3) {
            return
        }
        strokeColor = data[0]
        strokeColor=ChartCommon.colorReplacementCheck(strokeColor)
        strokeWidth = data[1].toFloat()
        strokeType = StrokeType.fromRawValue(data[2])
    }

    companion object {
        val DEFAULT = StrokeStyle()
        val DOTTED_EFFECT = DashPathEffect(floatArrayOf(10f, 10f), 0f)
        val DASHED_EFFECT = DashPathEffect(floatArrayOf(10f, 30f), 0f)
    }
}
