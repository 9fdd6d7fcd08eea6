/*
 * Rounding helpers for Double. Plain floor, ceil and round wrap Math. The roundCeil and roundFloor
 * pair scale by NGMath.pow10 and nudge by EPSILON, and roundUp and roundDown choose between them
 * by sign.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.ng.symbol

val EPSILON = 1.0e-9

/**
 * Int型に変換する
 */
fun Double.round(): Int {
    return Math.round(this).toInt()
}

/**
 * 小数点以下を切り捨てる
 */
fun Double.floor(): Double {
    return Math.floor(this)
}

/**
 * 小数点以下を切り捨てInt型に変換する
 */
fun Double.floorToInt(): Int {
    return this.floor().toInt()
}


/**
 * 小数点以下を切り上げる
 */
fun Double.ceil(): Double {
    return Math.ceil(this)
}

/**
 * 小数点以下を切り上げInt型に変換する
 */
fun Double.ceilToInt(): Int {
    return this.ceil().toInt()
}

/**
 * 指定数の小数点以下を切り上げる
 */
fun Double.roundCeil(decimalDigits: Int = 0): Double {
    val n = NGMath.pow10(decimalDigits)
    // EPSILON is subtracted first so binary error just above a step is not pushed up: 0.1 * 3 is
    // 0.30000000000000004, and with a scale of 10 the bare ceil gives 0.4, but after the nudge it
    // gives 0.3.
    val v = this - EPSILON
    return Math.ceil(v* n) / n
}

/**
 * 小数点以下を切り上げInt型に変換する
 */
fun Double.roundCeilToInt(): Int {
    return this.roundCeil().toInt()
}

/**
 * 指定数の小数点以下を切り捨てる
 */
fun Double.roundFloor(decimalDigits: Int = 0): Double {
    val n = NGMath.pow10(decimalDigits)
    // Added for the same reason in the other direction: 4.35 * 100 is 434.99999999999994, which
    // floors to 4.34 without the nudge and to 4.35 with it.
    val v = this + EPSILON
    return Math.floor(v* n) / n
}

/**
 * 小数点以下を切り捨てInt型に変換する
 */
fun Double.roundFloorToInt(): Int {
    return this.roundFloor().toInt()
}

/**
 * 指定数の小数点以下で、絶対値が大きくなる方に丸める
 */
fun Double.roundUp(decimalDigits: Int = 0): Double {
    // Zero, negatives and NaN take the roundFloor branch, since the comparison is false for them.
    return if (0.0 < this)
        this.roundCeil(decimalDigits) else this.roundFloor(decimalDigits)
}

/**
 * 小数点以下を絶対値が大きくなる方に丸めInt型に変換する
 */
fun Double.roundUpToInt(): Int {
    return this.roundUp().toInt()
}

/**
 * 指定数の小数点以下で、絶対値が小さくなる方に丸める
 */
fun Double.roundDown(decimalDigits: Int = 0): Double {
    return if (0.0 < this)
        this.roundFloor(decimalDigits) else this.roundCeil(decimalDigits)
}

/**
 * 小数点以下を絶対値が小さくなる方に丸めInt型に変換する
 */
fun Double.roundDownToInt(): Int {
    return this.roundDown().toInt()
}


/**
 * 為替レートとして文字列化
 */
fun Double.formatRate(currencyPairCode: Int, needComma: Boolean = true, plusIfPositive: Boolean = false): String {
    val symbol = symbol(currencyPairCode)
    // Three decimal places are used when symbol finds nothing for the code.
    return format(symbol?.decimalDigits ?: 3, needComma, plusIfPositive)
}

fun Double?.ifNullOrNaN(defaultValue: () -> Double): Double {
    // defaultValue is invoked only for null or NaN.
    return if (this == null || this.isNaN()) defaultValue() else this
}

// the forms that take the value as the argument
@JvmName("roundOf")
fun round(value: Double): Int = value.round()
/**
 * Each extension above compiles to a static method taking a double, the same JVM signature as
 * these value-taking forms, so JvmName gives them distinct names.
 */
@JvmName("ceilToIntOf")
fun ceilToInt(value: Double): Int = value.ceilToInt()
@JvmName("roundUpToIntOf")
fun roundUpToInt(value: Double): Int = value.roundUpToInt()
@JvmName("roundDownToIntOf")
fun roundDownToInt(value: Double): Int = value.roundDownToInt()
