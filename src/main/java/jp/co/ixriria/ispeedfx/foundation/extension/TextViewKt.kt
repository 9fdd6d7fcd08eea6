/*
 * Shows a value formatted to the given digits and colors it through App.preferences for that
 * value, or resets the color to Skin.neutral.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.widget.TextView

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin

fun TextView.setPL(price: Double, decimalDigits: Int, needSign: Boolean = true) {
    text = price.format(decimalDigits, needSign)
    setTextColor(App.preferences.getColorForValue(price))
}

fun TextView.setPLColor(pl: Double) {
    setTextColor(App.preferences.getColorForValue(pl))
}

fun TextView.resetPL() {
    setTextColor(Skin.neutral)
}
