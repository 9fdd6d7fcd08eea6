/*
 * Holds an axis-aligned rectangle as a Double origin point plus a size. Its edges and centre are
 * not stored but are computed from those two objects on every read, so replacing or mutating
 * origin or size shows at once through x, right, centerX and the rest. toRect turns the rectangle
 * into an Android integer Rect, rounding each edge on its own by the chosen strategy.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Rect
import jp.co.ixriria.ispeedfx.foundation.extension.ceilToInt
import jp.co.ixriria.ispeedfx.foundation.extension.floorToInt
import jp.co.ixriria.ispeedfx.foundation.extension.roundDownToInt
import jp.co.ixriria.ispeedfx.foundation.extension.roundUpToInt
import kotlin.math.roundToInt

public class NGRect  : Cloneable {
    public var origin: NGPoint
    public var size: NGSize

    public val x: Double
        get() = origin.x
    public val y: Double
        get() = origin.y
    public val width: Double
        get() = size.width
    public val height: Double
        get() = size.height
    public val left: Double
        get() = origin.x
    public val top: Double
        get() = origin.y
    /**
     * right and bottom add the size to the origin, so a negative width or height gives a right
     * edge left of left or a bottom above top; nothing here reorders them.
     */
    public val right: Double
        get() = origin.x + size.width
    public val bottom: Double
        get() = origin.y + size.height

    public val centerX: Double
        get() = origin.x + (size.width / 2.0)

    public val centerY: Double
        get() = origin.y + (size.height / 2.0)

    constructor(origin: NGPoint = NGPoint(0.0, 0.0), size: NGSize = NGSize(0.0, 0.0)) {
        this.origin = origin
        this.size = size
    }

    constructor(x: Double, y: Double, width: Double, height: Double) : this(NGPoint(x, y), NGSize(width, height))

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun equals(other: Any?): Boolean {
        if (other is NGRect) {
            return (this.origin == other.origin) && (this.size == other.size)
        }
        return false
    }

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
        // Edges are rounded independently, so the integer width can differ from the rounded width:
        // with ROUND, x = 1.4 and width = 2.3 give right = 3.7, hence left 1 and right 4, a width
        // of 3.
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
                // This branch covers ROUND and any other strategy; roundToInt sends ties upward
                // (2.5 → 3, -2.5 → -2) and throws on NaN.
                rectLeft = x.roundToInt()
                rectTop = y.roundToInt()
                rectRight = right.roundToInt()
                rectBottom = bottom.roundToInt()
            }
        }
        return Rect(rectLeft, rectTop, rectRight, rectBottom)
    }

    public companion object {
        public val ZERO: NGRect = NGRect(0.0, 0.0, 0.0, 0.0)
    }

}
