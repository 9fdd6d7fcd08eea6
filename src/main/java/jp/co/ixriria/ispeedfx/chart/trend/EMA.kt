/*
 * Overrides the parent's moving-average lookup with exponential values and keeps one cached table
 * per term slot. The full-series getMA refills a slot, and the per-index getMA then reads and
 * extends that slot.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView

class EMA(core: Core, canvasView: CanvasView?) : SMA(core, canvasView) {
    private var emaTables: MutableList<MutableMap<Int, Double>> = mutableListOf(
        mutableMapOf(),
        mutableMapOf(),
        mutableMapOf(),
        mutableMapOf(),
        mutableMapOf()
    )

    override fun getMA(termIndex: Int): MutableMap<Int, Double> {
        val config = config as Config
        val ema = calculateEMA(config.terms[termIndex].term)
        emaTables[termIndex] = ema
        return ema
    }

    override fun getMA(termIndex: Int, index: Int): Double {
        val config = config as Config
        val ema = emaTables[termIndex]
        val value = calculateEMA(config.terms[termIndex].term, index, ema)
        // A NaN result is still returned, but it is not cached, so the slot keeps no entry for
        // that index.
        if (value.isNaN().not()) {
            ema[index] = value
        }
        return value
    }
}
