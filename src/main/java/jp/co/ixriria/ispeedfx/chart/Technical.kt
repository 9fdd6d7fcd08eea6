/*
 * Base for a chart indicator bound to a Core data source and an optional CanvasView: subclasses
 * supply legends, value ranges, values and a default config, and react to range, snapshot and
 * real-time callbacks. Drawing goes through ElementSets made by newSet, which the base keeps in a
 * list so clear can remove them all from the canvas. The rest is shared math: simple and
 * exponential moving averages, either over closing prices from core.ohlc or over an index-to-value
 * map, where gaps in the data show up as missing keys or NaN.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.foundation.OHLC

abstract class Technical(val core: Core, var canvasView: CanvasView?) {
    var technicalInstanceID = 0
    var technicalName = ""
    /**
     * Set from defaultConfig while the base class is being built, before any subclass property
     * initializer runs, so an override must not rely on subclass fields.
     */
    var config: TechnicalConfig = defaultConfig()
    private val elementSets = mutableListOf<ElementSet>()

    var tag: Any? = null

    // config
    open fun setConfig(configKey: String, value: Any?) { }
    open fun configValue(configKey: String): Any? = null

    // bar config
    open fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) { }
    open fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int = 0

    open fun formatValue(value: Double): String = core.formatPrice(value)

    abstract fun legends(): List<Legend>
    abstract fun valueRange(index: Int): Range?
    abstract fun values(index: Int): List<LegendValue>

    open fun onUpdateRange(index0: Int, index1: Int, low: Double, high: Double,
            lowIndex: Int, highIndex: Int) { }
    open fun onReceiveSnapshot() { }
    open fun onReceiveReal(index: Int, newTime: Boolean) { }

    open fun clear() {
        elementSets.forEach { it.removeAll(isRemoveInCanvas = true) }
    }

    abstract fun defaultConfig(): TechnicalConfig
    /**
     * Prefixes the key with the instance ID, e.g. ID 3 and key "ma" give "3@ma", so two instances
     * of the same indicator keep separate legend keys.
     */
    protected fun legendKey(key: String) = "$technicalInstanceID@${key}"
    @Suppress("unused")
    protected fun newSet(): ElementSet {
        // Sets need a canvas to draw on, so an indicator made without one cannot create them.
        if (canvasView == null) {
            throw UnsupportedOperationException()
        }
        val elements = ElementSet(canvasView!!)
        elementSets.add(elements)
        return elements
    }
    protected fun primarySet(): ElementSet? = elementSets.firstOrNull()
    /**
     * Bar i spans BAR_WIDTH*i to BAR_WIDTH*(i+1); with a width of 10, bar 2 has left 20, right 30
     * and center 25.
     */
    protected fun leftX(index: Int): Double = ChartCommon.BAR_WIDTH * index
    protected fun rightX(index: Int): Double = leftX(index + 1)
    protected fun centerX(index: Int): Double = ChartCommon.BAR_WIDTH * (index + 0.5)

    /**
     * Plain average of the term closes ending at index; a missing bar adds 0 but the sum is still
     * divided by term.
     */
    protected fun calculateSMA(term: Int, index: Int): Double {
        if (index < term - 1) return Double.NaN
        var total = 0.0
        for (i in (index - term + 1)..index) {
            total += core.ohlc(i)?.c ?: 0.0
        }
        return total / term
    }

    protected fun calculateSMA(term: Int): MutableMap<Int, Double> {
        return calculateSMA(term, core.from, core.to)
    }

    /**
     * Rolling sum: the first term-1 closes are summed once, then each step adds the newest close
     * and drops the close term bars back. E.g. with term 3 and start 0, indices 0 and 1 are summed
     * first, index 2 gets (c0+c1+c2)/3, and index 3 subtracts c0 and adds c3. Only indices with a
     * bar get an entry, rounded by fixPrice.
     */
    protected fun calculateSMA(term: Int, from: Int, to: Int): MutableMap<Int, Double> {
        val table = mutableMapOf<Int, Double>()

        val start = (from.coerceAtLeast(core.from))
        val end = to
        val sliding = start + term - 1
        var a = 0.0
        for (i in start until sliding) {
            a += core.ohlc(i)?.c ?: 0.0
        }

        for (index in sliding..end) {
            // the oldest value leaves the window once the first full window is done
            if (index > sliding) {
                a -= core.ohlc(index - term)?.c ?: 0.0
            }
            core.ohlc(index)?.let {
                a += it.c
                table[index] = core.fixPrice(a / term)
            }
        }
        return table
    }

    @Suppress("unused")
    fun calculateSMA(term: Int, table: Map<Int, Double>, range: IntRange): Map<Int, Double> {
        val result = mutableMapOf<Int, Double>()
        var start = range.first.coerceAtLeast(term - 1)
        val end = start + range.count() + 1
        for (i in (start - term + 1)..end) {
            if (table[i]?.isNaN() == true) {
                start++
            }
        }
        if (end - term <= start) return result

        var total = 0.0
        for (i in (start - term + 1) until start) {
            total += table[i] ?: 0.0
        }

        for (i in start..end) {
            total += table[i] ?: 0.0
            val sma = total / term
            table[i]?.let {
                result[i] = sma
            }
            total -= table[i - term + 1] ?: 0.0
        }
        return result
    }

    @Suppress("unused")
    fun calculateSMA(term: Int, table: Map<Int, Double>, index: Int): Double {
        if (index < term - 1) return Double.NaN
        var total = 0.0
        var count = 0
        for (i in (index - term + 1)..index) {
            table[i]?.let {
                total += it
                count++
            }
        }
        return if (count > 0) total / count else Double.NaN
    }

    /**
     * Seeds with the mean of the valid closes in the first term bars, stored at first+term-1, then
     * applies ema = last + k*(close - last) with k = 2/(term+1). E.g. term 9 gives k 0.2, so last
     * 100 and close 110 give 102. Missing or invalid bars get no entry, and searchNonNull carries
     * the last stored value across them.
     */
    fun calculateEMA(term: Int, range: IntRange? = null): MutableMap<Int, Double> {
        val table = mutableMapOf<Int, Double>()
        val rangeOfOHLC = range ?: core.rangeOfOHLC
        var start = rangeOfOHLC.first
        val end = rangeOfOHLC.last
        // Returns an empty table unless the range holds at least term+2 indices.
        if (end <= start + term) return table
        val firstEnd = start + term
        var preSum = 0.0
        var preCount = 0.0
        while (start < firstEnd) {
            core.ohlc(start)?.let {
                if (it.isValid()) {
                    preSum += it.c
                    preCount++
                }
            }
            start++
        }
        start = rangeOfOHLC.first
        // If no bar in the seed window is valid this is 0/0, storing NaN, which every later step
        // then carries forward.
        table[start + term - 1] = preSum / preCount

        for (x in (start + term)..end) {
            core.ohlc(x)?.let {
                if (it.isValid()) {
                    val last = searchNonNull(table, x - 1)
                    table[x] = last + (2.0 / (term + 1)) * (it.c - last)
                }
            }
        }
        return table
    }

    @Suppress("unused")
    fun calculateEMA(term: Int, index: Int, emaTable: Map<Int, Double>): Double {
        if (index == 0) return Double.NaN
        val preEMA = emaTable[index - 1] ?: return Double.NaN
        val ohlc = core.ohlc(index)
        return if (ohlc != null && !ohlc.isInvalid()) {
            preEMA + (2.0 / (term + 1)) * (ohlc.c - preEMA)
        } else {
            Double.NaN
        }
    }

    @Suppress("unused")
    fun calculateEMA(term: Int, values: Map<Int, Double>, range: IntRange): Map<Int, Double> {
        val table = mutableMapOf<Int, Double>()
        var start = range.first
        var count = 0
        var total = 0.0
        while (start <= range.endInclusive && count < term) {
            values[start]?.let {
                count++
                total += it
            }
            start++
        }
        if (count < term) {
            // not enough data
            return table
        }
        var lastEMA = total / count
        table[start - 1] = lastEMA

        while (start <= range.endInclusive) {
            values[start]?.let {
                lastEMA += (2.0 / (term + 1)) * (it - lastEMA)
                table[start] = lastEMA
            }
            start++
        }
        return table
    }

    @Suppress("unused")
    fun calculateEMA(term: Int, values: Map<Int, Double>, emas: MutableMap<Int, Double>,
            index: Int): Double {
        if (index < term - 1) return Double.NaN
        val value = values[index] ?: return Double.NaN
        val lastEMA = searchNonNull(emas, index - 1)
        if (lastEMA.isNaN()) {
            return Double.NaN
        }
        val ema = lastEMA + (2.0 / (term + 1)) * (value - lastEMA)
        emas[index] = ema
        return ema
    }

    /**
     * Walks down from index to 0 and returns the first stored value, or NaN when there is none;
     * the cost grows with the size of the gap.
     */
    fun searchNonNull(values: Map<Int, Double>, index: Int): Double {
        var startFrom = index
        while (startFrom > -1) {
            val v = values[startFrom]
            if (v != null) {
                return v
            }
            startFrom--
        }
        return Double.NaN
    }
}
