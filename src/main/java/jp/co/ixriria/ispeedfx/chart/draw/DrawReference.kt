/*
 * Forwards draw to a replaceable target and draws nothing while ref is null.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas

class DrawReference: Drawable {
    var ref: Drawable? = null
    fun get(): Drawable? = ref
    fun set(value: Drawable?) {
        ref = value
    }
    override fun draw(canvas: Canvas) {
        ref?.draw(canvas)
    }
}
