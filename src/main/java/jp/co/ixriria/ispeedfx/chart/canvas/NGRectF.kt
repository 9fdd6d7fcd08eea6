/*
 * Float counterpart of NGRect: a rectangle kept as a Float origin and size, with edges and centre
 * computed from them on each read. It can be built from Float or Double values. It converts either
 * to an Android RectF by copying its edges, or to an integer Rect by rounding each edge under a
 * RoundStrategy.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Rect
import android.graphics.RectF
import jp.co.ixriria.ispeedfx.foundation.extension.ceilToInt
import jp.co.ixriria.ispeedfx.foundation.extension.floorToInt
import jp.co.ixriria.ispeedfx.foundation.extension.roundDownToInt
import jp.co.ixriria.ispeedfx.foundation.extension.roundUpToInt
import kotlin.math.roundToInt

public class NGRectF : Cloneable {
    public var origin: NGPointF
    public var size: NGSizeF

    public val x: Float
        get() = origin.x
    public val y: Float
        get() = origin.y
    public val width: Float
        get() = size.width
    public val height: Float
        get() = size.height
    public val left: Float
        get() = origin.x
    public val top: Float
        get() = origin.y
    public val right: Float
        get() = origin.x + size.width
    public val bottom: Float
        get() = origin.y + size.height

    public val centerX: Float
        get() = origin.x + (size.width / 2.0f)

    public val centerY: Float
        get() = origin.y + (size.height / 2.0f)

    constructor(origin: NGPointF = NGPointF(0f, 0f), size: NGSizeF = NGSizeF(0f, 0f)) {
        this.origin = origin
        this.size = size
    }

    constructor(x: Float, y: Float, width: Float, height: Float) : this(NGPointF(x, y), NGSizeF(width, height))

    /**
     * Double arguments are narrowed to Float before storing, so digits beyond Float precision are
     * lost and a Double beyond Float's range becomes infinity.
     */
    constructor(x: Double, y: Double, width: Double, height: Double) : this(NGPointF(x.toFloat(), y.toFloat()), NGSizeF(width.toFloat(), height.toFloat()))

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun equals(other: Any?): Boolean {
        // Origin and size are compared with ==; NGSizeF is a data class, so sizes compare by their
        // width and height values.
        if (other is NGRectF) {
            return (this.origin == other.origin) && (this.size == other.size)
        }
        return false
    }

    /**
     * このRectをRectF(Float値で各値を構成する矩形）に変換する
     * @return このRectを変換したRectF
     */
    public fun toRectF(): RectF = RectF(left, top, right, bottom)

    /**
     * このRectをandroid.graphics.Rectに変換して返す
     * @param strategy 変換時の四捨五入方法。既定値は四捨五入
     * @return このRectを変換したRect
     */
    public fun toRect(strategy: RoundStrategy = RoundStrategy.ROUND): Rect {
        val rectLeft: Int
        val rectTop: Int
        val rectRight: Int
        val rectBottom: Int
        // Edges are rounded separately, not origin and size: with ROUND, y = 0.6 and height = 1.8
        // give bottom = 2.4, so top 1 and bottom 2, a height of 1.
        when (strategy) {
            RoundStrategy.FLOOR -> {
                rectLeft = x.floorToInt()
                rectTop = y.floorToInt()
                rectRight = right.floorToInt()
                rectBottom = bottom.floorToInt()
            }
            RoundStrategy.CEIL -> {
                rectLeft = x.ceilToInt()
                rectTop = y.ceilToInt()
                rectRight = right.ceilToInt()
                rectBottom = bottom.ceilToInt()
            }
            RoundStrategy.ROUND_DOWN -> {
                rectLeft = x.roundDownToInt()
                rectTop = y.roundDownToInt()
                rectRight = right.roundDownToInt()
                rectBottom = bottom.roundDownToInt()
            }
            RoundStrategy.ROUND_UP -> {
                rectLeft = x.roundUpToInt()
                rectTop = y.roundUpToInt()
                rectRight = right.roundUpToInt()
                rectBottom = bottom.roundUpToInt()
            }
            else -> {
                // Float.roundToInt rounds ties toward positive infinity, so 0.5 becomes 1 and -0.5
                // becomes 0; NaN throws.
                rectLeft = x.roundToInt()
                rectTop = y.roundToInt()
                rectRight = right.roundToInt()
                rectBottom = bottom.roundToInt()
            }
        }
        return Rect(rectLeft, rectTop, rectRight, rectBottom)
    }

    public companion object {
        public val ZERO: NGRectF = NGRectF(0f, 0f, 0f, 0f)
    }

}
