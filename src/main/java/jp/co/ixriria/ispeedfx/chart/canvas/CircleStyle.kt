/*
 * Holds the stroke and fill settings for a circle marker and applies them to a Paint, the stroke
 * through assignStroke and the fill through assignInner. The same five values round-trip as a list
 * of integers through saveData and loadData. persistenceData and restore wrap that list in a map
 * under keys from ChartKeys.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Color
import android.graphics.Paint
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.extension.isAvailableColor

/**
 * All properties are mutable so that loadData can overwrite them in place; the width defaults to 1
 * and the radius to 4.
 */
class CircleStyle(
        var strokeColor: Int,
        var strokeWidth: Float = 1f,
        var strokeType: StrokeType = StrokeType.NORMAL,
        var innerColor: Int = Color.TRANSPARENT,
        var radius: Float = 4f
) {
    /**
     * Colour, width and type are copied out of the StrokeStyle at construction, so later changes
     * to that StrokeStyle do not reach this circle.
     */
    constructor(strokeStyle: StrokeStyle, innerColor: Int = Color.TRANSPARENT , radius: Float = 4f)
    : this(strokeStyle.strokeColor, strokeStyle.strokeWidth, strokeStyle.strokeType, innerColor, radius)

    companion object {

        // The stroke colour is transparent, so hasBody returns false for this instance.
        val Default: CircleStyle = CircleStyle(Color.TRANSPARENT)
    }

    fun hasBody(): Boolean {
        // innerColor is not checked, so a circle with only a fill still reports no body.
        return this.strokeColor != Color.TRANSPARENT && 0 < this.strokeWidth
    }

    fun assignStroke(paint: Paint) {
        // When this check fails, the paint colour is set to transparent so nothing is drawn.
        if (0 < this.strokeWidth && this.strokeColor.isAvailableColor()) {

            paint.strokeWidth = this.strokeWidth
            paint.color = this.strokeColor
            paint.style = Paint.Style.STROKE

            // The path effect is always reassigned because the paint may still carry an effect
            // from an earlier draw.
            when (this.strokeType) {
                StrokeType.NORMAL -> {
                    paint.pathEffect = null
                }
                StrokeType.DOTTED -> {
                    paint.pathEffect = StrokeStyle.DOTTED_EFFECT
                }
                StrokeType.DASHED -> {
                    paint.pathEffect = StrokeStyle.DASHED_EFFECT
                }
            }

        } else {
            // Only the colour changes here; the width, style and path effect keep whatever the
            // paint held before.
            paint.color = Color.TRANSPARENT
        }
    }

    fun assignInner(paint: Paint) {
        // The fill also depends on strokeWidth, so with width 0 the inner colour is not applied;
        // if the check fails, the paint is left exactly as it was.
        if (0 < this.strokeWidth && this.innerColor.isAvailableColor()) {
            paint.strokeWidth = this.strokeWidth
            paint.color = this.innerColor
            paint.style = Paint.Style.FILL
        }
    }

    fun persistenceData(): Map<String, Any> {
        return mutableMapOf<String, Any>().also {
            // The value is the full five-integer list from saveData, so it also holds the inner
            // colour and radius, not only stroke values.
            it[ChartKeys.STROKE] = this.saveData()
            // restore requires this key to be present as a Boolean but ignores its value, so false
            // still loads.
            it[ChartKeys.VISIBLE] = true
        }
    }

    fun restore(data: Map<String, Any>) {
        // The element type is erased at runtime, so a list of non-Int values passes this cast and
        // fails only when loadData reads an element.
        val strokeData = data[ChartKeys.STROKE] as? List<Int>
        val visibility = data[ChartKeys.VISIBLE] as? Boolean

        if (strokeData != null && visibility != null) {
            this.loadData(strokeData)
        }
    }

    fun saveData(): List<Int> {
        // Width and radius are truncated by toInt; a width of 1.5f and a radius of 4.9f come back
        // as 1.0f and 4.0f.
        return listOf(
                this.strokeColor,
                this.strokeWidth.toInt(),
                this.strokeType.rawValue,
                this.innerColor,
                this.radius.toInt()
        )
    }

    // expects the five values in the order written by saveData
    fun loadData(data: List<Int>) {
        // A list of any other length is ignored, and all five properties stay unchanged.
        if (data.size != 5) return
        this.strokeColor = data[0]
        this.strokeWidth = data[1].toFloat()
        this.strokeType = StrokeType.fromRawValue(data[2])
        this.innerColor = data[3]
        this.radius = data[4].toFloat()
    }
}
