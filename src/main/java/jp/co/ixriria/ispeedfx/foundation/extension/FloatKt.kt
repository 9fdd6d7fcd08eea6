/*
 * Float versions of the Double rounding helpers. They compute floor and ceil through Double and
 * nudge with EPSILON_F before scaling, so binary error near a step does not move the result.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import jp.co.ixriria.ispeedfx.foundation.NGMath

/**
 * Larger than the Double EPSILON because a Float holds only about seven significant decimal
 * digits.
 */
val EPSILON_F = 1.0e-6f

/**
 * Int型に変換する
 */
fun Float.round(): Int {
    // Math.round on a Float already returns Int, so no conversion is needed.
    return Math.round(this)
}

/**
 * 小数点以下を切り捨てる
 */
fun Float.floor(): Float {
    return Math.floor(this.toDouble()).toFloat()
}

/**
 * 小数点以下を切り捨てInt型に変換する
 */
fun Float.floorToInt(): Int {
    return this.floor().toInt()
}


/**
 * 小数点以下を切り上げる
 */
fun Float.ceil(): Float {
    return Math.ceil(this.toDouble()).toFloat()
}

/**
 * 小数点以下を切り上げInt型に変換する
 */
fun Float.ceilToInt(): Int {
    return this.ceil().toInt()
}

/**
 * 指定数の小数点以下を切り上げる
 */
fun Float.roundCeil(decimalDigits: Int = 0): Float {
    val n = NGMath.pow10(decimalDigits)
    val v = this - EPSILON_F
    // The product is formed in Float and only then widened for Math.ceil, so the Float rounding of
    // v * n is what gets ceiled.
    return Math.ceil((v* n).toDouble()).toFloat() / n
}

/**
 * 小数点以下を切り上げInt型に変換する
 */
fun Float.roundCeilToInt(): Int {
    return this.roundCeil().toInt()
}

/**
 * 指定数の小数点以下を切り捨てる
 */
fun Float.roundFloor(decimalDigits: Int = 0): Float {
    val n = NGMath.pow10(decimalDigits)
    val v = this + EPSILON_F
    return Math.floor((v* n).toDouble()).toFloat() / n
}

/**
 * 小数点以下を切り捨てInt型に変換する
 */
fun Float.roundFloorToInt(): Int {
    return this.roundFloor().toInt()
}


/**
 * 指定数の小数点以下で、絶対値が大きくなる方に丸める
 */
fun Float.roundUp(decimalDigits: Int = 0): Float {
    // Zero and NaN fall to roundFloor, as in the Double version.
    return if (0.0f < this)
        this.roundCeil(decimalDigits) else this.roundFloor(decimalDigits)
}

/**
 * 小数点以下を絶対値が大きくなる方に丸めInt型に変換する
 */
fun Float.roundUpToInt(): Int {
    return this.roundUp().toInt()
}

/**
 * 指定数の小数点以下で、絶対値が小さくなる方に丸める
 */
fun Float.roundDown(decimalDigits: Int = 0): Float {
    return if (0.0f < this)
        this.roundFloor(decimalDigits) else this.roundCeil(decimalDigits)
}

/**
 * 小数点以下を絶対値が小さくなる方に丸めInt型に変換する
 */
fun Float.roundDownToInt(): Int {
    return this.roundDown().toInt()
}
