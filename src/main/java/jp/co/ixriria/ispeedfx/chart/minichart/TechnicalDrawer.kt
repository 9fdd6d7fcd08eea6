/*
 * Base for mini-chart indicators. Subclasses read settings from parameter and color, compute in
 * calculateData, report bounds through range(), draw with drawData and notify listener.
 * calculateSMA is a shared sliding-window average over closes.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas

import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC
import kotlin.math.max

abstract class TechnicalDrawer {

    var parameter: Map<String, Any> = mapOf()
    var color: Map<String, Int> = mapOf()
    var listener: Listener? = null

    abstract fun calculateData(data: List<OHLC>, allRecalculate: Boolean, numberOfDisplay: Int)
    abstract fun range(): Range?
    abstract fun drawData(from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas)

    open fun reset() {
    }
    
    fun calculateSMA(data: List<OHLC>, allRecaulate: Boolean, numberOfDisplay: Int, term: Int): MutableMap<Int, Double>? {
        if (term < 0) return null
        if (data.size < term) return mutableMapOf()

        // A full run starts at the later of the first complete window and the first displayed bar.
        // For example, term 5, size 100 and 30 displayed give 70, seeding from 66..69. An
        // incremental run computes only the last index.
        val start = if (allRecaulate) max(term - 1, data.size - numberOfDisplay) else data.size - 1
        val sma = mutableMapOf<Int, Double>()
        var total = 0.0
        val startIndex = start - term + 1

        // Seed the running sum with the closes preceding the first output index
        for (index in startIndex until (start)) {
            val data = data[index]
            if (data.isValid()) {
                total += data.c
            }
        }
        for (index in start until data.size) {
            val currentData = data[index]
            val removeData = data[index - term + 1]
            // An invalid bar adds nothing but the divisor stays term. The oldest close is removed
            // after storing, so the next index sees exactly term bars.
            if (currentData.isValid()) total += currentData.c
            sma[index] = total / term
            if (removeData.isValid()) total -= removeData.c
        }
        return sma
    }

    interface Listener {
        fun onFinishToCalculate(technicalDrawer: TechnicalDrawer)
    }
}
