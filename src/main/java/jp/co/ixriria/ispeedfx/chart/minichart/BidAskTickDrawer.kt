/*
 * Draws two polylines through the visible bars, one through each close and one through each v4
 * value, with every point at the left edge of its slot. The colours are chosen once in the init
 * block. Both draws share one Paint, and only its colour changes between them.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

class BidAskTickDrawer: BarDrawer() {
    private val bidColor: Int
    private val askColor: Int
    private val paint: Paint

    init {
        // "hk" では Bid/Ask の色を入れ替える
        when ("hk") {
            "hk" -> {
                bidColor = jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartAskColor")
                askColor = jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartBidColor")
            }
            else -> {
                bidColor = jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartBidColor")
                askColor = jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartAskColor")
            }
        }

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.0f
    }

    override fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        if (to < from) {
            return
        }

        val path1 = Path()
        val path2 = Path()

        for (i in from..to) {
            val ohlc = data[i]

            val x = viewPort.viewXFromIndex(i)
            val y = viewPort.viewYFromPrice(ohlc.c)
            val y2 = viewPort.viewYFromPrice(ohlc.v4)

            // The first visited index starts each line and every later index joins it, so the
            // points form one connected line.
            if (path1.isEmpty) {
                path1.moveTo(x, y)
            } else {
                path1.lineTo(x, y)
            }

            if (path2.isEmpty) {
                path2.moveTo(x, y2)
            } else {
                path2.lineTo(x, y2)
            }
        }

        // path1, which holds the closes, is painted in bidColor, and the init block loads bidColor
        // from the skin's MiniChartAskColor.
        paint.color = bidColor
        canvas.drawPath(path1, paint)
        paint.color = askColor
        canvas.drawPath(path2, paint)
    }

    /**
     * Both plotted series must fit the scale, so c and v4 are passed, in that order.
     */
    override fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range(ohlc.c, ohlc.v4)
    }
}
