package jp.co.ixriria.ispeedfx.foundation.extension

/**
 * Only assigned in this file, and only to 2, so Double.comma always shows two decimal places.
 */
private var baseDecimalPoints: Int? = null

val illegalValueString = "-"

/**
 * double型を文字列化する
 */
fun Double.format(decimalDigits: Int, needComma: Boolean = false, needSign: Boolean = false): String =
    FormatterCache.format(this, decimalDigits, needComma, needSign)

val Double.formatTrail: String
    get() = this.format(1, true, false)

val Double.comma: String
    get() {
        if (this.isNaN()) return illegalValueString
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
