/*
 * Draws price history as a single line through each bar's close. It reports close-only ranges, so
 * scaling ignores highs and lows.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

class TickDrawer : BarDrawer() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = ChartCommon.LINE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = 3.0f
    }

    override fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        // An empty or reversed span draws nothing.
        if (to < from) {
            return
        }
        // The path is built fresh on each call, so no state carries over between draws.
        val linePath = Path()
        var prevClose: Double? = null
        for (index in from..to) {
            val currentData = data[index]
            // Invalid bars are drawn at the previous close, like the bar and candle drawers.
            val realCurrentData = if (currentData.isInvalid()) {
                // Invalid bars before any valid one have no close to reuse and are skipped, so the
                // line begins at the first valid bar.
                val c = prevClose ?: continue
                OHLC(1, c, c, c, c)
            } else {
                currentData
            }
            prevClose = realCurrentData.c
            val isCurrentPlus = realCurrentData.isBullish()
            // Points are placed at viewXFromIndex, not at the centered x that SMADrawer uses.
            val xx = viewPort.viewXFromIndex(index)
            val yy = viewPort.viewYFromPrice(realCurrentData.c)
            if (linePath.isEmpty) {
                linePath.moveTo(xx, yy)
            } else {
                linePath.lineTo(xx, yy)
            }
        }
        canvas.drawPath(linePath, paint)
    }

    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.c, ohlc.c)
    }
}
