/*
 * Draws each visible bar as an OHLC bar: a left tick at the open, a vertical line from low to high
 * and a right tick at the close. Bars go into a bullish Path or a bearish Path, so only two draw
 * calls are made after the loop, each in one colour.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

class BarBarDrawer: BarDrawer() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        if (to < from) {
            return
        }

        // An invalid bar is drawn flat at the last close; before any valid bar that close is 0.0.
        var prevClose: Double = 0.0
        val posPath = Path()
        val negPath = Path()
        for (i in from..to) {
            var ohlc = data[i]
            if (ohlc.isInvalid()) {
                ohlc = OHLC(1, prevClose, prevClose, prevClose, prevClose)
            }

            val isPositive = ohlc.isBullish()

            val xFrom = viewPort.viewXFromIndex(i)
            val xEnd = viewPort.viewXFromIndex(i + 1)

            // The ticks span 5% to 95% of the slot, so for a slot from x=0 to x=10, xLeft is 0.5,
            // xBase is 5 and xRight is 9.5.
            val xBase = xFrom + (xEnd - xFrom) / 2f
            val pLeft = xFrom.toDouble()
            val xLeft = (pLeft + 0.05 * (xEnd - xFrom)).toFloat()
            val xRight = (pLeft + 0.95 * (xEnd - xFrom)).toFloat()

            val yFrom = viewPort.viewYFromPrice(ohlc.o)
            val yTo = viewPort.viewYFromPrice(ohlc.c)
            val yHigh = viewPort.viewYFromPrice(ohlc.h)
            val yLow = viewPort.viewYFromPrice(ohlc.l)

            val path = if (isPositive) posPath else negPath
            path.moveTo(xLeft, yFrom) // 左側
            path.lineTo(xBase, yFrom)
            path.moveTo(xBase, yLow) // 中
            path.lineTo(xBase, yHigh)
            path.moveTo(xBase, yTo) // 右側
            path.lineTo(xRight, yTo)

            prevClose = ohlc.c
        }

        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 3f
        paint.color = ChartCommon.POSITIVE_COLOR
        canvas.drawPath(posPath, paint)
        paint.color = ChartCommon.NEGATIVE_COLOR
        canvas.drawPath(negPath, paint)
    }

    /**
     * The scale has to cover the whole wick, so the range runs from low to high.
     */
    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.l, ohlc.h)
    }
}
