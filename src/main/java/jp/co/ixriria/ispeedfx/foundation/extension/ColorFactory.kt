/*
 * Parses hex colour text without a leading '#' into an ARGB int: six digits mean opaque RGB, eight
 * mean ARGB, and any other length gives opaque black.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Color

object ColorFactory {
    fun fromString(string: String): Int {

        val a: Int
        val r: Int
        val g: Int
        val b: Int

        // "FF8000" gives alpha 255, r 255, g 128, b 0; "#FF8000" has seven characters and yields
        // black, and non-hex digits throw NumberFormatException from toInt(16).
        if (string.length == 6) {
            a = 255
            r = string.substring(0, 2).toInt(16)
            g = string.substring(2, 4).toInt(16)
            b = string.substring(4, 6).toInt(16)
        } else if (string.length == 8) {
            a = string.substring(0, 2).toInt(16)
            r = string.substring(2, 4).toInt(16)
            g = string.substring(4, 6).toInt(16)
            b = string.substring(6, 8).toInt(16)
        } else {
            a = 255
            r = 0
            g = 0
            b = 0
        }

        return Color.argb(a, r, g, b)
    }
}
