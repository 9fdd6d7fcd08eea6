/*
 * Maps bar indexes and prices to view coordinates inside a rectangle, with startX as the first
 * visible index and higher prices drawn higher.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import jp.co.ixriria.ispeedfx.chart.canvas.NGRectF

class MiniChartViewPort(viewRect: NGRectF,
                        val startX: Int, // 表示開始インデックス
                        numberOfBars: Int, // 表示本数
                        minY: Double,
                        maxY: Double) {

    val viewXOffset = viewRect.x
    val viewYOffset = viewRect.y

    val priceHeight = maxY - minY
    val priceOffset = minY

    val barWidth = viewRect.width / numberOfBars.toFloat()
    val yRatio = viewRect.height / priceHeight

    fun viewYFromPrice(price: Double): Float {
        // The price's distance below maxY is scaled to pixels. With y 0, height 100, minY 10, maxY
        // 20 and price 15, this gives 5 * 10, so y is 50.
        val p = priceHeight + priceOffset - price
        return (viewYOffset + (p * yRatio)).toFloat()
    }

    /**
     * Returns the left edge of the slot; viewCenterXFromIndex adds half a bar width to this.
     */
    fun viewXFromIndex(index: Int): Float {
        return viewXOffset + (index - startX) * barWidth
    }

    fun viewCenterXFromIndex(index: Int): Float {
        val idx = (index - startX).toDouble()
        return (idx * barWidth + barWidth / 2.0 + viewXOffset).toFloat()
    }
}
