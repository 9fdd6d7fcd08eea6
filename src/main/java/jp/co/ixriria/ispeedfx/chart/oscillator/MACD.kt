/*
 * Computes and draws a MACD oscillator from two calculateEMA series over the short and long terms:
 * their difference is the MACD line, an EMA of that difference is the signal line, and MACD minus
 * signal is drawn as bars. onReceiveSnapshot rebuilds all four index-keyed maps and the three
 * element sets over core.from..dataEndIndex. onReceiveReal then extends one index from those same
 * maps, so it relies on a snapshot having filled them. Legend values, the y-range and config
 * access all read the shared maps and the nested Config, and both data paths clear the cached
 * y-range.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.chart.canvas.RectElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.localized

/**
 * MACD Moving Average Convergence Divergence
 */
class MACD(core: Core, canvasView: CanvasView?) : Oscillator(core, canvasView) {

    override fun legends(): List<Legend> {
        // Returns no legends unless the config is this class's Config; the oscillator legend
        // carries no stroke style.
        val config = (this.config as? Config) ?: return listOf()
        return listOf(
            Legend(
                this.legendKey(ChartKeys.PARAM_MACD),
                ChartKeys.PARAM_MACD.localized,
                ChartKeys.PARAM_MACD.localized,
                config.macdStroke.strokeStyle
            ),
            Legend(
                this.legendKey(ChartKeys.SIGNAL),
                ChartKeys.SIGNAL.localized,
                ChartKeys.SIGNAL.localized,
                config.signalStroke.strokeStyle
            ),
            Legend(
                this.legendKey(ChartKeys.OSCI),
                ChartKeys.OSCI.localized, ChartKeys.OSCI.localized
            )
        )
    }

