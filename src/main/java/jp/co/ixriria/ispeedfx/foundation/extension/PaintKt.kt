/*
 * Measures the pixel bounds of a whole string with this paint and returns them in a new Rect.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Paint
import android.graphics.Rect

fun Paint.getTextBounds(text: String): Rect {
    val bounds = Rect().apply {
        getTextBounds(text, 0, text.length, this)
    }
    return bounds
}
