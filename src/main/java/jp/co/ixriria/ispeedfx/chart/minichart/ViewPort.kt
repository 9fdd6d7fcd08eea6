/*
 * Maps bar indexes and prices to view coordinates over a fixed rect. Each bar gets an equal share
 * of the width, and higher prices sit nearer the top.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import jp.co.ixriria.ispeedfx.chart.canvas.NGRectF

class ViewPort(viewRect: NGRectF, private val startX: Int, numberOfBars: Int, minY: Double, maxY: Double) {

    private val viewXOffset = viewRect.x
    private val viewYOffset = viewRect.y
    private val priceHeight = maxY - minY
    private val priceOffset = minY
    private val barWidth: Double = viewRect.width.toDouble() / numberOfBars
    private val yRatio = viewRect.height / priceHeight

    fun viewYFromPrice(price: Double): Float {
        // For example, with rect y 0, height 100 and prices 10..20, yRatio is 10, so price 15 maps
        // to 50 and price 20 maps to the top.
        return (viewYOffset + (priceHeight + priceOffset - price) * yRatio).toFloat()
    }

    fun viewXFromIndex(index: Int): Float {
        return ((index - startX) * barWidth + viewXOffset).toFloat()
    }
    
    fun viewCenterXFromIndex(index: Int): Float {
        return ((index - startX) * barWidth + (barWidth / 2.0) + viewXOffset).toFloat()
    }
}
