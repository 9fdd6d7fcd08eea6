/*
 * Draws each visible bar as a candlestick: a body from 20% to 80% of the slot, spanning open to
 * close, and a wick from high to low through the slot centre. Each bar sets the colour of the
 * shared Paint itself, so candles are drawn one at a time instead of being collected into paths.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

class CandleDrawer: BarDrawer() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        if (to < from) {
            return
        }

        var prevClose: Double = 0.0

        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 2f
        for (i in from..to) {
            var ohlc = data[i]
            // An invalid bar becomes a flat candle at the last close, or at 0.0 before any valid
            // bar.
            if (ohlc.isInvalid()) {
                ohlc = OHLC(1, prevClose, prevClose, prevClose, prevClose)
            }

            val isPositive = ohlc.isBullish()

            val xFrom = viewPort.viewXFromIndex(i)
            val xEnd = viewPort.viewXFromIndex(i + 1)

            // When the close is above the open, mapping the close first makes yFrom the smaller y,
            // so RectF receives its top before its bottom.
            val orgOpen = if (isPositive) ohlc.c else ohlc.o
            val orgClose = if (isPositive) ohlc.o else ohlc.c

            val pLeft = xFrom.toDouble()
            val xLeft = (pLeft + 0.2 * (xEnd - xFrom)).toFloat()
            val xRight = (pLeft + 0.8 * (xEnd - xFrom)).toFloat()

            val yFrom = viewPort.viewYFromPrice(orgOpen)
            val yTo = viewPort.viewYFromPrice(orgClose)

            val xBase = xFrom + (xEnd - xFrom) / 2f
            val yHigh = viewPort.viewYFromPrice(ohlc.h)
            val yLow = viewPort.viewYFromPrice(ohlc.l)

            paint.color = if (isPositive) ChartCommon.POSITIVE_COLOR else ChartCommon.NEGATIVE_COLOR
            if (yFrom == yTo) { // 始値＝終値のときは yFrom == yTo となる; その場合は横線を描く
                canvas.drawLine(xLeft, yFrom, xRight, yFrom, paint)
            } else {
                canvas.drawRect(RectF(xLeft, yFrom, xRight, yTo), paint)
            }
            // The wick is drawn after the body in the same colour, so it passes over the body.
            canvas.drawLine(xBase, yHigh, xBase, yLow, paint)

            prevClose = ohlc.c
        }
    }

    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.l, ohlc.h) // 最低値と最高値
    }
}
