/*
 * A View that owns one DrawGroup and paints it in onDraw. Changes made through put or remove show
 * on the next onDraw, because neither call requests a redraw itself.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class DrawableView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context,attrs: AttributeSet?) : super(context,attrs)
    constructor(context: Context,attrs: AttributeSet?,defStyleAttr: Int) : super(context,attrs,defStyleAttr)

    val group: DrawGroup = DrawGroup()

    fun put(item: Drawable){
        group.put(item)
    }

    fun remove(item: Drawable){
        group.remove(item)
    }

    override fun onDraw(canvas: Canvas) {
        group.draw(canvas)
    }
}