    override fun values(index: Int): List<LegendValue> {
        // Returns nothing for an index missing either value; the oscillator is derived here rather
        // than stored, e.g. MACD 1.5 and signal 1.2 give 0.3.
        val signal = this.signals[index]
        val macd = this.macds[index]
        if (signal != null && macd != null) {
            val osci = macd - signal
            return listOf(
                LegendValue(this.legendKey(ChartKeys.SIGNAL), this.formatValue(signal)),
                LegendValue(this.legendKey(ChartKeys.PARAM_MACD), this.formatValue(macd)),
                LegendValue(this.legendKey(ChartKeys.OSCI), this.formatValue(osci))
            )
        } else {
            return listOf()
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    override fun formatValue(value: Double): String {
        return value.format(2)
    }

    /**
     * Sparse maps keyed by bar index, holding entries only where a value could be computed; the
     * EMA maps are kept so real-time updates can extend them one index at a time.
     */
    private var shortEMAs = mutableMapOf<Int, Double>()
    private var longEMAs = mutableMapOf<Int, Double>()
    private var macds = mutableMapOf<Int, Double>()
    private var signals = mutableMapOf<Int, Double>()

    /**
     * Null until the first snapshot, so the safe calls in onReceiveReal add nothing before then.
     */
    var macdSet: ElementSet? = null
    var signalSet: ElementSet? = null
    var osciSet: ElementSet? = null

    /**
     * Returns null for unknown keys or when the config is not a Config.
     */
    override fun configValue(configKey: String): Any? {
        val config = (this.config as? Config) ?: return null
        if (configKey == ChartKeys.TERM_SHORT) {
            return config.shortTerm
        } else if (configKey == ChartKeys.TERM_LONG) {
            return config.longTerm
        } else if (configKey == ChartKeys.SIGNAL) {
            return config.signal
        } else if (configKey.equals(ChartKeys.stroke(ChartKeys.PARAM_MACD))) {
            return config.macdStroke.strokeStyle
        } else if (configKey == ChartKeys.stroke(ChartKeys.SIGNAL)) {
            return config.signalStroke.strokeStyle
        } else if (configKey == ChartKeys.stroke(ChartKeys.OSCI_POSITIVE)) {
            return config.osciPositiveColor
        } else if (configKey == ChartKeys.stroke(ChartKeys.OSCI_NEGATIVE)) {
            return config.osciNegativeColor
        }
        return null
    }

    /**
     * Values of the wrong type are silently ignored, and nothing is recomputed or redrawn here.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = (this.config as? Config) ?: return
        if (configKey == ChartKeys.TERM_SHORT) {
            (value as? Int)?.let { config.shortTerm = it }
        } else if (configKey == ChartKeys.TERM_LONG) {
            (value as? Int)?.let { config.longTerm = it }
        } else if (configKey == ChartKeys.SIGNAL) {
            (value as? Int)?.let { config.signal = it }
        } else if (configKey == ChartKeys.stroke(ChartKeys.PARAM_MACD)) {
            (value as? StrokeStyle)?.let { config.macdStroke.strokeStyle = it }
        } else if (configKey == ChartKeys.stroke(ChartKeys.SIGNAL)) {
            (value as? StrokeStyle)?.let { config.signalStroke.strokeStyle = it }
        } else if (configKey == ChartKeys.stroke(ChartKeys.OSCI_POSITIVE)) {
            (value as? Int)?.let { config.osciPositiveColor = it }
        } else if (configKey == ChartKeys.stroke(ChartKeys.OSCI_NEGATIVE)) {
            (value as? Int)?.let { config.osciNegativeColor = it }
        }
    }

    override fun onReceiveSnapshot() {
        val config = (this.config as? Config) ?: return

        // Inclusive range, so dataEndIndex itself is processed.
        val range = (this.core.from..this.core.dataEndIndex)

        macdSet = newSet()
        signalSet = newSet()
        osciSet = newSet()

        shortEMAs = this.calculateEMA(config.shortTerm)
        longEMAs = this.calculateEMA(config.longTerm)

        // MACD exists only where both EMAs do, e.g. short EMA 10.4 and long EMA 10.1 give 0.3.
        macds = mutableMapOf<Int, Double>()
        range.forEach { index ->
            val shortEMA = shortEMAs[index]
            val longEMA = longEMAs[index]
            if (shortEMA != null && longEMA != null) {
                macds[index] = shortEMA - longEMA
            }
        }

        // The signal is an EMA of the MACD values over the same range; it is made mutable because
        // onReceiveReal writes new entries into it.
        signals = this.calculateEMA(config.signal, macds, range).toMutableMap()

        range.forEach { i ->
            val macd = macds[i]
            val signal = signals[i]
            if (macd != null || signal != null) {
                if (macd != null) {
                    macds[i] = macd
                }
                if (signal != null) {
                    signals[i] = signal
                }
            }
        }

        (this.core.from+1..this.core.dataEndIndex).forEach { i ->
            val x0 = this.centerX(i-1)
            // Drawing starts at from+1 because each segment joins the centre of bar i-1 to the
            // centre of bar i.
            val x1 = this.centerX(i)
            val ohlc = this.core.ohlc(i)
            // A bar with missing or invalid OHLC gets no MACD segment, signal segment or bar.
            if (ohlc == null || ohlc.isInvalid()) {
                return@forEach
            }

            val prevMacd = macds[i-1]
            val currentMacd = macds[i]
            // A segment is drawn only when both ends exist and are not NaN.
            if (prevMacd != null && currentMacd != null && !prevMacd.isNaN() && !currentMacd.isNaN()) {
                if (config.macdStroke.visible) {
                    val macdLine = LineElement(x0, prevMacd, x1, currentMacd)
                    macdLine.strokeStyle = config.macdStroke.strokeStyle
                    macdLine.index0 = i - 1
                    macdLine.index1 = i
                    this.macdSet?.put(i, macdLine)
                }
            }

            val prevSignal = signals[i-1]
            val currentSignal = signals[i]
            if (prevSignal != null && currentSignal != null && !prevSignal.isNaN() && !currentSignal.isNaN()) {
                if (config.signalStroke.visible) {
                    val signalLine = LineElement(x0, prevSignal, x1, currentSignal)
                    signalLine.strokeStyle = config.signalStroke.strokeStyle
                    signalLine.index0 = i - 1
                    signalLine.index1 = i
                    // Signal lines sit at MIDDLE and bars at BACK, so the lines draw over the
                    // bars.
                    signalLine.zIndex = NGElementZIndex.MIDDLE
                    this.signalSet?.put(i, signalLine)
                }
            }

            if (currentMacd != null && currentSignal != null && !currentMacd.isNaN() && !currentSignal.isNaN() && config.osciVisible) {
                val osci = currentMacd - currentSignal
                // The rectangle spans from zero to the oscillator value, with the larger value
                // passed second, e.g. -0.4 gives 0.0 down to -0.4; the 0.1 inset leaves a gap
                // between neighbouring bars.
                val osciRect = if (0.0 < osci) {
                    RectElement(this.leftX(i)+0.1, osci, this.rightX(i)-0.1, 0.0)
                } else {
                    RectElement(this.leftX(i)+0.1, 0.0, this.rightX(i)-0.1, osci)
                }
                osciRect.index0 = i - 1
                osciRect.index1 = i
                osciRect.zIndex = NGElementZIndex.BACK
                // An oscillator of exactly zero takes the negative colour.
                osciRect.fillColor = if (0.0 < osci) {
                    config.osciPositiveColor
                } else {
                    config.osciNegativeColor
                }
                this.osciSet?.put(i, osciRect)
            }
        }

        // Clears the y-range cache so canvasYRange recomputes from the new maps.
        this.rangeIndex0 = -1
        this.rangeIndex1 = -1
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = (this.config as? Config) ?: return
        // Each EMA is extended to this index from the values already stored in its map.
        val shortEMA = this.calculateEMA(config.shortTerm, index, this.shortEMAs)
        val longEMA = this.calculateEMA(config.longTerm, index, this.longEMAs)
        this.shortEMAs[index] = shortEMA
        this.longEMAs[index] = longEMA
        val macd = shortEMA - longEMA
        this.macds[index] = macd
        val signal = this.calculateEMA(config.signal, this.macds, this.signals, index)
        // On NaN, the MACD stays stored but the signal is not saved and nothing is redrawn.
        if (macd.isNaN() || signal.isNaN()) {
            return
        }
        this.signals[index] = signal
        val x0 = this.centerX(index - 1)
        val x1 = this.centerX(index)

        val prevMacd = this.macds[index - 1]
        val prevSignal = this.signals[index - 1]
        // Both previous values are needed to draw segments; if either is missing, no elements are
        // added or replaced for this index.
        if (prevMacd == null || prevSignal == null) {
            return
        }

        val osci = macd - signal
        if (config.macdStroke.visible) {
            val macdLine = LineElement(x0, prevMacd, x1, macd)
            macdLine.strokeStyle = config.macdStroke.strokeStyle
            macdLine.index0 = index - 1
            macdLine.index1 = index
            // Real-time MACD segments are raised to FRONT, while snapshot segments keep the
            // element's default zIndex.
            macdLine.zIndex = NGElementZIndex.FRONT
            // Replaces the element already at this index, since the same bar can be updated many
            // times.
            this.macdSet?.putOrReplaceElement(index, macdLine)
        }

        if (config.signalStroke.visible) {
            val signalLine = LineElement(x0, prevSignal, x1, signal)
            signalLine.strokeStyle = config.signalStroke.strokeStyle
            signalLine.index0 = index - 1
            signalLine.index1 = index
            signalLine.zIndex = NGElementZIndex.MIDDLE
            this.signalSet?.putOrReplaceElement(index, signalLine)
        }

        if (config.osciVisible) {
            val osciRect = if (0.0 < osci) {
                RectElement(this.leftX(index)+0.1, osci, this.rightX(index)-0.1, 0.0)
            } else {
                RectElement(this.leftX(index)+0.1, 0.0, this.rightX(index)-0.1, osci)
            }
            osciRect.index0 = index - 1
            osciRect.index1 = index
            osciRect.zIndex = NGElementZIndex.BACK
            osciRect.fillColor = if (0.0 < osci) {
                config.osciPositiveColor
            } else {
                config.osciNegativeColor
            }
            this.osciSet?.putOrReplaceElement(index, osciRect)
        }

        this.rangeIndex0 = -1
        this.rangeIndex1 = -1
    }

    // range cache
    private var rangeIndex0 = -1
    /**
     * Index pair of the last computed y-range; -1 marks it invalid after data changes.
     */
    private var rangeIndex1 = -1
    private var range = Range()

    /**
     * Returns the cached range when asked again for the same index pair.
     */
    override fun canvasYRange(index0: Int, index1: Int): Range {
        if (index0 == this.rangeIndex0 && index1 == this.rangeIndex1) {
            return this.range
        }
        val range = Range()
        (index0..index1).forEach { index ->
            val macd = this.macds[index]
            if (macd != null) {
                // The range covers the MACD, the signal and their difference, so the lines and the
                // bars all fit.
                range.update(macd)
            }
            val signal = this.signals[index]
            if (signal != null) {
                range.update(signal)
            }
            if (macd != null && signal != null) {
                range.update(macd - signal)
            }
        }
        this.rangeIndex0 = index0
        this.rangeIndex1 = index1
        // With no values in the span, Range.NONE is returned and cached for this pair.
        this.range = if (range.hasRange()) { range.zeroCenter() } else { Range.NONE }
        return this.range
    }

    override fun yGrids(range: Range): List<Double> {
        // Gridlines at zero and at 75% of each bound, e.g. a range of -2..2 gives -1.5, 0 and 1.5.
        return listOf(range.min * 0.75, 0.0, range.max * 0.75)
    }

    override fun valueRange(index: Int): Range? {
        // Returns no per-bar value range for this oscillator.
        return null
    }

    /**
     * Default terms are 5, 20 and 9; strokes and colours come from ChartCommon presets.
     */
    class Config : TechnicalConfig() {

        var shortTerm = 5
        var longTerm = 20
        var signal = 9

        var macdStroke = StrokeConfigItem(ChartCommon.LINE1_STROKE)
        var signalStroke = StrokeConfigItem(ChartCommon.LINE2_STROKE)

        var osciVisible = true
        var osciPositiveColor = ChartCommon.POSITIVE2_COLOR
        var osciNegativeColor = ChartCommon.NEGATIVE2_COLOR

        /**
         * Only the three terms are persisted; strokes, colours and osciVisible are not saved.
         */
        override fun save() :Map<String, Any> {
            return mutableMapOf<String, Any>().also {
                it[ChartKeys.TERM_SHORT] = this.shortTerm
                it[ChartKeys.TERM_LONG] = this.longTerm
                it[ChartKeys.SIGNAL] = this.signal
            }
        }

        override fun restore(data: Map<String, Any?>) {
            val shortTerm = this.getConfigData(data, ChartKeys.TERM_SHORT)
            val longTerm = this.getConfigData(data, ChartKeys.TERM_LONG)
            val signal = this.getConfigData(data, ChartKeys.SIGNAL)
            // Restoring is all-or-nothing: if any term is missing or not numeric, none of them
            // change.
            if (shortTerm == null || longTerm == null || signal == null) {
                return
            }
            this.shortTerm = shortTerm
            this.longTerm = longTerm
            this.signal = signal
        }

        private fun getConfigData(data: Map<String, Any?>, key: String): Int? {
            val value = data[key] ?: return null
            if (value is Int) {
                return value
            } else if (value is Double) {
                // A Double is truncated toward zero, e.g. 9.7 becomes 9.
                return value.toInt()
            }
            return null
        }

    }
}
