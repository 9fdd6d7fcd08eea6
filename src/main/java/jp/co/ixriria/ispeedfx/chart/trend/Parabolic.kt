/*
 * Computes the Parabolic SAR over the loaded bars and draws it as dashed segments. The config
 * integers are thousandths of the acceleration factor; calculateParabolic converts them, walks the
 * bars once and stores the SAR, factor and direction for each index. Snapshot and real-time events
 * both rebuild that map and the segments, and the legend and range queries only read it.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PARABOLIC_FALL
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PARABOLIC_INIT
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PARABOLIC_MAX
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PARABOLIC_RISE
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PARABOLIC_STEP
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized

// パラボリック（Parabolic Stop and Reverse）
class Parabolic(core: Core, canvasView: CanvasView?) : Trend(core, canvasView) {

    // index -> sar, af
    private data class ParabolicValue(var sar: Double, var af: Double, var rising: Boolean)

    private var values: MutableMap<Int, ParabolicValue> = mutableMapOf()

    /**
     * The defaults of 20, 200 and 20 become a step of 0.02, a cap of 0.2 and a starting factor of
     * 0.02 after division by 1000.
     */
    private class Config : TechnicalConfig() {
        // in units of 0.001
        var step = 20
        var max = 200
        var initValue = 20

        // dashed line styles
        var buyStyle = StrokeStyle(ChartCommon.POSITIVE3_COLOR, strokeWidth = 7f, strokeType = StrokeType.DASHED)
        var sellStyle = StrokeStyle(ChartCommon.NEGATIVE3_COLOR, strokeWidth = 7f, strokeType = StrokeType.DASHED)

        override fun restore(data: Map<String, Any?>) {
            val step = (data[PARABOLIC_STEP] as? Number)?.toInt()
            val max = (data[PARABOLIC_MAX] as? Number)?.toInt()
            val initValue = (data[PARABOLIC_INIT] as? Number)?.toInt()
            // All three keys must hold numbers; if any one is missing or not numeric, none of the
            // fields change.
            if (step == null || max == null || initValue == null) return

            this.step = step
            this.max = max
            this.initValue = initValue
        }

        override fun save(): Map<String, Any> {
            return mutableMapOf<String, Any>().apply {
                set(PARABOLIC_STEP, step)
                set(PARABOLIC_MAX, max)
                set(PARABOLIC_INIT, initValue)
            }
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    override fun configValue(configKey: String): Any? = (config as? Config)?.let {
        when (configKey) {
            PARABOLIC_STEP -> it.step
            PARABOLIC_MAX -> it.max
            PARABOLIC_INIT -> it.initValue
            else -> null
        }
    }

    /**
     * Only Int values are taken here, unlike restore, which accepts any Number; other values and
     * unknown keys leave the config unchanged.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = (config as? Config) ?: return
        when (configKey) {
            PARABOLIC_STEP -> {
                (value as? Int)?.let { config.step = it }
            }
            PARABOLIC_MAX -> {
                (value as? Int)?.let { config.max = it }
            }
            PARABOLIC_INIT -> {
                (value as? Int)?.let { config.initValue = it }
            }
            else -> {}
        }
    }

    override fun legends(): List<Legend> {
        val config = config as Config
        return listOf(
            Legend(legendKey(PARABOLIC_RISE), PARABOLIC_RISE.localized, PARABOLIC_RISE.localized, config.buyStyle),
            Legend(legendKey(PARABOLIC_FALL), PARABOLIC_FALL.localized, PARABOLIC_FALL.localized, config.sellStyle),
            Legend(legendKey(PARABOLIC_STEP), PARABOLIC_STEP.localized, PARABOLIC_STEP.localized)
        )
    }

    /**
     * The SAR goes under the rise or fall key depending on direction, the other key shows the
     * placeholder string, and the factor goes under the step key.
     */
    override fun values(index: Int): List<LegendValue> {
        val value = values[index] ?: return listOf()
        return if (value.rising) {
            listOf(
                LegendValue(legendKey(PARABOLIC_RISE), formatValue(value.sar)),
                LegendValue(legendKey(PARABOLIC_FALL), illegalValueString),
                LegendValue(legendKey(PARABOLIC_STEP), formatValue(value.af))
            )
        } else {
            listOf(
                LegendValue(legendKey(PARABOLIC_RISE), illegalValueString),
                LegendValue(legendKey(PARABOLIC_FALL), formatValue(value.sar)),
                LegendValue(legendKey(PARABOLIC_STEP), formatValue(value.af))
            )
        }
    }

    override fun valueRange(index: Int): Range? {
        val value = values[index] ?: return null
        return Range(value.sar, value.sar)
    }

    override fun onReceiveSnapshot() {
        val config = (config as? Config) ?: return
        val rangeOfOHLC = core.rangeOfOHLC
        // At least three bars are needed because the first two only seed the calculation; with
        // fewer, the existing elements stay drawn.
        if (rangeOfOHLC.endInclusive < rangeOfOHLC.start + 2) return
        canvasView?.removeAllElements()
        calculateParabolic()

        for (index in (rangeOfOHLC.start + 2)..rangeOfOHLC.endInclusive) {
            val prevIndex = index - 1
            val prevX = centerX(prevIndex)
            val currentX = centerX(index)

            val prev = values[prevIndex]
            val value = values[index]

            // Skipping reversals leaves a gap where the SAR jumps to the other side of the price.
            if (prev == null || value == null || prev.rising != value.rising) {
                // missing value or direction was changed
                continue
            }
            val line = LineElement(prevX, prev.sar, currentX, value.sar)
            line.strokeStyle = if (value.rising) config.buyStyle else config.sellStyle
            line.index0 = prevIndex
            line.index1 = index
            canvasView?.add(line)
        }
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        // same operation
        onReceiveSnapshot()
    }

    /**
     * Defaults to the core's whole bar range; a range passed by the caller is walked instead, but
     * the results still replace the shared values map.
     */
    fun calculateParabolic(range: IntRange? = null) {
        values.clear()
        val rangeOfOHLC = range ?: core.rangeOfOHLC
        val config = (config as? Config) ?: return
        if (rangeOfOHLC.last < 2) return

        val AFstep = config.step / 1000.0
        val AFmax = config.max / 1000.0
        val AFinit = config.initValue / 1000.0

        val is0r = core.ohlc(rangeOfOHLC.first)
        val is1r = core.ohlc(rangeOfOHLC.first + 1)

        if (is0r == null || is1r == null) return

        var is0 = is0r
        var is1 = is1r

        // The first two closes set the starting direction: rising if the second close is higher,
        // otherwise falling, and ties count as falling.
        var rising = is0.c < is1.c
        var extreme = if (rising) is1.h else is1.l
        // The seed SAR is the first bar's high when rising and its low when falling.
        var initRange = if (rising) is0.h else is0.l

        // cannot calculate at first index, so it gets no entry

        var af = AFinit
        var sar = initRange

        for (index in (rangeOfOHLC.start + 2)..rangeOfOHLC.last) {
            // Bars without data get no entry, and the running state carries over to the next bar.
            val current = core.ohlc(index) ?: continue
            val currHigh = current.h
            val currLow = current.l

            // A rising run continues while the low stays above the SAR; a falling run turns rising
            // once the high reaches the SAR.
            val isRising = if (rising) currLow > sar else currHigh >= sar
            // The extreme tracks the highest high in a rising run and the lowest low in a falling
            // one.
            val currentExtreme = if (isRising) maxOf(currHigh, extreme) else minOf(currLow, extreme)
            val isDirChanged = isRising != rising
            val isExtremeChanged = currentExtreme != extreme

            if (isDirChanged) {
                af = AFinit
                // On reversal the SAR restarts near the previous extreme: an old low of 100 and a
                // new high of 105 give 100 + 5 * 0.02 = 100.1.
                sar = extreme + (currentExtreme - extreme) * AFinit
            } else {
                if (isExtremeChanged) {
                    // The factor grows by one step only when a new extreme is set, and it is
                    // capped: 0.18 + 0.02 gives 0.2, and later steps stay at 0.2.
                    af = minOf(af + AFstep, AFmax)
                }
                // The SAR moves by a fraction af of the gap to the extreme: an SAR of 10, an
                // extreme of 12 and an af of 0.02 give 10.04.
                sar = sar + (currentExtreme - sar) * af
            }

            // Index 1 is filled only when the loop reaches absolute index 2, storing the seed SAR
            // with the starting factor and this bar's direction.
            if (index == 2) {
                // second value index is assigned initial sar value
                values[1] = ParabolicValue(initRange, AFinit, isRising)
            }

            values[index] = ParabolicValue(sar, af, isRising)

            rising = isRising
            extreme = currentExtreme
        }
    }

    /**
     * Drops the parent state, the computed values and all drawn segments together.
     */
    override fun clear() {
        super.clear()
        values.clear()
        canvasView?.removeAllElements()
    }
}
