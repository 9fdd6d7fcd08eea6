/*
 * Gives colour ints component access, string parsing through ColorFactory, hex output and alpha
 * replacement, mostly by delegating to android.graphics.Color.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Color

import okhttp3.internal.toHexString

fun String.toColor(): Int {
    return ColorFactory.fromString(this)
}

fun Int.alpha(): Int {
    return Color.alpha(this)
}

fun Int.red(): Int {
    return Color.red(this)
}

fun Int.green(): Int {
    return Color.green(this)
}

fun Int.blue(): Int {
    return Color.blue(this)
}

/**
 * Drops alpha and pads each channel to two hex digits, so 0xFF0A0B0C becomes "0a0b0c".
 */
fun Int.rgbStr(): String {
    return red().toHexString().padStart(2, '0') +
            green().toHexString().padStart(2, '0') +
            blue().toHexString().padStart(2, '0')
}

/**
 * Alpha is a 0..1 fraction, scaled and truncated, so 0.5 gives 127.
 */
fun Int.withAlpha(alpha: Float): Int {
    return Color.argb((alpha * 255).toInt(), red(), green(), blue())
}

/**
 * Only the int 0 counts as unavailable; a transparent red such as 0x00FF0000 still counts as
 * available.
 */
fun Int.isAvailableColor(): Boolean {
    return this != Color.TRANSPARENT
}

// the forms that take the colour as the first argument
@JvmName("alphaOf")
fun alpha(color: Int): Int = color.alpha()
@JvmName("withAlphaOf")
fun withAlpha(color: Int, alpha: Float): Int = color.withAlpha(alpha)
