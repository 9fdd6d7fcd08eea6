/*
 * Numeric helpers for rounding prices to a number of decimals, computing a spread, interpolating
 * animation values, clamping, and intersecting two segments. roundUp and roundDown choose
 * roundCeil or roundFloor by sign. Those scale by pow10 and shift by EPSILON before ceil or floor.
 * Every interpolation helper ends in the Float currentAnimatedCoord.
 */
package jp.co.ixriria.ispeedfx.foundation

import android.graphics.PointF
import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

object NGMath {

    /**
     * roundMultiple(7, 6) -> 12
     */
    fun roundMultiple(n: Int, mul: Int): Int =
        ceil((n.toDouble() / mul)).toInt() * mul

    /**
     * Exponents 0 to 6 come from the table. Other values use Double pow truncated to Int, so any
     * negative n gives 0.
     */
    fun pow10(n: Int): Int {
        return when (n) {
            0 -> 1
            1 -> 10
            2 -> 100
            3 -> 1000
            4 -> 10000
            5 -> 100000
            6 -> 1000000
            else -> (10.0.pow(n)).toInt()
        }
    }

    /**
     * Like pow10 but returns a Double, and it also covers negative exponents down to -6 with
     * literal values.
     */
    fun pow10r(n: Int): Double {
        return when (n) {
            0 -> 1.0
            1 -> 10.0
            2 -> 100.0
            3 -> 1000.0
            4 -> 10000.0
            5 -> 100000.0
            6 -> 1000000.0
            -1 -> 0.1
            -2 -> 0.01
            -3 -> 0.001
            -4 -> 0.0001
            -5 -> 0.00001
            -6 -> 0.000001
            else -> 10.0.pow(n)
        }
    }

    /**
     * roundUp(+1.2345, decimalDigits = 2) -> +1.24
     * roundUp(-1.2345, decimalDigits = 2) -> -1.23
     */
    fun roundUp(n: Double, decimalDigits: Int = 0): Double {
        // Zero takes the roundFloor branch, which returns 0.0 for it.
        return if (0.0 < n) roundCeil(n = n, decimalDigits = decimalDigits)
        else roundFloor(n = n, decimalDigits = decimalDigits)
    }

    /**
     * roundDown(+1.2345, decimalDigits = 2) -> +1.23
     * roundDown(-1.2345, decimalDigits = 2) -> -1.24
     */
    fun roundDown(n: Double, decimalDigits: Int = 0): Double {
        return if (0.0 < n) roundFloor(n = n, decimalDigits = decimalDigits)
        else roundCeil(n = n, decimalDigits = decimalDigits)
    }

    /**
     * roundCeil(+1.2345, decimalDigits = 2) -> +1.24
     * roundCeil(-1.2345, decimalDigits = 2) -> -1.23
     */
    fun roundCeil(n: Double, decimalDigits: Int = 0): Double {
        val k = pow10(n = decimalDigits).toDouble()
        // Subtracting EPSILON keeps a value already on a step from rising a step.
        // roundCeil(1.2345, 2) gives k=100 and ceil(123.4499999) = 124, so the result is 1.24.
        return ceil((n - EPSILON) * k) / k
    }

    /**
     * roundFloor(+1.2345, decimalDigits = 2) -> +1.23
     * roundFloor(-1.2345, decimalDigits = 2) -> -1.24
     */
    fun roundFloor(n: Double, decimalDigits: Int = 0): Double {
        val k = pow10(n = decimalDigits).toDouble()
        // Adding EPSILON lifts values stored just below a step. Without it, 0.29 * 100 evaluates
        // to 28.999999999999996 and floors to 0.28. With it, the result stays 0.29.
        return floor((n + EPSILON) * k) / k
    }

    /**
     * レートのスプレッドを計算して返す
     */
    fun calcSpread(decimalDigits: Int, bid: Double, ask: Double): Double {
        // Scales the difference by 10^(decimalDigits-1). With decimalDigits 3, bid 150.123 and ask
        // 150.126, the result is 0.003 * 100 = 0.3.
        return (ask - bid) * pow10r(n = decimalDigits - 1)
    }

    /**
     * animation 中の現在値を算出する
     */
    fun currentAnimatedCoord(from: Int, to: Int, animatedValue: Float): Int {
        // toInt truncates toward zero. From 0 to 10 at 0.55 gives 5.5, which becomes 5.
        return currentAnimatedCoord(from = from.toFloat(), to = to.toFloat(),
            animatedValue = animatedValue).toInt()
    }

    /**
     * animation 中の現在値を算出する
     */
    fun currentAnimatedRect(from: Rect, to: Rect, animatedValue: Float): Rect {
        return Rect(
            currentAnimatedCoord(from = from.left, to = to.left, animatedValue = animatedValue),
            currentAnimatedCoord(from = from.top, to = to.top, animatedValue = animatedValue),
            currentAnimatedCoord(from = from.right, to = to.right, animatedValue = animatedValue),
            currentAnimatedCoord(from = from.bottom, to = to.bottom, animatedValue = animatedValue),
        )
    }


    /**
     * 値を範囲に収めた値を返す
     */
    fun <T : Comparable<T>> inRange(value: T, min: T, max: T): T {
        // If min is greater than max, the result is always min.
        return maxOf(min, minOf(value, max))
    }


    /**
     * 2つの線分の交点を返す
     */
    fun calculateIntersection(line1: Pair<PointF, PointF>, line2: Pair<PointF, PointF>): PointF? {
        val softMinimal = 0.0F      // 下限
        val softMaximal = 1.0F      // 上限

        // p is the position along line1, from 0 at its first point to 1 at its second. q is the
        // position along line2, measured back from its second point. With line1 (0,0)-(2,2) and
        // line2 (0,2)-(2,0), d=-8 and d1=d2=-4, so p=q=0.5 and the result is (1,1).
        val d1 = (line2.second.y - line2.first.y) * (line2.second.x - line1.first.x) -
                (line2.second.x - line2.first.x) * (line2.second.y - line1.first.y)
        val d2 = (line1.second.x - line1.first.x) * (line2.second.y - line1.first.y) -
                (line1.second.y - line1.first.y) * (line2.second.x - line1.first.x)
        val d = (line1.second.x - line1.first.x) * (line2.second.y - line2.first.y) -
                (line1.second.y - line1.first.y) * (line2.second.x - line2.first.x)

        // Parallel or collinear segments give d = 0. Float division then yields Infinity or NaN,
        // which fails the range test and returns null.
        val p = d1 / d
        val q = d2 / d

        // The bounds are inclusive, so segments that only touch at an endpoint still intersect.
        if (softMinimal <= p && p <= softMaximal && softMinimal <= q && q <= softMaximal) {
            return PointF(
                line1.first.x + (line1.second.x - line1.first.x) * p,
                line1.first.y + (line1.second.y - line1.first.y) * p
            )
        }
        return null
    }

    /**
     * Linear interpolation. An animatedValue outside 0 to 1 extrapolates past from or to.
     */
    fun currentAnimatedCoord(from: Float, to: Float, animatedValue: Float): Float =
        from + (to - from) * animatedValue
}
