/*
 * Computes rank correlation lines for three configurable terms over closing prices and draws them
 * as segments on an oscillator panel fixed at -100 to 100. Config holds each term's length and
 * stroke style, persists them through save and restore, and is read and changed through the
 * configValue and setConfig keys. A snapshot clears the per-index values map, builds fresh element
 * sets and recomputes every line from core.from to core.dataEndIndex. A real-time update
 * recomputes a single index. Drawing reads the values map at an index and at its predecessor, so
 * values must be stored before a segment can be drawn.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_LONG
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_MIDDLE
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_SHORT
import jp.co.ixriria.ispeedfx.chart.ChartKeys.stroke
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

class RCI(core: Core, canvasView: CanvasView?) : Oscillator(core, canvasView) {
    /**
     * Grid lines are fixed at 50, 0 and -50 whatever range is passed.
     */
    override fun yGrids(range: Range): List<Double> {
        return listOf(50.0, 0.0, -50.0)
    }

    class Config : TechnicalConfig() {
        var termShort = TermStrokeConfigItem.line(0, 5)
        var termMiddle = TermStrokeConfigItem.line(1, 10)
        var termLong = TermStrokeConfigItem.line(2, 20)

        override fun save(): Map<String, Any> {
            val ret = mutableMapOf<String, Any>()
            ret[TERM_SHORT] = termShort.persistenceData()
            ret[TERM_MIDDLE] = termMiddle.persistenceData()
            ret[TERM_LONG] = termLong.persistenceData()
            return ret
        }

        /**
         * All three terms are restored only when all three entries resolve to maps; otherwise the
         * current settings stay. When the middle entry is missing, the long entry is used as the
         * middle term, and the long term falls back to the persistence data of line(2, 20), the
         * same as its default.
         */
        override fun restore(data: Map<String, Any?>) {
            val d10 = data[TERM_SHORT] as? Map<String, Any>
            var d20 = data[TERM_MIDDLE] as? Map<String, Any>
            var d30 = data[TERM_LONG] as? Map<String, Any?>

            if (d20 == null) {
                // It seems wrong data (デフォルト値を設定できる部分のみ設定する。何もなければ何もしない)
                d20 = data[TERM_LONG] as? Map<String, Any>
                d30 = TermStrokeConfigItem.line(2, 20).persistenceData()
            }

            if (d10 != null && d20 != null && d30 != null) {
                termShort.restore(d10)
                termMiddle.restore(d20)
                termLong.restore(d30)
            }
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    override fun configValue(configKey: String): Any? {
        // Plain term keys return the term length and stroke(...) keys return the stroke style. Any
        // other key, or a config that is not a Config, gives null.
        return (config as? Config)?.let { config ->
            when (configKey) {
                TERM_SHORT -> config.termShort.term
                TERM_MIDDLE -> config.termMiddle.term
                TERM_LONG -> config.termLong.term
                stroke(TERM_SHORT) -> config.termShort.strokeStyle
                stroke(TERM_MIDDLE) -> config.termMiddle.strokeStyle
                stroke(TERM_LONG) -> config.termLong.strokeStyle
                else -> null
            }
        }
    }

    override fun setConfig(configKey: String, value: Any?) {
        (config as? Config)?.let { config ->
            when (configKey) {
                // Only the three term lengths can be set. A value that is not an Int is ignored,
                // and stroke keys fall to the empty else branch.
                TERM_SHORT -> value.let { it as? Int }?.apply { config.termShort.term = this }
                TERM_MIDDLE -> value.let { it as? Int }?.apply { config.termMiddle.term = this }
                TERM_LONG -> value.let { it as? Int }?.apply { config.termLong.term = this }
                else -> {}
            }
        }
    }

    override fun canvasYRange(index0: Int, index1: Int): Range {
        // Fixed at -100..100, the bounds of a rank correlation scaled by 100.
        return Range(-100.0, 100.0)
    }

    override fun valueRange(index: Int): Range? {
        return null
    }

    override fun legends(): List<Legend> {
        // Each legend is keyed by legendKey so that the entries from values() line up with it. The
        // list is empty if config is not a Config.
        return (config as? Config)?.let { config ->
            listOf(
                Legend(
                    legendKey(TERM_SHORT),
                    TERM_SHORT.localized,
                    TERM_SHORT.localized,
                    config.termShort.strokeStyle
                ),
                Legend(
                    legendKey(TERM_MIDDLE),
                    TERM_MIDDLE.localized,
                    TERM_MIDDLE.localized,
                    config.termMiddle.strokeStyle
                ),
                Legend(
                    legendKey(TERM_LONG),
                    TERM_LONG.localized,
                    TERM_LONG.localized,
                    config.termLong.strokeStyle
                )
            )
        } ?: listOf()
    }

    override fun formatValue(value: Double): String {
        // Shows two decimal places through the format extension, followed by a percent sign.
        return "${value.format(2)}%"
    }

    override fun values(index: Int): List<LegendValue> {
        // Empty when no value was stored for the index.
        return values[index]?.let { v ->
            listOf(
                LegendValue(legendKey(TERM_SHORT), formatValue(v.termShort)),
                LegendValue(legendKey(TERM_MIDDLE), formatValue(v.termMiddle)),
                LegendValue(legendKey(TERM_LONG), formatValue(v.termLong)),
            )
        } ?: listOf()
    }

    private data class RCIValue(var termShort: Double, var termMiddle: Double, var termLong: Double)

    /**
     * Maps a bar index to its three line values. It is cleared and refilled on each snapshot,
     * single entries are overwritten by real-time updates, and drawRCILine reads it.
     */
    private val values = mutableMapOf<Int, RCIValue>()
    /**
     * Recreated on every snapshot. Real-time updates draw into the sets from the last snapshot,
     * and nothing is drawn while they are still null.
     */
    private var termShortSet: ElementSet? = null
    private var termMiddleSet: ElementSet? = null
    private var termLongSet: ElementSet? = null

    override fun onReceiveSnapshot() {
        // Nothing is computed without a canvas view or a Config.
        canvasView ?: return
        val config = config as? Config ?: return
        val range = IntRange(core.from, core.dataEndIndex)
        values.clear()

        termShortSet = newSet()
        termMiddleSet = newSet()
        termLongSet = newSet()

        val termShortRCI = calculateRCI(config.termShort.term)
        val termMiddleRCI = calculateRCI(config.termMiddle.term)
        val termLongRCI = calculateRCI(config.termLong.term)

        // Starts one past core.from. Indices where a term has no RCI yet, those before from + term
        // - 1, store NaN for that line.
        for (i in (range.first + 1)..range.last) {
            values[i] = RCIValue(
                termShortRCI[i] ?: Double.NaN,
                termMiddleRCI[i] ?: Double.NaN,
                termLongRCI[i] ?: Double.NaN
            )
            drawRCI(i)
        }
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        (config as? Config)?.let { config ->
            values[index] = RCIValue(
                calculateOneRCI(config.termShort.term, index),
                calculateOneRCI(config.termMiddle.term, index),
                calculateOneRCI(config.termLong.term, index)
            )
        }
        // Runs even when config is not a Config, in which case the stored value at index is left
        // unchanged.
        drawRCI(index)
    }

    fun calculateRCI(term: Int): Map<Int, Double> {
        // Public entry over the same range the snapshot uses.
        return calculateRCI(term, IntRange(core.from, core.dataEndIndex))
    }

    private fun calculateRCI(term: Int, range: IntRange): Map<Int, Double> {
        val result = mutableMapOf<Int, Double>()
        val from = range.first
        val to = range.last

        // Returns an empty map unless the range spans at least term indices. Indices before from
        // + term - 1 never get a value.
        if (to < from + term - 1) {
            return result
        }

        // Example: from 0, to 10 and term 5 give targets 4..10, each using bars target-4..target.
        for (target in (from + term - 1)..to) {
            val table = mutableListOf<RankInformation>()
            (0 until term).forEach {
                // dateRank 1 is the target bar and dateRank term is the oldest bar. A bar for
                // which ohlc returns null is left out, so the table can hold fewer than term rows
                // while the formula still uses term.
                core.ohlc(target - it)?.also { ohlc ->
                    table.add(RankInformation(it + 1, ohlc.c))
                }
            }

            val valueRankTable = calculateValueRank(table)
            result[target] = calculateRCI(term, valueRankTable)
        }

        return result
    }

    /**
     * Builds the same table as the range version, but for one index and with no check that index -
     * term + 1 reaches core.from.
     */
    private fun calculateOneRCI(term: Int, index: Int): Double {
        val table = mutableListOf<RankInformation>()
        (0 until term).forEach {
            this.core.ohlc(index - it)?.also { ohlc ->
                table.add(RankInformation(it + 1, ohlc.c))
            }
        }

        val valueRankTable = calculateValueRank(table)
        return calculateRCI(term, valueRankTable)
    }

    private fun calculateRCI(term: Int, table: List<RankInformation>): Double {
        val d1 = table.map { (it.dateRank - it.valueRank).let { d -> d * d } }.sum()
        // This is Spearman's rank correlation scaled by 100. d1 is a Double because valueRank is,
        // so the division is not integer. Example with term 3 and closes 30, 20, 10 from newest to
        // oldest: value ranks 1, 2, 3 match the date ranks, d1 = 0, and the result is 100. Closes
        // 10, 20, 30 give value ranks 3, 2, 1, so d1 = 8, 1 - 48/24 = -1, and the result is -100.
        return (1.0 - 6 * d1 / (term * (term * term - 1))) * 100.0
    }

    private fun calculateValueRank(table: MutableList<RankInformation>): MutableList<RankInformation> {
        if (table.size > 1) {
            // Sorts in place with the highest price first. sortBy is stable, so tied prices keep
            // their date order.
            table.sortBy { it.price * -1.0 }
        }

        var start = 0
        var rank = 0.0
        // rank sums the 1-based positions in the current run of equal prices. When the next price
        // differs, or the list ends (compared with -1.0), every row in the run gets the average.
        // Example: prices 30, 20, 20, 10 get ranks 1, 2.5, 2.5, 4.
        table.forEachIndexed { index, information ->
            rank += (index + 1).toDouble()
            if (information.price != table.getOrNull(index + 1)?.price ?: -1.0) {
                val valueRank = rank / (index + 1 - start)
                (start..index).forEach {
                    table[it].valueRank = valueRank
                }

                rank = 0.0
                start = index + 1
            }
        }

        return table
    }

    private fun drawRCI(index: Int) {
        // Short is drawn at BACK, middle at MIDDLE and long at FRONT, so the long line overlaps
        // the others.
        drawRCILine(index, TERM_SHORT, NGElementZIndex.BACK)
        drawRCILine(index, TERM_MIDDLE, NGElementZIndex.MIDDLE)
        drawRCILine(index, TERM_LONG, NGElementZIndex.FRONT)
    }

    // ２点以上あることが前提
    private fun drawRCILine(index: Int, termType: String, zIndex: NGElementZIndex) {
        val config = config as? Config ?: return
        // Draws the segment from index - 1 to index, so it returns when either value is missing.
        // One example is the first index a snapshot loops over, whose predecessor core.from is
        // never stored.
        val before = index - 1

        val beforeX = centerX(before)
        val x = centerX(index)

        val beforeRCIValue = values[before] ?: return
        val rciValue = values[index] ?: return

        val beforeY: Double
        val y: Double
        val termConfig: TermStrokeConfigItem?
        val set: ElementSet?

        when (termType) {
            // Selects the series' y values, element set and stroke config by key. Any other key
            // draws nothing.
            TERM_SHORT -> {
                beforeY = beforeRCIValue.termShort
                y = rciValue.termShort
                set = termShortSet
                termConfig = config.termShort
            }

            TERM_MIDDLE -> {
                beforeY = beforeRCIValue.termMiddle
                y = rciValue.termMiddle
                set = termMiddleSet
                termConfig = config.termMiddle
            }

            TERM_LONG -> {
                beforeY = beforeRCIValue.termLong
                y = rciValue.termLong
                set = termLongSet
                termConfig = config.termLong
            }

            else -> {
                return
            }
        }

        // set is null until a snapshot has run.
        if (set != null && termConfig != null) {
            drawTermLine(set, termConfig, index, beforeX, beforeY, x, y, zIndex)
        }
    }

    private class RankInformation(val dateRank: Int, val price: Double) {
        /**
         * Stays 0.0 until calculateValueRank assigns the average rank of the row's price.
         */
        var valueRank = 0.0
    }
}
