/*
 * Computes the relative strength index (RSI) from bar closes and draws it as one line on a fixed 0
 * to 100 scale. onReceiveSnapshot clears the stored values, computes RSI for every displayed index
 * with calculateRSI, stores one RSIValue per index and draws a segment from each index's
 * predecessor. onReceiveReal recomputes only the changed index with calculateOneRSIWithTerm and
 * redraws that segment. Both calculations read prices through getLatestClose, and legends, values
 * and drawRSILine all read the shared _values map.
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
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.localized

/**
 * RSI
 */
internal class RSI(
    core: Core,
    canvasView: CanvasView?,
) : Oscillator(core, canvasView) {

    /**
     * Element set that holds the RSI line. Each snapshot replaces it with a fresh set, and
     * drawRSILine draws nothing while it is null.
     */
    private var _term1Set: ElementSet? = null
    private var _range = Range()
    /**
     * RSI per data index. A snapshot fills every index from core.from + 1 and stores NaN where no
     * RSI could be computed. Real-time updates overwrite single entries.
     */
    private var _values = mutableMapOf<Int, RSIValue>()

    //
    // data index -> maValue
    //
    private var _maTable = mutableMapOf<Int, Double>()
    private var _lines = mutableMapOf<Int, Int>()

    override fun valueRange(index: Int): Range? {
        val value = _maTable[index]
        return if (value != null) {
            Range(value, value)
        } else {
            null
        }
    }

    /**
     * The grid lines stay at 75, 50 and 25 whatever range is passed, which matches the fixed
     * 0..100 scale from canvasYRange.
     */
    override fun yGrids(range: Range): List<Double> {
        return listOf(75.0, 50.0, 25.0)
    }

    override fun defaultConfig(): TechnicalConfig {
        return RSI.Config()
    }

    override fun configValue(configKey: String): Any? {
        val config = this.config as? RSI.Config ?: return null
        return when (configKey) {
            ChartKeys.TERM1 -> config.term1.term
            ChartKeys.stroke(ChartKeys.TERM1) -> config.term1.strokeStyle
            else -> null
        }
    }

    /**
     * Only the term can be changed here. A value that is not an Int, or any other key (including
     * the stroke key that configValue reads), is ignored.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = this.config as? RSI.Config ?: return
        when (configKey) {
            ChartKeys.TERM1 -> (value as? Int)?.let {
                config.term1.term = it
            }
        }
        return
    }

    override fun canvasYRange(index0: Int, index1: Int): Range {
        return Range(0.0, 100.0)
    }

    override fun legends(): List<Legend> {
        val config = this.config as? RSI.Config ?: return emptyList()
        return listOf(
            Legend(
                legendKey(ChartKeys.TERM1),
                ChartKeys.RSI.localized,
                ChartKeys.RSI.localized,
                config.term1.strokeStyle
            )
        )
    }

    override fun formatValue(value: Double): String {
        return "${value.format(2)}%"
    }

    /**
     * Returns the single RSI legend entry, or an empty list when index has no stored value, such
     * as core.from itself or any index before a snapshot.
     */
    override fun values(index: Int): List<LegendValue> {
        val rsiValue = _values[index]
        if (rsiValue != null) {
            return listOf(
                LegendValue(
                    legendKey(ChartKeys.TERM1),
                    formatValue(rsiValue.term1)
                )
            )
        } else {
            return emptyList()
        }
    }

    /**
     * Without a canvas nothing is computed and earlier values stay as they are. Otherwise all
     * state is rebuilt from scratch for core.from through core.dataEndIndex.
     */
    override fun onReceiveSnapshot() {
        this.canvasView ?: return
        val range = core.from .. core.dataEndIndex
        val config = this.config as? RSI.Config ?: return
        val term1 = config.term1.term

        _range = Range()
        _values.clear()
        _term1Set = newSet()

        val rsi = calculateRSI(term1)
        // core.from itself gets no entry, so the first segment is drawn at core.from + 2. Indices
        // below core.from + term have no RSI in the map and are stored as NaN.
        for (dataIndex in range.start + 1 .. range.endInclusive) {
            val value = RSIValue(rsi[dataIndex] ?: Double.NaN)
            _values[dataIndex] = value
            drawRSI(dataIndex)
        }
    }

    /**
     * newTime is ignored. Only the RSI at index is recomputed and its segment from index - 1
     * redrawn, and earlier entries keep their snapshot values.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = this.config as? RSI.Config ?: return
        val rsiValue = RSIValue(calculateOneRSIWithTerm(config.term1.term, index))
        this._values[index] = rsiValue
        drawRSI(index)
    }

    //region Calculate

    /**
     * 表示データ全体についてRSIを計算する。
     */
    private fun calculateRSI(term: Int): Map<Int, Double> {
        return calculateRSI(term, core.from, core.dataEndIndex)
    }

    private fun calculateRSI(term: Int, from: Int, latest: Int): Map<Int, Double> {
        // RSI = N本前のデータから見た前の値からの変化を計算。
        //
        // [Ｎ期間のＲＳＩ]
        // ＲＳＩとは期間内の上昇幅合計と値下がり幅合計の比率であり、「売られ過ぎ」「買われ過ぎ」のサインを探る。
        // RSI=N期間の値上がり分合計/｛N期間の値上がり分合計＋N期間の値下がり分合計｝×100

        //  N期間毎の値上がり幅、値下がり幅の合計を算出
        // U ： N期間の上昇幅の和
        // D ： N期間の下落幅の和

        val rsiList = mutableMapOf<Int, Double>()

        // The first RSI is at from + term. With from 0 and term 14 the first is index 14,
        // using closes 0..14. Earlier indices get no entry.
        for (dataIndex in from + term..latest) {
            // U sums the rises in the window and D sums the falls as positive amounts. A zero
            // change adds nothing to either.
            var D = 0.0
            var U = 0.0
            // The window covers term price changes ending at dataIndex, so term + 1 closes are
            // read. A pair where either close is NaN is skipped, which leaves fewer changes in the
            // sums.
            for (index in (dataIndex - term + 1..dataIndex)) {
                val newPrice = getLatestClose(index)
                val oldPrice = getLatestClose(index - 1)
                if (newPrice.isNaN() || oldPrice.isNaN()) {
                    continue
                }

                val diff = newPrice - oldPrice
                if (0 < diff) {
                    U += diff
                } else {
                    D -= diff
                }
            }

            // Example: U = 6 and D = 2 give 6 / 8 * 100 = 75. When U + D is 0, because prices were
            // flat or every pair was skipped, the result is NaN instead of a division by zero.
            val rsi =
                if (0 < (U + D)) {
                    U / (U + D) * 100
                } else {
                    Double.NaN
                }

            rsiList[dataIndex] = rsi
        }

        return rsiList
    }

    /**
     * Uses the same window as calculateRSI, indices dataIndex - term + 1 through dataIndex, so
     * both give the same value for an index. It does not require dataIndex to reach core.from +
     * term. Closes at negative indices resolve to NaN and are skipped.
     */
    private fun calculateOneRSIWithTerm(term: Int, dataIndex: Int): Double {
        var D = 0.0
        var U = 0.0
        for (i in 0 until term) {
            val index = dataIndex - i
            val newPrice = getLatestClose(index)
            val oldPrice = getLatestClose(index - 1)
            if (newPrice.isNaN() || oldPrice.isNaN()) {
                continue
            }
            val diff = newPrice - oldPrice
            if (0 < diff) {
                U += diff
            } else {
                D -= diff
            }
        }
        val rsi = if (0 < (U + D)) {
            U / (U + D) * 100
        } else {
            Double.NaN
        }
        return rsi
    }

    /**
     * Walks back from dataIndex to the nearest bar whose ohlc is present and valid, and returns
     * its close. The result is NaN if no such bar exists down to index 0. Example: if bars 5 and 6
     * are invalid and bar 4 closes at 100, both getLatestClose(6) and getLatestClose(5) return
     * 100, so the change at 6 is 0.
     */
    private fun getLatestClose(dataIndex: Int): Double {
        var close = Double.NaN
        var i = dataIndex
        while (close.isNaN() && 0 <= i) {
            core.ohlc(i)?.let { ohlc ->
                if (ohlc.isValid()) {
                    close = ohlc.c
                }
            }
            --i
        }
        return close
    }

    //endregion

    //region Draw

    private fun drawRSI(dataIndex: Int) {
        drawRSILine(dataIndex, ChartKeys.TERM1, NGElementZIndex.BACK)
    }

    /**
     * Draws the segment from dataIndex - 1 to dataIndex only when both indices have stored values.
     * Only TERM1 is handled; any other termType draws nothing.
     */
    private fun drawRSILine(dataIndex: Int, termType: String, zIndex: NGElementZIndex) {
        val config = this.config as? RSI.Config ?: return
        var term: Double = Double.NaN
        var config1: TermStrokeConfigItem? = null
        var set: ElementSet? = null
        val pDataIndex = dataIndex - 1
        val prevX = centerX(pDataIndex)
        val currentX = centerX(dataIndex)
        val pValue = _values[pDataIndex]
        val cValue = _values[dataIndex]
        if (pValue != null && cValue != null) {
            when (termType) {
                ChartKeys.TERM1 -> {
                    term = pValue.term1
                    set = _term1Set
                    config1 = config.term1
                }
                else -> {
                    return
                }
            }
            val cTerm = when (termType) {
                ChartKeys.TERM1 -> cValue.term1
                else -> return
            }

            if (set != null && config1 != null) {
                drawTermLine(set, config1, dataIndex, prevX, term, currentX, cTerm, zIndex)
            }
        }
    }

    //endregion

    class Config : TechnicalConfig() {
        /**
         * Holds the RSI period and stroke style that snapshot, configValue and legends read.
         */
        var term1 = TermStrokeConfigItem.line(0, 14)

        override fun save(): Map<String, Any> = mutableMapOf(
            ChartKeys.TERM1 to term1.persistenceData()
        )

        /**
         * If the TERM1 entry is missing or is not a map, term1 keeps its current settings.
         */
        override fun restore(data: Map<String, Any?>) {
            (data[ChartKeys.TERM1] as? Map<String, Any?>)?.let {
                term1.restore(it)
            }
        }
    }

    /**
     * RSI between 0 and 100, or NaN when it could not be computed for the index.
     */
    data class RSIValue(
        var term1: Double
    )
}
