/*
 * Computes and draws an oscillator with two lines over closing prices, one for a short term and
 * one for a long term. On a snapshot, calculateRCI builds a value per index for each term and the
 * pair goes into the shared values map. Each index then draws a segment from the previous index's
 * pair, and a real-time update recomputes and redraws only its own index. Each value sets the
 * window's price ranks against its recency ranks in the Spearman formula, scaled to -100..100, and
 * Config supplies terms and strokes to legends, drawing and persistence.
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

class RCI_SB(
    core: Core,
    canvasView: CanvasView?,
) : Oscillator(
    core,
    canvasView,
) {

    /**
     * One row of a ranking window: dateRank is 1 for the newest bar, 2 for the one before and so
     * on, and valueRank is filled in later by calculateValueRank.
     */
    internal class RankInformation(
        val dateRank: Int,
        val price: Double,
    ) {
        var valueRank: Double = 0.0 // 価値順位
    }

    /**
     * Maps a chart key to either the term length or the stroke style of the matching line; returns
     * null for unknown keys or when config is not a Config.
     */
    override fun configValue(configKey: String): Any? {
        val config = this.config as? Config ?: return null
        return when (configKey) {
            ChartKeys.TERM_SHORT -> {
                config.termShort.term
            }
            ChartKeys.TERM_LONG -> {
                config.termLong.term
            }
            ChartKeys.stroke(ChartKeys.TERM_SHORT) -> {
                config.termShort.strokeStyle
            }
            ChartKeys.stroke(ChartKeys.TERM_LONG) -> {
                config.termLong.strokeStyle
            }
            else -> null
        }
    }

    /**
     * Only the two term lengths can be set here, and a value that is not an Int is silently
     * ignored; stroke styles have no setter branch.
     */
    override fun setConfig(
        configKey: String,
        value: Any?,
    ) {
        val config = this.config as? Config ?: return
        when (configKey) {
            ChartKeys.TERM_SHORT -> {
                val intValue = value as? Int ?: return
                config.termShort.term = intValue
            }
            ChartKeys.TERM_LONG -> {
                val intValue = value as? Int ?: return
                config.termLong.term = intValue
            }
        }
    }

    private var termShortSet: ElementSet? = null
    private var termLongSet: ElementSet? = null
    /**
     * Shared by the snapshot, real-time and legend paths, keyed by bar index.
     */
    private val values = mutableMapOf<Int, RCIValue>()

    override fun defaultConfig(): TechnicalConfig = Config()

    override fun yGrids(range: Range): List<Double> = listOf(50.0, 0.0, -50.0)

    /**
     * Fixed because the scaled formula can only yield values from -100 to 100.
     */
    override fun canvasYRange(
        index0: Int,
        index1: Int,
    ): Range = Range(-100.0, 100.0)

    override fun legends(): List<Legend> {
        val config = this.config as? Config ?: return emptyList()
        return listOf(
            Legend(
                legendID = legendKey(ChartKeys.TERM_SHORT),
                label = ChartKeys.TERM_SHORT.localized,
                guide = ChartKeys.TERM_SHORT.localized,
                strokeStyle = config.termShort.strokeStyle,
            ),
            Legend(
                legendID = legendKey(ChartKeys.TERM_LONG),
                label = ChartKeys.TERM_LONG.localized,
                guide = ChartKeys.TERM_LONG.localized,
                strokeStyle = config.termLong.strokeStyle,
            ),
        )
    }

    override fun formatValue(value: Double): String = "${value.format(2)}%"

    override fun values(index: Int): List<LegendValue> {
        val rsiValue = this.values[index] ?: return emptyList()
        return listOf(
            LegendValue(legendKey(ChartKeys.TERM_SHORT), formatValue(rsiValue.termShort)),
            LegendValue(legendKey(ChartKeys.TERM_LONG), formatValue(rsiValue.termLong)),
        )
    }

    override fun valueRange(index: Int): Range? = null

    override fun onReceiveSnapshot() {
        this.canvasView ?: return
        val config = this.config as? Config ?: return

        val calculateRange = IntRange(this.core.from, this.core.dataEndIndex)

        // Clearing and replacing both element sets before drawing discards every segment drawn for
        // the previous snapshot.
        this.values.clear()
        this.termShortSet = this.newSet()
        this.termLongSet = this.newSet()

        val rciShort = this.calculateRCI(term = config.termShort.term)
        val rciLong = this.calculateRCI(term = config.termLong.term)

        ((calculateRange.first + 1)..calculateRange.last).forEach {
            val leaderValue = RCIValue(rciShort[it] ?: Double.NaN, rciLong[it] ?: Double.NaN)
            this.values[it] = leaderValue

            // Each call draws only the segment ending at this index, so values[it - 1] must
            // already be stored.
            this.drawRCI(it)
        }
    }

    override fun onReceiveReal(
        index: Int,
        newTime: Boolean,
    ) {
        (this.config as? Config)?.let {
            // Recomputes just this index from its trailing window, so a new or updated bar costs
            // two windows instead of the full range.
            val rciShort = this.calculateOneRCI(term = it.termShort.term, index)
            val rciLong = this.calculateOneRCI(term = it.termLong.term, index)
            val leaderValue = RCIValue(rciShort, rciLong)
            this.values[index] = leaderValue
        }

        // Drawing still runs when config is not a Config, using whatever pair is already stored
        // for this index.
        this.drawRCI(index)
    }

    fun calculateRCI(
        term: Int,
    ): Map<Int, Double?> = this.calculateRCI(term, IntRange(this.core.from, this.core.dataEndIndex))

    private fun calculateRCI(
        term: Int,
        calculateRange: IntRange,
    ): Map<Int, Double?> {
        val rci = mutableMapOf<Int, Double>()

        // Returns an empty map unless the range holds at least term indexes.
        if (calculateRange.last < calculateRange.first + term - 1) {
            return rci
        }

        // Starting at first + term - 1 keeps every window inside the range; with first = 0 and
        // term = 5 the first index is 4 and its window covers bars 4 down to 0.
        for (index in (calculateRange.first + term - 1)..calculateRange.last) {
            val table = mutableListOf<RankInformation>()
            (0 until term).forEach { offset ->
                val ohlc = this.core.ohlc(index - offset)
                ohlc?.let {
                    // Only bars that exist are added, so a window can hold fewer than term rows.
                    table.add(RankInformation(dateRank = offset + 1, price = ohlc.c))
                }
            }

            val valueRankTable = this.calculateValueRank(table)
            // Resolves to the overload taking a table, which turns the ranked rows into one value.
            rci[index] = this.calculateRCI(term, valueRankTable)
        }

        return rci
    }

    private fun calculateOneRCI(
        term: Int,
        index: Int,
    ): Double {
        val table = mutableListOf<RankInformation>()
        (0 until term).forEach { offset ->
            val ohlc = this.core.ohlc(index - offset)
            ohlc?.let {
                table.add(RankInformation(dateRank = offset + 1, price = ohlc.c))
            }
        }

        val valueRankTable = this.calculateValueRank(table)
        return this.calculateRCI(term, valueRankTable)
    }

    private fun calculateRCI(
        term: Int,
        table: List<RankInformation>,
    ): Double {
        var total = 0.0

        (0 until table.size).forEach {
            // d is the gap between a bar's recency rank and its price rank.
            val d = table[it].dateRank - table[it].valueRank
            total += d * d
        }

        // Spearman rank correlation times 100, with term as n. For term 5: if the newest bar also
        // has the highest close, every d is 0 and the result is 100. If the ranks are fully
        // reversed, d runs -4, -2, 0, 2, 4, the total is 40, and 1 - 240/120 gives -100.
        return (1.0 - (6 * total / (term * (term * term - 1)))) * 100.0
    }

    private fun calculateValueRank(
        table: MutableList<RankInformation>,
    ): MutableList<RankInformation> {
        // 終値の降順に値順位をつける
        if (table.size > 1) {
            // Negating the price makes the ascending sort put the highest close first, so value
            // rank 1 is the highest close.
            table.sortBy { it.price * -1 }
        }

        // 同値の順位は平均順位とする
        var valueRank = 0.0
        // startIndex marks the first row of the current run of equal prices; valueRank sums the
        // positions in that run.
        var startIndex = 0
        (0 until table.size).forEachIndexed { index, _ ->
            valueRank += index + 1
            // A run ends when the next price differs or there is no next row. For closes 10, 8, 8,
            // 5, the run of 8s sums 2 + 3 and each gets 5 / 2 = 2.5, giving ranks 1, 2.5, 2.5, 4.
            if (table[index].price != (table.getOrNull(index + 1)?.price ?: -1.0)) {
                val rank = valueRank / (index + 1 - startIndex)
                (startIndex..index).forEach {
                    table[it].valueRank = rank
                }
                startIndex = index + 1
                valueRank = 0.0
            }
        }

        return table
    }

    private fun drawRCI(
        index: Int,
    ) {
        // The short line sits on the back layer and the long line on the middle layer, so the long
        // line draws over the short one.
        this.drawRCILine(index, termType = ChartKeys.TERM_SHORT, NGElementZIndex.BACK)
        this.drawRCILine(index, termType = ChartKeys.TERM_LONG, NGElementZIndex.MIDDLE)
    }

    private fun drawRCILine(
        index: Int,
        termType: String,
        zIndex: NGElementZIndex,
    ) {
        val config = this.config as? Config ?: return

        // 前回&今回の座標を求める
        val sx = this.centerX(index - 1)
        val ex = this.centerX(index)

        // Without a stored pair for both ends there is no segment to draw, so the first index of a
        // range draws nothing.
        val sv = this.values[index - 1] ?: return
        val ev = this.values[index] ?: return

        val sy: Double
        val ey: Double
        val stroke: TermStrokeConfigItem?
        val drawSet: ElementSet?

        when (termType) {
            ChartKeys.TERM_SHORT -> {
                sy = sv.termShort
                ey = ev.termShort
                stroke = config.termShort
                drawSet = this.termShortSet
            }
            ChartKeys.TERM_LONG -> {
                sy = sv.termLong
                ey = ev.termLong
                stroke = config.termLong
                drawSet = this.termLongSet
            }
            else -> return
        }

        drawSet ?: return
        stroke ?: return

        this.drawTermLine(drawSet, stroke, index, sx, sy, ex, ey, zIndex)
    }

    /**
     * Defaults to terms of 5 and 10 for the short and long lines.
     */
    class Config : TechnicalConfig() {
        var termShort = TermStrokeConfigItem.line(0, 5)
        var termLong = TermStrokeConfigItem.line(1, 10)

        override fun save(): Map<String, Any> {
            val data = mutableMapOf<String, Any>()
            data[ChartKeys.TERM_SHORT] = termShort.persistenceData()
            data[ChartKeys.TERM_LONG] = termLong.persistenceData()
            return data
        }

        override fun restore(data: Map<String, Any?>) {
            val shortData = data[ChartKeys.TERM_SHORT] as? Map<String, Any>
            val longData = data[ChartKeys.TERM_LONG] as? Map<String, Any>
            // Restores nothing unless both terms are present, so partial saved data leaves the
            // current settings untouched.
            if (shortData == null || longData == null) {
                return
            }

            termShort.restore(shortData)
            termLong.restore(longData)
        }
    }

    /**
     * The per-index pair of short and long values that both drawing and the legend read.
     */
    private data class RCIValue(
        var termShort: Double,
        var termLong: Double,
    )
}
