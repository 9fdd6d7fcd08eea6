package jp.co.ixriria.ispeedfx.foundation

import kotlin.math.round
import kotlin.math.roundToInt

object Pixel {
    // ディスプレイごとの density
    var density = 1.0F

    fun pxToDp(px: Int): Int {
        // density must be set first; the default of 1.0 leaves values unchanged.
        return (px / density).roundToInt()
    }

    fun dpToPx(dp: Int): Int {
        return (dp * density).roundToInt()
    }

    fun pxToDp(px: Float): Float {
        // round() sends halves to the even value, whereas roundToInt() rounds halves up.
        return round(px / density)
    }

    fun dpToPx(dp: Float): Float {
        return round(dp * density)
    }
}
