/*
 * Public formatting entry points that delegate to FormatterCache. It also defines
 * illegalValueString, the placeholder returned for NaN, for zero-as-none and for illegal times.
 * Extension properties give Kotlin callers x.comma. The getter-style functions carry JvmName names
 * and offer both a receiver form and an argument form.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

/**
 * Filled with 2 on the first Double.comma call; nothing in this file sets any other value.
 */
private var baseDecimalPoints: Int? = null

const val illegalValueString = "-"
const val IllegalValueString = illegalValueString

fun getIllegalValueString(): String = illegalValueString

/**
 * double型を文字列化する
 */
fun Double.format(decimalDigits: Int, needComma: Boolean = false, needSign: Boolean = false): String =
    FormatterCache.format(this, decimalDigits, needComma, needSign)

@JvmName("formatOf")
fun format(value: Double, decimalDigits: Int, needComma: Boolean = false, needSign: Boolean = false): String =
    value.format(decimalDigits, needComma, needSign)

val Double.formatTrail: String
    get() = this.format(1, true, false)

val Double.comma: String
    get() {
        if (this.isNaN()) return illegalValueString
        // apply stores 2 into the cache variable and still yields 2, so the first call and later
        // calls use the same digits.
        val decimalPoints = baseDecimalPoints ?: 2.apply { baseDecimalPoints = this }
        return this.format(decimalPoints, true, false)
    }

/**
 * Int型を文字列化する（カンマ付き）
 */
val Int.comma: String
    get() = FormatterCache.format(this, true, false)

/**
 * Int型を文字列化する（カンマ付き）
 * @param zeroIsNone true : 値が 0 のときは、illegalValueString を返す
 * @return 文字列
 */
fun Int.comma(zeroIsNone: Boolean): String =
    if (zeroIsNone && this == 0) illegalValueString else this.comma

/**
 * Long型を文字列化する（カンマ付き）
 */
val Long.comma: String
    get() = FormatterCache.format(this, true, false)

/**
 * formatTrail / comma を関数として呼ぶ形
 * x.getComma() と getComma(x) のどちらでも同じ文字列を返す
 */
@JvmName("getFormatTrailOf")
fun Double.getFormatTrail(): String = formatTrail

/**
 * The property getter of Double.comma already compiles to getComma(double), so this function and
 * getComma(value) below need other JVM names to avoid a signature clash.
 */
@JvmName("getCommaOf")
fun Double.getComma(): String = comma

@JvmName("getCommaOf")
fun Int.getComma(): String = comma

@JvmName("getCommaOf")
fun Long.getComma(): String = comma

@JvmName("getCommaByValue")
fun getComma(value: Double): String = value.comma

@JvmName("getCommaByValue")
fun getComma(value: Int): String = value.comma

@JvmName("getCommaByValue")
fun getComma(value: Long): String = value.comma
