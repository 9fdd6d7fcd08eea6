/*
 * Mutable double-precision point that converts to an integer android Point. Both axes are rounded
 * with the same strategy, and ROUND is the default.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Point
import jp.co.ixriria.ispeedfx.foundation.extension.round
import jp.co.ixriria.ispeedfx.foundation.extension.roundDownToInt
import jp.co.ixriria.ispeedfx.foundation.extension.roundUpToInt
import kotlin.math.ceil
import kotlin.math.floor

data class NGPoint(var x: Double = 0.0, var y: Double = 0.0) {
    fun toPoint(strategy: RoundStrategy = RoundStrategy.ROUND): Point {
        return when (strategy) {

            // ceil moves toward positive infinity: 1.2 becomes 2 and -1.2 becomes -1.
            RoundStrategy.CEIL -> {
                Point(ceil(x).toInt(), ceil(y).toInt())
            }

            // floor: 1.8 becomes 1 and -1.2 becomes -2; values outside the Int range are clamped
            // by toInt.
            RoundStrategy.FLOOR -> {
                Point(floor(x).toInt(), floor(y).toInt())
            }

            RoundStrategy.ROUND -> {
                Point(x.round(), y.round())
            }
            RoundStrategy.ROUND_DOWN -> {
                Point(x.roundDownToInt(), y.roundDownToInt())
            }
            RoundStrategy.ROUND_UP -> {
                Point(x.roundUpToInt(), y.roundUpToInt())
            }
        }
    }
}
