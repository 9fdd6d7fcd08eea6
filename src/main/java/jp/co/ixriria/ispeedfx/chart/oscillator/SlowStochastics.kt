/*
 * Extends the inherited stochastics oscillator with a third line, slow %D, which is a moving
 * average of %D over its own configured term. A snapshot computes %K and %D with the inherited
 * calculateStochastics, averages the %D map with calculateSlowPercentD, stores all three values
 * per index in the shared values map and draws them. A real-time update must store the new %K and
 * %D first, because calculateOneSlowPercentD reads %D back from values, including the current
 * index. drawStochastics draws the inherited lines and then adds the slow %D segment.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.foundation.extension.localized

internal class SlowStochastics(
    core: Core,
    canvasView: CanvasView?
) : Stochastics(core, canvasView) {

    override fun onReceiveSnapshot() {
        val canvasView = this.canvasView ?: return
        val core = this.core ?: return
        val config = this.config as? Stochastics.Config ?: return

        val range = core.from .. core.dataEndIndex

        // Clearing values and replacing all three element sets drops every earlier result before
        // redrawing.
        values.clear()
        percentKSet = newSet()
        percentDSet = newSet()
        slowPercentDSet = newSet()

        val kd = calculateStochastics(config.percentK.term, config.percentD.term)
        val percentK = kd.listK
        val percentD = kd.listD

        val slowPercentD = calculateSlowPercentD(config.slowPercentD.term, percentD)

        // An index missing any of the three values gets no entry. Because a segment needs stored
        // values at both ends, no segment touches that index.
        for (dataIndex in range.start + 1 .. range.endInclusive) {
            val k = percentK[dataIndex] ?: continue
            val d = percentD[dataIndex] ?: continue
            val sd = slowPercentD[dataIndex] ?: continue

            val sto = StochasticsValue(k, d, sd)
            values[dataIndex] = sto

            drawStochastics(dataIndex)
        }
    }

    /**
     * Order matters here. The current %D has to be in values before calculateOneSlowPercentD runs,
     * otherwise the average would leave out the current bar.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = this.config as? Stochastics.Config ?: return

        if (newTime) {
            this.values[index] = StochasticsValue(Double.NaN, Double.NaN, Double.NaN)
        }

        // スロー%Dの計算で現在の%Dを参照するため、先に値を代入しておく。
        val tmp = calculateOneStochastics(
            config.percentK.term,
            config.percentD.term, index
        )
        this.values[index] = StochasticsValue(tmp.percentK, tmp.percentD)

        // スロー%Dを再計算
        val slowD = calculateOneSlowPercentD(
            config.slowPercentD.term, index
        )
        // The final entry combines the new %K, %D and recomputed slow %D, and is then drawn
        // against index - 1.
        this.values[index] = StochasticsValue(tmp.percentK, tmp.percentD, slowD)

        drawStochastics(index)
    }

    /**
     * The inherited lines are drawn first. The slow %D segment then goes at the FRONT z-index, and
     * only when config, both slow %D values and the set are all present.
     */
    override fun drawStochastics(index: Int) {
        super.drawStochastics(index)

        val pViewDataIndex = index - 1
        val prevX = centerX(pViewDataIndex)
        val currentX = centerX(index)
        val config = this.config as? Stochastics.Config
        val pSlowDValue = values[pViewDataIndex]?.slowPercentD
        val slowDValue = values[index]?.slowPercentD
        val slowPercentDSet = this.slowPercentDSet

        if (config != null && pSlowDValue != null && slowDValue != null && slowPercentDSet != null) {
            drawTermLine(
                slowPercentDSet,
                config.slowPercentD,
                index,
                prevX,
                pSlowDValue,
                currentX,
                slowDValue,
                NGElementZIndex.FRONT
            )
        }
    }

    /**
     * Reads the three terms and the three stroke styles. Any other key returns null.
     */
    override fun configValue(configKey: String): Any? {
        val config = this.config as? Stochastics.Config ?: return null
        return when (configKey) {
            ChartKeys.PERCENT_K -> config.percentK.term
            ChartKeys.PERCENT_D -> config.percentD.term
            ChartKeys.SLOW_PERCENT_D -> config.slowPercentD.term
            ChartKeys.stroke(ChartKeys.PERCENT_K) -> config.percentK.strokeStyle
            ChartKeys.stroke(ChartKeys.PERCENT_D) -> config.percentD.strokeStyle
            ChartKeys.stroke(ChartKeys.SLOW_PERCENT_D) -> config.slowPercentD.strokeStyle
            else -> null
        }
    }

    /**
     * Only the three terms can be set. Stroke keys, unknown keys and values that are not Int are
     * ignored.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = this.config as? Stochastics.Config ?: return
        when (configKey) {
            ChartKeys.PERCENT_K -> (value as? Int)?.let {
                config.percentK.term = it
            }
            ChartKeys.PERCENT_D -> (value as? Int)?.let {
                config.percentD.term = it
            }
            ChartKeys.SLOW_PERCENT_D -> (value as? Int)?.let {
                config.slowPercentD.term = it
            }
        }
    }

    /**
     * The legend order is %K, %D, slow %D, and values returns its entries in the same order.
     */
    override fun legends(): List<Legend> {
        val config = this.config as? Stochastics.Config ?: return emptyList()
        return listOf(
            Legend(
                legendKey(ChartKeys.PERCENT_K),
                ChartKeys.PERCENT_K.localized,
                ChartKeys.PERCENT_K.localized,
                config.percentK.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.PERCENT_D),
                ChartKeys.PERCENT_D.localized,
                ChartKeys.PERCENT_D.localized,
                config.percentD.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SLOW_PERCENT_D),
                ChartKeys.SLOW_PERCENT_D.localized,
                ChartKeys.SLOW_PERCENT_D.localized,
                config.slowPercentD.strokeStyle
            )
        )
    }

    /**
     * Returns an empty list when index has no entry, for example an index that the snapshot
     * skipped.
     */
    override fun values(index: Int): List<LegendValue> {
        val value = values[index]
        if (value != null) {
            return listOf(
                LegendValue(
                    legendKey(ChartKeys.PERCENT_K),
                    formatValue(value.percentK)
                ),
                LegendValue(
                    legendKey(ChartKeys.PERCENT_D),
                    formatValue(value.percentD)
                ),
                LegendValue(
                    legendKey(ChartKeys.SLOW_PERCENT_D),
                    formatValue(value.slowPercentD)
                )
            )
        } else {
            return emptyList()
        }
    }

    /**
     * %Dの期間移動平均（スロー%D）を計算
     */
    private fun calculateSlowPercentD(slowPercentDTerm: Int, percentD: Map<Int, Double>, range: IntRange? = null): Map<Int, Double> {
        val termD = slowPercentDTerm
        val r = core.from .. core.dataEndIndex

        val sd = mutableMapOf<Int, Double>()

        // When dataEndIndex is below termD - 1 no window fits, so an empty map is returned.
        if (r.endInclusive < termD - 1) {
            return sd
        }

        // Starts at termD - 1 instead of core.from. Indices with no %D entry are skipped, so an
        // average can use fewer than termD values.
        for (dataIndex in termD - 1..r.endInclusive) {
            var avg = 0.0
            var sum = 0.0
            // avg counts the values used. Example with termD 3 and %D values 20, NaN and 40: avg
            // becomes 2 and sum becomes 60, which gives 30.
            for (i in 0 until termD) {
                val p = percentD[dataIndex - i] ?: continue
                if (!p.isNaN()) {
                    avg++
                    sum += p
                }
            }
            // When every value was missing or NaN, or termD is 0 or less so the loop never runs,
            // the result is NaN.
            val d = if (0 < avg) {
                sum / avg
            } else {
                Double.NaN
            }

            sd[dataIndex] = d
        }

        return sd
    }

    /**
     * Averages %D over the same window, but reads it from the stored values map instead of a
     * computed map. Missing and NaN entries are skipped, and the result is NaN when none remain.
     */
    private fun calculateOneSlowPercentD(slowPercentDTerm: Int, dataIndex: Int): Double {
        val termD = slowPercentDTerm

        var avg = 0.0
        var sum = 0.0
        for (i in 0 until termD) {
            val p = values[dataIndex - i] ?: continue
            if (!p.percentD.isNaN()) {
                avg++
                sum += p.percentD
            }
        }

        return if (0 < avg) {
            sum / avg
        } else {
            Double.NaN
        }
    }

    // k: %K
    // d: %D
    // sd: Slow%D
}
