/*
 * Single-method contract for anything that paints itself onto a Canvas.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas

interface Drawable {
    fun draw(canvas: Canvas)
}
