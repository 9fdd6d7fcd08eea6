/*
 * Keeps an ordered list of elements and draws them in insertion order with one shared Paint. Each
 * onDraw builds a viewport from snapshots of the X and Y coordinates, and every element in that
 * pass draws through it.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Transform

class ElementLayer(val xCoord: Coordinate.X, val yCoord: Coordinate.Y) {
    /**
     * The same Paint goes to every element, so settings one element leaves on it carry over to the
     * next element unless that element resets them.
     */
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    val elements = mutableListOf<Element>()

    fun add(element: Element) {
        elements.add(element)
    }

    fun clear() {
        this.elements.clear()
    }

    fun onDraw(canvas: android.graphics.Canvas) {
        // A new port is built on each draw, so every element in one pass shares the same two
        // Transform objects.
        val port = InnerViewPort()

        elements.forEach {
            it.draw(canvas, paint, port)
        }
    }

    /**
     * This is an inner class so it can read the enclosing xCoord and yCoord; its transforms are
     * fixed when it is constructed.
     */
    inner class InnerViewPort: ViewPort {
        val xTrans: Transform = xCoord.snapshot()
        val yTrans: Transform = yCoord.snapshot()

        override fun logicalToViewCoordX(logicalX: Double): Float {
            return this.xTrans.logicalToView(logicalX)
        }

        override fun viewToLogicalCoordX(viewX: Float): Double {
            return this.xTrans.viewToLogical(viewX)
        }

        override fun logicalToViewCoordY(logicalY: Double): Float {
            return this.yTrans.logicalToView(logicalY)
        }

        override fun viewToLogicalCoordY(viewY: Float): Double {
            return this.yTrans.viewToLogical(viewY)
        }

    }
}
