/*
 * Computes and draws a stochastics oscillator from OHLC bars on a fixed 0–100 percent scale. On a
 * snapshot it rebuilds the whole %K and %D series with calculateStochastics, caches them per bar
 * index in values, and draws a segment from each index back to the previous one. A real-time
 * update recomputes a single index with calculateOneStochastics and redraws only that segment. %K
 * is (close − lowest low) / (highest high − lowest low) over termK bars. %D adds up those
 * numerators and denominators over termD bars before dividing, and Config holds the terms and
 * stroke styles and persists them through save and restore.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.TermStrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import kotlin.math.max
import kotlin.math.min

/// Stochastics
open class Stochastics(core: Core, canvasView: CanvasView?) :
    Oscillator(core, canvasView) {
    /**
     * The range is fixed at 0..100 whatever indices are asked for, because both lines are
     * percentages of the high-low span.
     */
    override fun canvasYRange(index0: Int, index1: Int) = Range(0.0, 100.0)
    override fun formatValue(value: Double) =
        value.format(2) + "%"

    /**
     * Horizontal grid lines sit at 75, 50 and 25, the usual overbought and oversold marks within
     * the fixed 0..100 range.
     */
    override fun yGrids(range: Range) = listOf(75.0, 50.0, 25.0)
    override fun valueRange(index: Int): Range? = null
    override fun defaultConfig(): TechnicalConfig = Config()
    /**
     * Returns null when config is not a Config or the key is unknown; stroke keys are built with
     * ChartKeys.stroke on the same line keys.
     */
    override fun configValue(configKey: String): Any? {
        val cfg = config as? Config ?: return null
        return when (configKey) {
            ChartKeys.PERCENT_K -> cfg.percentK.term
            ChartKeys.PERCENT_D -> cfg.percentD.term
            ChartKeys.stroke(ChartKeys.PERCENT_K) -> cfg.percentK.strokeStyle
            ChartKeys.stroke(ChartKeys.PERCENT_D) -> cfg.percentD.strokeStyle
            else -> null
        }
    }

    /**
     * Only the two term keys are writable here, and only with an Int value; any other value type
     * or key is silently ignored.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val cfg = config as? Config ?: return
        when (configKey) {
            ChartKeys.PERCENT_K -> (value as? Int)?.let { cfg.percentK.term = it }
            ChartKeys.PERCENT_D -> (value as? Int)?.let { cfg.percentD.term = it }
            else -> Unit
        }
    }

    /**
     * Holds three term-and-stroke items, but legends and drawStochastics in this class use only
     * percentK and percentD; slowPercentD is still saved and restored.
     */
    class Config : TechnicalConfig() {
        var percentK = TermStrokeConfigItem.line(0, 14)
        var percentD = TermStrokeConfigItem.line(1, 3)
        var slowPercentD = TermStrokeConfigItem.line(2, 3)
        override fun save(): Map<String, Any> = mapOf(
            ChartKeys.PERCENT_K to percentK.persistenceData(),
            ChartKeys.PERCENT_D to percentD.persistenceData(),
            ChartKeys.SLOW_PERCENT_D to slowPercentD.persistenceData()
        )

        @Suppress("UNCHECKED_CAST")
        override fun restore(data: Map<String, Any?>) {
            // Any missing or non-map entry returns before any item is touched, so partial data
            // leaves all three items at their current settings.
            val percentK = data[ChartKeys.PERCENT_K] as? Map<String, Any?> ?: return
            val percentD = data[ChartKeys.PERCENT_D] as? Map<String, Any?> ?: return
            val slowPercentD = data[ChartKeys.SLOW_PERCENT_D] as? Map<String, Any?> ?: return
            this.percentK.restore(percentK)
            this.percentD.restore(percentD)
            this.slowPercentD.restore(slowPercentD)
        }
    }

    /**
     * An empty list is returned when config is not a Config, so no legend is shown.
     */
    override fun legends(): List<Legend> {
        val cfg = config as? Config ?: return emptyList()
        return listOf(
            Legend(
                legendKey(ChartKeys.PERCENT_K),
                ChartKeys.PERCENT_K.getLocalized(),
                ChartKeys.PERCENT_K.getLocalized(),
                cfg.percentK.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.PERCENT_D),
                ChartKeys.PERCENT_D.getLocalized(),
                ChartKeys.PERCENT_D.getLocalized(),
                cfg.percentD.strokeStyle
            )
        )
    }

    /**
     * An index with no cached value, such as one before the first computed bar, yields an empty
     * legend list.
     */
    override fun values(index: Int) = values[index]?.let {
        listOf(
            LegendValue(legendKey(ChartKeys.PERCENT_K), formatValue(it.percentK)),
            LegendValue(legendKey(ChartKeys.PERCENT_D), formatValue(it.percentD))
        )
    } ?: emptyList()

    protected class StochasticsValue(
        var percentK: Double,
        var percentD: Double,
        var slowPercentD: Double
    ) {
        // The two-argument form copies percentK into slowPercentD.
        constructor(percentK: Double, percentD: Double) : this(percentK, percentD, percentK)
    }

    /**
     * Keyed by bar index; written by onReceiveSnapshot and onReceiveReal, and read by
     * drawStochasticsLine, which needs both index and index−1 present.
     */
    protected var values = mutableMapOf<Int, StochasticsValue>()
    protected var percentKSet: ElementSet? = null
    protected var percentDSet: ElementSet? = null
    protected var slowPercentDSet: ElementSet? = null

    /**
     * Does nothing without a canvas view, a core or a Config, so stale values and sets stay in
     * place in those cases.
     */
    override fun onReceiveSnapshot() {
        canvasView ?: return
        val core = core ?: return
        val cfg = config as? Config ?: return
        val range = core.from..core.dataEndIndex
        // Clearing the cache and creating fresh element sets keeps segments from an earlier
        // snapshot from being mixed with the new ones.
        values.clear()
        percentKSet = newSet()
        percentDSet = newSet()
        val list = calculateStochastics(cfg.percentK.term, cfg.percentD.term)
        val listK = list.listK
        val listD = list.listD
        // Starts one past core.from, so no value is stored at from itself.
        for (index in range.first + 1..range.last) {
            // Only a missing key skips an index; NaN entries from invalid bars are still stored
            // and passed to drawing.
            val percentK = listK[index] ?: continue
            val percentD = listD[index] ?: continue
            values[index] = StochasticsValue(percentK, percentD)
            drawStochastics(index)
        }
    }

    /**
     * Redraw runs even without a Config; drawStochasticsLine then returns at once.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val cfg = config as? Config
        if (cfg != null) {
            if (newTime) {
                values[index] = StochasticsValue(Double.NaN, Double.NaN)
            }
            // The returned value carries the %D ratio in percentD and, through the two-argument
            // constructor, percentK again in slowPercentD.
            values[index] =
                calculateOneStochastics(cfg.percentK.term, cfg.percentD.term, index)
        }
        drawStochastics(index)
    }

    protected class StochasticsList(
        val listK: MutableMap<Int, Double>,
        val listD: MutableMap<Int, Double>
    )

    // dataの終わりからfromまでを計算
    protected fun calculateStochastics(termK: Int, termD: Int) =
        calculateStochastics(termK, termD, core.from..core.dataEndIndex)

    /**
     * The loops begin at the earliest full window (termK−1, termD−1) rather than at range.first,
     * so windows crossing core.from still see earlier bars.
     */
    protected fun calculateStochastics(
        termK: Int,
        termD: Int,
        range: IntRange
    ): StochasticsList {
        val listK = mutableMapOf<Int, Double>()
        val listD = mutableMapOf<Int, Double>()
        // H-L
        val maxMinusMinList = mutableMapOf<Int, Double>()
        // C-L
        val closeMinusMinList = mutableMapOf<Int, Double>()
        // 計算はrangeの開始位置ではなくデータ先頭から行う
        for (index in termK - 1..range.last) {
            val currentOHLC = core.ohlc(index)
            // An invalid bar puts NaN in all three maps, which later forces %D at that index to
            // NaN.
            if (currentOHLC == null || currentOHLC.isInvalid()) {
                listK[index] = Double.NaN
                maxMinusMinList[index] = Double.NaN
                closeMinusMinList[index] = Double.NaN
                continue
            }
            var highMax = currentOHLC.h
            var lowMin = currentOHLC.l
            // n-1期間のH,Lを取得
            for (i in 1 until termK) {
                val ohlc = core.ohlc(index - i)
                // Missing or invalid earlier bars are skipped, so the window can cover fewer than
                // termK bars.
                if (ohlc == null || !ohlc.isValid()) continue
                lowMin = min(lowMin, ohlc.l)
                highMax = max(highMax, ohlc.h)
            }
            val closeMinus = currentOHLC.c - lowMin
            val maxMinus = highMax - lowMin
            closeMinusMinList[index] = closeMinus
            maxMinusMinList[index] = maxMinus
            // A flat window (high equals low) gives 50 instead of dividing by zero. Example: highs
            // 10, 12, 11, lows 8, 9, 7 and close 9 give highMax 12, lowMin 7, C−L 2, H−L 5, so %K
            // = 40.
            listK[index] = if (maxMinusMinList[index] == 0.0) {
                50.0
            } else {
                closeMinus / maxMinus * 100
            }
        }
        /**
         * Indices below termK−1 have no map entry, so %D there is NaN.
         */
        for (index in termD - 1..range.last) {
            // %Kの日数分加算
            val maxMinusK = maxMinusMinList[index]
            if (maxMinusK == null || maxMinusK.isNaN()) {
                listD[index] = Double.NaN
                continue
            }

            var mommSumMax = 0.0
            var mommSumMin = 0.0
            // Sums skip NaN or missing entries. Example: C−L values 2, 3, 1 and H−L values 5, 6, 4
            // give 6 / 15 × 100 = 40.
            for (i in 0 until termD) {
                val calculateIndex = index - i
                val calculateMaxK = maxMinusMinList[calculateIndex]
                val calculateMinK = closeMinusMinList[calculateIndex]
                if (calculateMaxK != null && !calculateMaxK.isNaN() && calculateMinK != null && !calculateMinK.isNaN()) {
                    mommSumMax += calculateMaxK
                    mommSumMin += calculateMinK
                }
            }
            // A total range of zero or less gives NaN rather than a division result.
            listD[index] = if (mommSumMax > 0) mommSumMin / mommSumMax * 100 else Double.NaN
        }
        return StochasticsList(listK, listD)
    }

    /**
     * Recomputes one index straight from OHLC, without the maps, so it rebuilds each of the termD
     * windows and costs about termD × termK bar lookups.
     */
    protected fun calculateOneStochastics(
        termK: Int,
        termD: Int,
        index: Int
    ): StochasticsValue {
        // A missing core or an invalid current bar yields NaN for both lines.
        val core = core ?: return StochasticsValue(Double.NaN, Double.NaN)
        val currentOHLC = core.ohlc(index)
        if (currentOHLC == null || currentOHLC.isInvalid()) {
            return StochasticsValue(Double.NaN, Double.NaN)
        }
        var highMax = currentOHLC.h
        var lowMin = currentOHLC.l
        // n-1期間のH,Lを取得
        for (i in 1 until termK) {
            val ohlc = core.ohlc(index - i)
            if (ohlc == null || !ohlc.isValid()) continue
            lowMin = min(lowMin, ohlc.l)
            highMax = max(highMax, ohlc.h)
        }
        val closeMinus = currentOHLC.c - lowMin
        val maxMinus = highMax - lowMin
        val closeMinusMin = closeMinus
        val maxMinusMin = maxMinus
        // Uses the same flat-window rule as the full calculation: a zero span gives 50.
        val percentK = if (maxMinusMin == 0.0) 50.0 else 100 * (closeMinusMin / maxMinusMin)

        // slowPercentを算出
        var slowPercentD: Double
        var slowMaxMinusSum = 0.0
        var slowCloseMinusMinSum = 0.0
        for (i in 0 until termD) {
            val slowIndex = index - i
            // Here missing or invalid bars inside the %D window are just left out of the sums
            // instead of turning the whole result into NaN.
            val slowCurrentOHLC = core.ohlc(slowIndex) ?: continue
            if (slowCurrentOHLC.isInvalid()) continue
            var slowHighMax = slowCurrentOHLC.h
            var slowLowMin = slowCurrentOHLC.l
            // n-1期間のH,Lを取得
            for (j in 1 until termK) {
                val ohlc = core.ohlc(slowIndex - j)
                if (ohlc == null || !ohlc.isValid()) continue
                slowLowMin = min(slowLowMin, ohlc.l)
                slowHighMax = max(slowHighMax, ohlc.h)
            }
            val slowCloseMinus = slowCurrentOHLC.c - slowLowMin
            val slowMaxMinus = slowHighMax - slowLowMin

            //C-L
            slowCloseMinusMinSum += (slowCloseMinus)
            // H-L
            slowMaxMinusSum += (slowMaxMinus)
        }
        // sumMax > 0
        slowPercentD = if (slowMaxMinusSum > 0) {
            slowCloseMinusMinSum / slowMaxMinusSum * 100.0
        } else {
            Double.NaN
        }
        return StochasticsValue(percentK, slowPercentD)
    }

    protected open fun drawStochastics(index: Int) {
        // %K goes on the back layer and %D on the middle layer, so %D is drawn over %K where they
        // cross.
        drawStochasticsLine(index, ChartKeys.PERCENT_K, NGElementZIndex.BACK)
        drawStochasticsLine(index, ChartKeys.PERCENT_D, NGElementZIndex.MIDDLE)
    }

    /**
     * Draws one segment from index−1 to index; nothing is drawn unless both cached values exist,
     * so a gap or the first stored index breaks the line.
     */
    protected fun drawStochasticsLine(index: Int, type: String, zIndex: NGElementZIndex) {
        val cfg = config as? Config ?: return
        val prevIndex = index - 1
        val prevX = centerX(prevIndex)
        val x = centerX(index)
        val current = values[index] ?: return
        val prevPercent = values[prevIndex] ?: return
        val prevValue: Double
        val value: Double
        val configItem: TermStrokeConfigItem?
        val set: ElementSet?
        when (type) {
            ChartKeys.PERCENT_K -> {
                prevValue = prevPercent.percentK
                value = current.percentK
                configItem = cfg.percentK
                set = percentKSet
            }

            ChartKeys.PERCENT_D -> {
                prevValue = prevPercent.percentD
                value = current.percentD
                configItem = cfg.percentD
                set = percentDSet
            }

            ChartKeys.SLOW_PERCENT_D -> {
                prevValue = prevPercent.slowPercentD
                value = current.slowPercentD
                configItem = cfg.slowPercentD
                set = slowPercentDSet
            }

            else -> return
        }
        // The set is null until a snapshot has created it, so segments requested earlier are
        // dropped.
        val set0 = set ?: return
        val config0 = configItem ?: return
        drawTermLine(set0, config0, index, prevX, prevValue, x, value, zIndex)
    }
}
