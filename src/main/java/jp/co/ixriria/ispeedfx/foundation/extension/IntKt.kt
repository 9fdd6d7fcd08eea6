/*
 * Formats an integer with Japanese-locale thousands grouping, e.g. 1234567 becomes "1,234,567".
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import java.util.Locale

fun Int.convertCommaText(): String {
    return String.format(Locale.JAPAN, "%,d", this)
}
