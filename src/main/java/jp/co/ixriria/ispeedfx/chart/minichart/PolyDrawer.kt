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
        for (i in from..to) {
            var ohlc = data[i]
            if (ohlc.isInvalid()) {
                // Unlike the bar and candle drawers, an invalid bar is plotted at price 0.0, not
                // at the previous close.
                ohlc = OHLC(1, 0.0, 0.0, 0.0, 0.0)
            }

            val isPositive = ohlc.isBullish()

            // Points sit at the left edge of each slot.
            val xFrom = viewPort.viewXFromIndex(i)

            val xBase = xFrom
            val yTo = viewPort.viewYFromPrice(ohlc.c)

            if (posPath.isEmpty) {
                posPath.moveTo(xBase, yTo)
            } else {
                posPath.lineTo(xBase, yTo)
            }
        }
        canvas.drawPath(posPath, paint)
    }

    /**
     * The range is the close alone, since only the close line is drawn.
     */
    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.c, ohlc.c)
    }
}
