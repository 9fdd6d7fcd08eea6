/*
 * Formats numbers for display in the Japanese locale, caching one DecimalFormat per combination of
 * decimal places, comma grouping and sign. The Double path without commas skips the cache and uses
 * String.format. All other paths fetch or build a formatter keyed by those three settings.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

internal object FormatterCache {
    /**
     * One map shared by all callers; entries are added on first use and never removed.
     */
    private var table: MutableMap<String, DecimalFormat> = mutableMapOf<String, DecimalFormat>()

    private fun keyString(decimalDigits: Int, needComma: Boolean, needSign: Boolean): String {
        // For example, 2 digits with commas and no sign gives the key 2_true_false and the pattern
        // #,##0.00.
        return decimalDigits.toString() + "_" + needComma + "_" + needSign
    }

    private fun formatter(decimalDigits: Int, needComma: Boolean, needSign: Boolean): DecimalFormat {
        val key = keyString(decimalDigits, needComma, needSign)
        return table.getOrElse(key) {
            var pattern = if (needComma) "#,##0" else ""
            if (decimalDigits > 0) {
                pattern += "."
                repeat(decimalDigits) {
                    pattern += "0"
                }
            }
            val newFormat = NumberFormat.getInstance(Locale.JAPAN) as DecimalFormat
            newFormat.applyPattern(pattern)
            if (needSign)
                // Only the positive prefix is changed; negatives keep the default minus sign.
                newFormat.positivePrefix = "+"
            table[key] = newFormat
            newFormat
        }
    }

    fun format(value: Double, decimalDigits: Int, needComma: Boolean, needSign: Boolean): String {
        if (value.isNaN()) return illegalValueString
        if (!needComma) {
            val result = if (decimalDigits > 0)
                String.format(Locale.JAPAN, "%.${decimalDigits}f", value)
            else
                String.format(Locale.JAPAN, "%.0f", value)
            // The plus sign is added only for values above zero, so zero prints without it.
            return if (needSign && 0 < value) "+$result" else result
        }
        return formatter(decimalDigits, needComma, needSign).format(value)
    }

    fun format(value: Int, needComma: Boolean, needSign: Boolean): String {
        return formatter(0, needComma, needSign).format(value)
    }

    fun format(value: Long, needComma: Boolean, needSign: Boolean): String {
        return formatter(0, needComma, needSign).format(value)
    }
}
