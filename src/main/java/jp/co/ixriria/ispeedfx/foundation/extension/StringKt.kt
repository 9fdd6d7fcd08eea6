/*
 * Treats the receiver string as a key into LocalizableString and returns the looked-up text.
 * Variants turn literal backslash-n sequences into line breaks or rewrite %@ placeholders to %s
 * for String.format. Function forms give Java callers distinct names, and number parsing falls
 * back to null or a default.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import jp.co.ixriria.ispeedfx.foundation.LocalizableString

val String.localized: String
    get() = LocalizableString.getValue(this)

/**
 * The pattern is the two-character sequence of backslash and n, so a stored value of A\nB becomes
 * two lines.
 */
val String.localizedContainsLineBreak: String
    get() = localized.replace("\\n", "\n")

val String.localizedF: String
    get() = LocalizableString.getValue(this).replace("%@", "%s")

/**
 * localized / localizedF / localizedContainsLineBreak を関数として呼ぶ形
 * "key".getLocalized() と getLocalized("key") のどちらでも同じ文字列を返す
 */
@JvmName("getLocalizedOf")
fun String.getLocalized(): String = localized

@JvmName("getLocalizedByKey")
fun getLocalized(key: String): String = key.localized

@JvmName("getLocalizedFOf")
fun String.getLocalizedF(): String = localizedF

@JvmName("getLocalizedFByKey")
fun getLocalizedF(key: String): String = key.localizedF

@JvmName("getLocalizedContainsLineBreakOf")
fun String.getLocalizedContainsLineBreak(): String = localizedContainsLineBreak

@JvmName("getLocalizedContainsLineBreakByKey")
fun getLocalizedContainsLineBreak(key: String): String = key.localizedContainsLineBreak

fun String.convertToIntOrNull(): Int? {
    return toIntOrNull()
}

fun String.convertToInt(defaultValue: Int = 0): Int {
    return toIntOrNull() ?: defaultValue
}

fun String.convertToLongOrNull(): Long? {
    return toLongOrNull()
}

fun String.convertToLong(defaultValue: Long = 0L): Long {
    return toLongOrNull() ?: defaultValue
}

fun String.convertToDoubleOrNull(): Double? {
    return toDoubleOrNull()
}

/**
 * The default is NaN rather than zero, so test an unparsable result with isNaN.
 */
fun String.convertToDouble(defaultValue: Double = Double.NaN): Double {
    return toDoubleOrNull() ?: defaultValue
}
