package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint

abstract class Element {
    var ID = 0

    /**
     * Each default sits one step inside Int's extremes.
     */
    var index0: Int = Integer.MIN_VALUE + 1
    var index1: Int = Integer.MAX_VALUE - 1
    var zIndex = NGElementZIndex.MIDDLE

    /**
     * Collapses the range to a single index.
     */
    fun setIndex(index: Int) {
        this.index0 = index
        this.index1 = index
    }

    /**
     * Nothing checks that index0 is less than or equal to index1.
     */
    fun setIndexes(index0: Int, index1: Int) {
        this.index0 = index0
        this.index1 = index1
    }

    /**
     * draw items to canvas
     *
     * @param canvas [Canvas] canvas to draw
     * @param paint [Paint] shared paint instance to draw with.
     * @param viewPort [ViewPort] converts logical coordinates to view coordinates.
     */
    abstract fun draw(canvas: android.graphics.Canvas, paint: Paint, viewPort: ViewPort)
}
