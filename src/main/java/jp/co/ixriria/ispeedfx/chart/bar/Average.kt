/*
 * Draws a smoothed candle series in which each candle's open is the midpoint of the previous
 * smoothed candle's open and close, and its high and low come from the current raw bar.
 * onReceiveSnapshot rebuilds the whole series into a fresh element set and caches each computed
 * candle in values by bar index. onReceiveReal then adds or updates one candle using the cached
 * candle before it, so a snapshot has to come first. Candle colors live in a private Config that
 * save and restore persist.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CandleElement
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import kotlin.math.max
import kotlin.math.min

class Average(core: Core, canvasView: CanvasView?) : Bar(core, canvasView) {
    /**
     * Holds the drawn candles. It is replaced by a new set on each snapshot and is null until the
     * first snapshot, so onReceiveReal does nothing before then.
     */
    private var averageSet: ElementSet? = null
    /**
     * Stores smoothed candles by bar index, so a live update can find the previous candle without
     * recomputing the whole chain.
     */
    private val values = mutableMapOf<Int, OHLC>()

    override fun legends(): List<Legend> {
        return listOf(
            Legend("o", getLocalized("OHLCOpen"), getLocalized("OHLCOpen")),
            Legend("h", getLocalized("OHLCHigh"), getLocalized("OHLCHigh")),
            Legend("l", getLocalized("OHLCLow"), getLocalized("OHLCLow")),
            Legend("c", getLocalized("OHLCClose"), getLocalized("OHLCClose")))
    }

    /**
     * The range comes from the raw bar's low and high, not from the smoothed candle. A missing or
     * invalid bar gives null.
     */
    override fun valueRange(index: Int): Range? {
        return core.ohlc(index)?.let { ohlc ->
            if (!ohlc.isInvalid()) Range(ohlc.l, ohlc.h) else null
        }
    }

    override fun defaultConfig(): TechnicalConfig = Config()

    /**
     * Reads colors from a freshly built Config, so user changes never affect the result. Bar types
     * other than positive and negative give 0.
     */
    override fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int {
        return when (barElementType) {
            ChartBarUpdate.BarElementType.POSITIVE -> (this.defaultConfig() as Config).bullish.strokeStyle.strokeColor
            ChartBarUpdate.BarElementType.NEGATIVE -> (this.defaultConfig() as Config).bearish.strokeStyle.strokeColor
            else -> 0
        }
    }

    /**
     * Returns the stored StrokeStyle objects themselves. An unknown key, or a config that is not
     * this class's Config, gives null.
     */
    override fun configValue(configKey: String): Any? {
        val config = this.config as? Config ?: return null

        return when (configKey) {
            ChartKeys.AVERAGE_BULLISH_COLOR -> config.bullish.strokeStyle
            ChartKeys.AVERAGE_BEARISH_COLOR -> config.bearish.strokeStyle
            else -> null
        }
    }

    /**
     * The cast runs before the config check, so a value that is not a StrokeStyle throws even when
     * nothing would be changed. Only the color derived from the given style is kept.
     */
    override fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) {
        val style = value as StrokeStyle
        val newColor = ChartCommon.strokeToColor(style)
        val config = this.config as? Config ?: return
        when (barElementType) {
            ChartBarUpdate.BarElementType.POSITIVE -> {
                config.bullish.strokeStyle = StrokeStyle(newColor)
                config.bullish.strokeStyle.strokeColor = newColor
            }
            ChartBarUpdate.BarElementType.NEGATIVE -> {
                config.bearish.strokeStyle = StrokeStyle(newColor)
                config.bearish.strokeStyle.strokeColor = newColor
            }
            else -> {}
        }
    }

    /**
     * save writes only the two stroke items. restore applies them only when both entries are maps,
     * so if either entry is missing, both stay unchanged.
     */
    private class Config : TechnicalConfig() {
        var bullish = StrokeConfigItem.line(7)
        var isBullishFill = true
        var bearish = StrokeConfigItem.line(8)
        var isBearishFill = true

        override fun save(): Map<String, Any?> {
            val map = mutableMapOf<String, Any?>()
            map[ChartKeys.AVERAGE_BULLISH_COLOR] = bullish.persistenceData()
            map[ChartKeys.AVERAGE_BEARISH_COLOR] = bearish.persistenceData()
            return map
        }

        override fun restore(data: Map<String, Any?>) {
            val bullish = data[ChartKeys.AVERAGE_BULLISH_COLOR] as? Map<String, Any?>
            val bearish = data[ChartKeys.AVERAGE_BEARISH_COLOR] as? Map<String, Any?>
            if (bullish != null && bearish != null) {
                this.bullish.restore(bullish)
                this.bearish.restore(bearish)
            }
        }
    }

    override fun onReceiveSnapshot() {
        var prev: OHLC?
        val core = core
        val range = core.rangeOfOHLC
        val start = range.first
        this.averageSet = this.newSet()
        val avg = averageSet ?: return
        val end = range.endInclusive
        // At least three bars are needed, because the first smoothed candle sits at start + 1 and
        // the loop begins at start + 2. With start 0 and end 1, nothing is drawn.
        if (end < start + 2) return
        val tmpPrev = this.core.ohlc(start)
        val tmpcur = this.core.ohlc(start + 1)
        if (tmpPrev == null || tmpcur == null) return
        // The first candle has no smoothed predecessor, so its open is the mean of the four prices
        // of the raw bar at start.
        prev = calculateOHLC(tmpPrev, tmpcur, ohlcIsAverage = false)
        values[start + 1] = prev
        this.drawCandle(start + 1, prev, avg, replace = false)

        for (i in start + 2..end) {
            val cur = core.ohlc(i)
            val last = prev
            // A missing or invalid bar is skipped while prev keeps the last good candle, so the
            // next valid bar is smoothed against that candle.
            if (last == null || last.isInvalid() || cur == null || cur.isInvalid()) {
                continue
            }
            prev = calculateOHLC(last, cur, ohlcIsAverage = true)
            values[i] = prev
            this.drawCandle(i, prev, avg, replace = false)
        }
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val core = core
        val avg = this.averageSet ?: return
        // Needs the smoothed candle at index - 1, left by a snapshot or an earlier update. Without
        // it, the tick is ignored.
        val prev = this.values[index - 1] ?: return
        val cur = core.ohlc(index) ?: return
        val curAvg = calculateOHLC(prev, cur, true)
        if (curAvg.isInvalid() || prev.isInvalid()) return
        values[index] = curAvg
        // Passes replace as true so that putOrReplaceElement is used, letting a candle at an index
        // that is already drawn be updated.
        this.drawCandle(index, curAvg, avg, true)
    }

    private fun drawCandle(index: Int, ohlc: OHLC, set: ElementSet, replace: Boolean) {
        // Each candle covers one bar: x is the index times BAR_WIDTH, and index0 and index1 both
        // hold the index.
        val x = index * ChartCommon.BAR_WIDTH
        val element = CandleElement(x, ohlc)

        val config = this.config as? Config ?: return
        element.index0 = index
        element.index1 = index
        element.bearishFill = config.isBearishFill
        element.bearishStrokeStyle = config.bearish.strokeStyle
        element.bearishFillColor = config.bearish.strokeStyle.strokeColor
        element.bullishFill = config.isBullishFill
        element.bullishStrokeStyle = config.bullish.strokeStyle
        element.bullishFillColor = config.bullish.strokeStyle.strokeColor
        if (replace) {
            set.putOrReplaceElement(index, element)
        } else {
            set.put(index, element)
        }
    }

    // Builds the next averaged candle from the previous candle (averaged or raw) and the current raw bar;
    // v1..v4 are averaged the same way as o, h, l, c.
    private fun calculateOHLC(prev: OHLC, cur: OHLC, ohlcIsAverage: Boolean): OHLC {
        // Example: a smoothed prev with o 10 and c 14 gives o 12. For a cur with o 12, h 16, l 8
        // and c 12, the four-price mean is 12, the high is max(12, 16) = 16 and the low is min(12,
        // 8) = 8. The mean is passed in the position after the low.
        val o = if (ohlcIsAverage) (prev.o + prev.c) / 2 else (prev.o + prev.h + prev.l + prev.c) / 4
        val h = (cur.o + cur.h + cur.l + cur.c) / 4
        // For an invalid cur, the four-price mean stands in for both its high and its low.
        val h1 = if (cur.isInvalid()) h else cur.h
        val l = if (cur.isInvalid()) h else cur.l
        val h2 = max(o, h1)
        val l2 = min(o, l)
        val c = if (ohlcIsAverage) (prev.v1 + prev.v4) / 2 else (prev.v1 + prev.v2 + prev.v3 + prev.v4) / 4
        val v = (cur.v1 + cur.v2 + cur.v3 + cur.v4) / 4.0
        val v1 = if (cur.isInvalid()) v else cur.v2
        val v2 = if (cur.isInvalid()) v else cur.v3
        val v3 = max(c, v1)
        val v4 = min(c, v2)
        return OHLC(cur.time, o, h2, l2, h, c, v3, v4, v)
    }
}
