/*
 * Computes short, middle and long simple moving averages of closing prices and draws each as a
 * line. calculateData fills three index-keyed maps through calculateSMA, then scans the displayed
 * bars to set smaMin and smaMax, which range() reports, and tells listener it is done. drawData
 * walks the same maps for the visible span, so it shows whatever the last calculateData left.
 * reset empties the maps and restores the sentinel bounds.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import kotlin.math.max
import kotlin.math.min

class SMADrawer : TechnicalDrawer() {

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * While no average has been recorded, smaMin stays greater than smaMax, which is how range()
     * tells there is nothing to scale to.
     */
    var smaMin = Double.MAX_VALUE
    var smaMax = Double.MIN_VALUE
    /**
     * Averages are keyed by bar index, and indexes without enough history have no entry, so both
     * the min/max scan and drawData skip them.
     */
    var smaShortList = mutableMapOf<Int, Double>()
    var smaMiddleList = mutableMapOf<Int, Double>()
    var smaLongList = mutableMapOf<Int, Double>()

    val shortPath = Path()
    val middlePath = Path()
    val longPath = Path()

    val shortColor = getSkinColor("MiniChartShortColor")
    val middleColor = getSkinColor("MiniChartMiddleColor")
    val longColor = getSkinColor("MiniChartLongColor")

    override fun reset() {
        smaMin = Double.MAX_VALUE
        smaMax = Double.MIN_VALUE
        smaShortList.clear()
        smaMiddleList.clear()
        smaLongList.clear()
    }

    override fun range(): Range? {
        // The negated test yields null both for the untouched sentinels and for NaN bounds.
        if (!(smaMin <= smaMax)) {
            return null
        }
        return Range(smaMin, smaMax)
    }

    override fun calculateData(data: List<OHLC>, allRecalculate: Boolean, numberOfDisplay: Int) {
        val sma1 = calculateSMA(data, allRecalculate, numberOfDisplay, termShort)
        if (sma1 != null) {
            // A full recalculation replaces the map, while an incremental one merges the newest
            // index into what is kept. A null result, from a negative term, leaves the map as it
            // was.
            if (allRecalculate) {
                smaShortList = sma1
            } else {
                smaShortList.putAll(sma1)
            }
        }
        val sma2 = calculateSMA(data, allRecalculate, numberOfDisplay, termMiddle)
        if (sma2 != null) {
            if (allRecalculate) {
                smaMiddleList = sma2
            } else {
                smaMiddleList.putAll(sma2)
            }
        }
        val sma3 = calculateSMA(data, allRecalculate, numberOfDisplay, termLong)
        if (sma3 != null) {
            if (allRecalculate) {
                smaLongList = sma3
            } else {
                smaLongList.putAll(sma3)
            }
        }

        var target = smaShortList
        var minSMA = Double.MAX_VALUE
        var maxSMA = Double.MIN_VALUE
        // Only the last numberOfDisplay indexes count. For example, size 100 with 30 displayed
        // scans 70..99, so older averages never widen the range.
        for (i in (data.size - numberOfDisplay) until data.size) {
            target[i]?.let {
                minSMA = min(minSMA, it)
                maxSMA = max(maxSMA, it)
            }
        }
        target = smaMiddleList
        for (i in (data.size - numberOfDisplay) until data.size) {
            target[i]?.let {
                minSMA = min(minSMA, it)
                maxSMA = max(maxSMA, it)
            }
        }
        target = smaLongList
        for (i in (data.size - numberOfDisplay) until data.size) {
            target[i]?.let {
                minSMA = min(minSMA, it)
                maxSMA = max(maxSMA, it)
            }
        }

        smaMin = minSMA
        smaMax = maxSMA

        listener?.onFinishToCalculate(this)
    }

    override fun drawData(from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {
        shortPath.reset()
        middlePath.reset()
        longPath.reset()

        // A bar missing from a map is skipped, so that line runs straight across the gap. The
        // first value present starts the path with moveTo.
        for (x in from .. to) {

            val index = x

            val xx = viewPort.viewCenterXFromIndex(index)

            smaShortList[index]?.let {

                val yy = viewPort.viewYFromPrice(it)
                if (shortPath.isEmpty) {
                    shortPath.moveTo(xx, yy)
                } else {
                    shortPath.lineTo(xx, yy)
                }
            }

            smaMiddleList[index]?.let {

                val yy = viewPort.viewYFromPrice(it)
                if (middlePath.isEmpty) {
                    middlePath.moveTo(xx, yy)
                } else {
                    middlePath.lineTo(xx, yy)
                }
            }

            smaLongList[index]?.let {

                val yy = viewPort.viewYFromPrice(it)
                if (longPath.isEmpty) {
                    longPath.moveTo(xx, yy)
                } else {
                    longPath.lineTo(xx, yy)
                }
            }
        }


        // One paint is reused, so its color must be set before each drawPath.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.0f
        paint.color = termShortColor
        canvas.drawPath(shortPath, paint)
        paint.color = termMiddleColor
        canvas.drawPath(middlePath, paint)        
        paint.color = termLongColor
        canvas.drawPath(longPath, paint)		
    }

    /**
     * Only a Double entry is used, truncated by toInt. A missing or non-Double value gives 5, and
     * the middle and long terms fall back to 25 and 75.
     */
    val termShort: Int
        get() = (parameter["${ChartKeys.SMA}_${ChartKeys.TERM_SHORT}"] as? Double)?.toInt()
            ?: 5
    /**
     * A color set in the color map wins over the skin color read at construction.
     */
    val termShortColor: Int
        get() = this.color["${ChartKeys.SMA}_${ChartKeys.TERM_SHORT_COLOR}"] ?: shortColor
    val termMiddle: Int
        get() = (parameter["${ChartKeys.SMA}_${ChartKeys.TERM_MIDDLE}"] as? Double)?.toInt()
            ?: 25
    val termMiddleColor: Int
        get() = this.color["${ChartKeys.SMA}_${ChartKeys.TERM_MIDDLE_COLOR}"] ?: middleColor
    val termLong: Int
        get() = (parameter["${ChartKeys.SMA}_${ChartKeys.TERM_LONG}"] as? Double)?.toInt()
            ?: 75
    val termLongColor: Int
        get() = this.color["${ChartKeys.SMA}_${ChartKeys.TERM_LONG_COLOR}"] ?: longColor
}
