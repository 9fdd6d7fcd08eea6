/*
 * Packs horizontal alignment into the low four bits and vertical into the next four, so
 * RIGHT_BOTTOM is 3 or 48 = 51 and the masks split it back into 3 and 48.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

object TextAlignment {
    val LEFT = 1 shl 0
    val CENTER = 1 shl 1
    /**
     * RIGHT is LEFT plus CENTER, so isLeft and isCenter are true for RIGHT; BOTTOM likewise
     * contains TOP and MIDDLE.
     */
    val RIGHT = 3
    val TOP = 1 shl 4
    val MIDDLE = 1 shl 5
    val BOTTOM = 3 shl 4

    val LEFT_MIDDLE: Int get() = LEFT or MIDDLE
    val RIGHT_MIDDLE: Int get() = RIGHT or MIDDLE
    val CENTER_MIDDLE: Int get() = CENTER or MIDDLE

    val LEFT_TOP: Int get() = LEFT or TOP
    val RIGHT_TOP: Int get() = RIGHT or TOP
    val CENTER_TOP: Int get() = CENTER or TOP

    val LEFT_BOTTOM: Int get() = LEFT or BOTTOM
    val RIGHT_BOTTOM: Int get() = RIGHT or BOTTOM
    val CENTER_BOTTOM: Int get() = CENTER or BOTTOM

    fun isLeft(value: Int) = (value and LEFT) == LEFT
    fun isCenter(value: Int) = (value and CENTER) == CENTER
    fun isRight(value: Int) = (value and RIGHT) == RIGHT
    fun isTop(value: Int) = (value and TOP) == TOP
    fun isMiddle(value: Int) = (value and MIDDLE) == MIDDLE
    fun isBottom(value: Int) = (value and BOTTOM) == BOTTOM

    fun horizontalAlignment(value: Int) = value and 15 // 15=00001111
    fun verticalAlignment(value: Int) = value and 240 //240=11110000
}
