/*
 * Draws one cyan polyline through the close of each visible bar.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

class PolyDrawer: BarDrawer() {

    private val paint: Paint

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.CYAN
            style = Paint.Style.STROKE
            strokeWidth = 3.0f
        }
    }

    override fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        if (to < from) {
            return
        }

        val posPath = Path()
        var prevClose: Double? = null
        for (i in from..to) {
            var ohlc = data[i]
            if (ohlc.isInvalid()) {
                // Like the bar and candle drawers, an invalid bar is plotted at the previous close.
                val c = prevClose ?: continue
                ohlc = OHLC(1, c, c, c, c)
            }
            // The close is stored after any substitution, so a run of invalid bars repeats the
            // same close.
            prevClose = ohlc.c

            val isPositive = ohlc.isBullish()

            // Points sit at the centre of each slot.
            val xFrom = viewPort.viewXFromIndex(i)
            val xTo = viewPort.viewXFromIndex(i + 1)

            val xBase = (xFrom + xTo) / 2
            val yTo = viewPort.viewYFromPrice(ohlc.c)

            // The first plotted bar starts the line and every later bar extends it.
            if (posPath.isEmpty) {
                posPath.moveTo(xBase, yTo)
            } else {
                posPath.lineTo(xBase, yTo)
            }
        }
        canvas.drawPath(posPath, paint)
    }

    /**
     * Only the close is plotted, so the range is a single price, with low and high both equal to
     * c.
     */
    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.c, ohlc.c)
    }
}
