/*
 * Composite that draws its items in list order; put moves an existing item to the end, so it is
 * drawn last and on top.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas

class DrawGroup: Drawable {
    val items: MutableList<Drawable> = mutableListOf()
    fun put(item: Drawable){
        items.remove(item)
        items.add(item)
    }
    fun remove(item: Drawable){
        items.remove(item)
    }
    fun clear(){
        items.clear()
    }
    override fun draw(canvas: Canvas) {
        items.forEach { it.draw(canvas) }
    }
}
