/*
 * Computes the Directional Movement Indicator for the chart's bars and draws its three lines, +DI,
 * −DI and ADX, on a fixed 0–100 scale. A full snapshot first runs calculateDMAndTR for per-bar
 * directional movement and true range. It then runs calculateDIAndDX for summed DI and DX over the
 * DI term, and calculateSMA over DX for ADX. It stores one DMIValue per bar index before drawing.
 * The intermediate maps are kept in fields so onReceiveReal can refresh one bar's entries against
 * the same history, and Config holds the three term and stroke settings with their persistence.
 */
package jp.co.ixriria.ispeedfx.chart.oscillator

import jp.co.ixriria.ispeedfx.chart.ChartKeys.DMI_ADX
import jp.co.ixriria.ispeedfx.chart.ChartKeys.DMI_DI
import jp.co.ixriria.ispeedfx.chart.ChartKeys.DMI_MINUS_DI
import jp.co.ixriria.ispeedfx.chart.ChartKeys.DMI_PLUS_DI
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
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max

/**
 * DMI(Directional Movement Indicator)
 */
class DMI(core: Core, canvasView: CanvasView?) : Oscillator(core, canvasView) {
    /**
     * One DMIValue per bar index. drawRSILine reads the entries at index - 1 and index, and
     * values() builds legend text from them.
     */
    private val values: MutableMap<Int, DMIValue> = mutableMapOf()

    /**
     * Per-bar intermediates from the last snapshot, keyed by bar index. onReceiveReal writes the
     * current bar into these same maps and sums its window from them, so it relies on
     * onReceiveSnapshot having filled them first.
     */
    private var listPlusDM: MutableMap<Int, Double> = mutableMapOf()
    private var listMinusDM: MutableMap<Int, Double> = mutableMapOf()
    private var listPlusDI: MutableMap<Int, Double> = mutableMapOf()
    private var listMinusDI: MutableMap<Int, Double> = mutableMapOf()
    private var listTR: MutableMap<Int, Double> = mutableMapOf()
    private var listDX: MutableMap<Int, Double> = mutableMapOf()

    /**
     * Element sets that receive each line's segments. They are replaced on every snapshot and stay
     * null until one has run; while null, drawRSILine draws nothing.
     */
    private var plusDISet: ElementSet? = null
    private var minusDISet: ElementSet? = null
    private var ADXSet: ElementSet? = null

    override fun yGrids(range: Range): List<Double> = listOf(75.0, 50.0, 25.0)

    override fun defaultConfig(): TechnicalConfig = Config()

    /**
     * The DI setting is reported only as one shared term, so it yields null when the +DI and −DI
     * terms differ.
     */
    override fun configValue(configKey: String): Any? {
        val config = this.config as? Config ?: return null
        return when (configKey) {
            DMI_DI -> if (config.plusDI.term == config.minusDI.term) config.plusDI.term else null
            DMI_ADX -> config.ADX.term
            stroke(DMI_ADX) -> config.ADX.strokeStyle
            else -> null
        }
    }
    /**
     * Setting DMI_DI writes the same term to both +DI and −DI, and values that are not Int are
     * ignored.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = this.config as? Config ?: return
        when (configKey) {
            DMI_DI -> {
                (value as? Int)?.let {
                    config.plusDI.term = it
                    config.minusDI.term = it
                }
            }
            DMI_ADX -> {
                (value as? Int)?.let { config.ADX.term = it }
            }
        }
    }

    /**
     * The scale is fixed and independent of the visible indices, since DI and DX are percentages.
     */
    override fun canvasYRange(index0: Int, index1: Int): Range = Range(0.0, 100.0)

    override fun legends(): List<Legend> {
        val config = this.config as? Config ?: return listOf()
        return listOf(
            Legend(legendKey(DMI_PLUS_DI), getLocalized(DMI_PLUS_DI), getLocalized(DMI_PLUS_DI), config.plusDI.strokeStyle),
            Legend(legendKey(DMI_MINUS_DI), getLocalized(DMI_MINUS_DI), getLocalized(DMI_MINUS_DI), config.minusDI.strokeStyle),
            Legend(legendKey(DMI_ADX), getLocalized(DMI_ADX), getLocalized(DMI_ADX), config.ADX.strokeStyle)
        )
    }
    override fun formatValue(value: Double): String = value.format(2)
    /**
     * Returns an empty list for a bar with no stored DMIValue. NaN entries are passed to
     * formatValue as they are.
     */
    override fun values(index: Int): List<LegendValue> {
        val ms = values[index] ?: return listOf()
        return listOf(
            LegendValue(legendKey(DMI_PLUS_DI), formatValue(ms.plusDI)),
            LegendValue(legendKey(DMI_MINUS_DI), formatValue(ms.minusDI)),
            LegendValue(legendKey(DMI_ADX), formatValue(ms.ADX))
        )
    }

    override fun valueRange(index: Int): Range? = null

    override fun onReceiveSnapshot() {
        val config = this.config as? Config ?: return

        // Spans from core.from to the last data bar. History before core.from still feeds the sums
        // because the calculations start at bar 1.
        val range = this.core.from..this.core.dataEndIndex
        this.values.clear()

        // Fresh sets are taken before drawing because drawRSILine reads these fields to place
        // segments.
        this.plusDISet = this.newSet()
        this.minusDISet = this.newSet()
        this.ADXSet = this.newSet()

        val dmtr = this.calculateDMAndTR()
        // The +DI term sets the DI window for both lines; the −DI term is not read here.
        val didx = this.calculateDIAndDX(config.plusDI.term, dmtr)

        // ADX is calculateSMA of the DX map with the ADX term, and it is looked up per index in
        // the loop below.
        val map = this.calculateSMA(config.ADX.term, didx.DX, range)

        // Kept for onReceiveReal, which updates the newest bar against these maps.
        listPlusDM = dmtr.plusDM
        listMinusDM = dmtr.minusDM
        listPlusDI = didx.plusDI
        listMinusDI = didx.minusDI
        listTR = dmtr.TR
        listDX = didx.DX

        // Each segment joins index - 1 to index. drawRSILine returns when either value is missing,
        // so range.first stores its value without drawing a segment.
        for (index in range) {
            // Bars with no computed value become NaN instead of being skipped, so every index in
            // range gets a DMIValue.
            val plusDI = didx.plusDI[index] ?: Double.NaN
            val minusDI = didx.minusDI[index] ?: Double.NaN
            val ADX = map[index] ?: Double.NaN
            this.values[index] = DMIValue(plusDI, minusDI, ADX)
            this.drawDMI(index)
        }
    }

    /**
     * Updates the bar at index from live data. It recomputes the bar's DM, TR, DI and DX, rebuilds
     * ADX over the last ADX.term + 1 bars, and then redraws the segment ending at index.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val core = this.core
        val config = this.config as? Config ?: return

        // A new bar starts with NaN entries, so if the price check below returns early, its DM, TR
        // and DX hold NaN instead of values left at that index from earlier.
        if (newTime) {
            this.listPlusDM[index] = Double.NaN
            this.listMinusDM[index] = Double.NaN
            this.listTR[index] = Double.NaN
            this.listDX[index] = Double.NaN
        }

        // Both this bar and the previous one are needed; without them the bar keeps its entries
        // and nothing is drawn.
        val lastOHLC = core.ohlc(index - 1)
        val ohlc = core.ohlc(index)
        if (lastOHLC == null || lastOHLC.isInvalid()) return
        if (ohlc == null || ohlc.isInvalid()) return

        val tr = this.calculateTR(lastOHLC, ohlc)

        // Uses the same directional-movement rule as calculateDMAndTR. With previous h 10, l 8 and
        // current h 11, l 7.5, the up move is 1 and the down move is 0.5, so +DM = 1 and −DM = 0.
        var plusDM = ohlc.h - lastOHLC.h
        if (plusDM <= (lastOHLC.l - ohlc.l) || plusDM < 0) plusDM = 0.0

        var minusDM = lastOHLC.l - ohlc.l
        if (minusDM <= plusDM || minusDM < 0) minusDM = 0.0

        this.listPlusDM[index] = plusDM
        this.listMinusDM[index] = minusDM
        this.listTR[index] = tr

        var sumPlusDM = 0.0
        var sumMinusDM = 0.0
        var sumTR = 0.0
        // The window covers the term bars ending at index. Indices below 1 (index 0 holds the NaN
        // seed) and absent entries are skipped.
        val start = index - (config.plusDI.term - 1)
        val end = index
        // With term 14 and index 20, this sums bars 20 down to 7, which is fourteen bars.
        for (ind in end downTo start) {
            if (ind < 1) continue
            val plusDM = this.listPlusDM[ind] ?: continue
            val minusDM = this.listMinusDM[ind] ?: continue
            val tr = this.listTR[ind] ?: continue
            sumPlusDM += plusDM
            sumMinusDM += minusDM
            sumTR += tr
        }

        // A zero true-range sum, for example when bars are flat or zeroed by invalid data, yields
        // 0 for both DI instead of dividing by zero.
        if (0.0 < sumTR) {
            this.listPlusDI[index] = sumPlusDM / sumTR * 100
            this.listMinusDI[index] = sumMinusDM / sumTR * 100
        } else {
            this.listPlusDI[index] = 0.0
            this.listMinusDI[index] = 0.0
        }

        val pDI = this.listPlusDI[index]
        val mDI = this.listMinusDI[index]
        if (pDI == null || mDI == null) return

        // DX = |+DI − −DI| / (+DI + −DI) × 100, so +DI 30 and −DI 10 give 20 / 40 × 100 = 50. When
        // both are zero, DX is 0.
        if (abs(pDI + mDI) == 0.0) {
            this.listDX[index] = 0.0
        } else {
            this.listDX[index] = abs(pDI - mDI) / (pDI + mDI) * 100
        }

        // With dataEndIndex 100 and ADX term 14, the range is 86..100, so only that stretch of
        // listDX is passed to calculateSMA.
        val rangeIndex0: Int = core.dataEndIndex - config.ADX.term
        val rangeIndex1: Int = core.dataEndIndex

        val range = rangeIndex0..rangeIndex1
        val map = this.calculateSMA(config.ADX.term, this.listDX, range)
        val ADX = map[index]

        // If calculateSMA returns no ADX for index, the stored DMIValue stays as it was and
        // drawDMI redraws with it.
        if (pDI != null && mDI != null && ADX != null) {
            this.values[index] = DMIValue(pDI, mDI, ADX)
        }

        this.drawDMI(index)
    }

    /**
     * Delegates with core.from and core.dataEndIndex as bounds.
     */
    private fun calculateDMandTR(): DMTR {
        return this.calculateDMandTR(this.core.from, this.core.dataEndIndex)
    }

    /**
     * Walks bars 1 until end, so the bar at end gets no entry; start is not read.
     */
    private fun calculateDMandTR(start: Int, end: Int): DMTR {
        val rDMTR = mutableMapOf<Int, Double>(0 to Double.NaN)
        val mDMTR = mutableMapOf<Int, Double>(0 to Double.NaN)
        val tr = mutableMapOf<Int, Double>(0 to Double.NaN)

        val core = this.core

        var hi_log: OHLC?
        var hi: OHLC?
        var rDM: Double
        var mDM: Double

        hi_log = core.ohlc(0)

        for (ind in 1 until end) {
            hi = core.ohlc(ind)

            if (hi_log == null || hi_log.isInvalid()) {
                rDMTR[ind] = 0.0
                mDMTR[ind] = 0.0
                tr[ind] = 0.0
                hi_log = hi
                continue
            }
            if (hi == null || hi.isInvalid()) {
                rDMTR[ind] = 0.0
                mDMTR[ind] = 0.0
                tr[ind] = 0.0
                hi_log = hi
                continue
            }

            // TR
            var trValue: Double = this.calculateTR(hi_log, hi)
            tr[ind] = trValue

            // 上昇幅
            rDM = hi.h - hi_log.h
            if (rDM <= (hi_log.l - hi.l) || rDM < 0) rDM = 0.0
            rDMTR[ind] = rDM

            // 下降幅
            mDM = hi_log.l - hi.l
            if (mDM <= rDM || mDM < 0) mDM = 0.0
            mDMTR[ind] = mDM

            hi_log = hi
        }

        return DMTR(rDMTR, mDMTR, tr)
    }

    /**
     * Builds per-bar +DM, −DM and TR maps. Each is seeded with NaN at index 0 because bar 0 has no
     * predecessor.
     */
    private fun calculateDMAndTR(range: IntRange? = null): DMTR {
        val rDMTR = mutableMapOf<Int, Double>(0 to Double.NaN)
        val mDMTR = mutableMapOf<Int, Double>(0 to Double.NaN)
        val tr = mutableMapOf<Int, Double>(0 to Double.NaN)

        val core = this.core
        val range = range ?: (core.from..core.dataEndIndex)

        var hi_log: OHLC?
        var hi: OHLC?
        var rDM: Double
        var mDM: Double

        hi_log = core.ohlc(0)

        // Always begins at bar 1, and only range.last bounds the loop, so every bar before the
        // visible range is included.
        for (ind in 1..range.last) {
            hi = core.ohlc(ind)

            // When either bar is missing or invalid, all three values are 0. The current bar still
            // becomes the predecessor, so the bar after an invalid one is zeroed too.
            if (hi_log == null || hi_log.isInvalid()) {
                rDMTR[ind] = 0.0
                mDMTR[ind] = 0.0
                tr[ind] = 0.0
                hi_log = hi
                continue
            }
            if (hi == null || hi.isInvalid()) {
                rDMTR[ind] = 0.0
                mDMTR[ind] = 0.0
                tr[ind] = 0.0
                hi_log = hi
                continue
            }

            // TR
            var trValue: Double = this.calculateTR(hi_log, hi)
            tr[ind] = trValue

            // 上昇幅
            rDM = hi.h - hi_log.h
            // +DM is the up move in highs. It is set to 0 when negative or when it is not larger
            // than the down move in lows.
            if (rDM <= (hi_log.l - hi.l) || rDM < 0) rDM = 0.0
            rDMTR[ind] = rDM

            // 下降幅
            mDM = hi_log.l - hi.l
            // −DM is compared with +DM after that zeroing. With equal moves of 0.5, +DM becomes 0
            // and −DM stays 0.5.
            if (mDM <= rDM || mDM < 0) mDM = 0.0
            mDMTR[ind] = mDM

            hi_log = hi
        }

        return DMTR(rDMTR, mDMTR, tr)
    }

    /**
     * Delegates with core.from and core.dataEndIndex; the window is driven by term alone.
     */
    private fun calculateDIAndDX(term: Int, dmAndTR: DMTR): DIDX {
        return this.calculateDIAndDX(term, this.core.from, this.core.dataEndIndex, dmAndTR)
    }

    private fun calculateDIAndDX(term: Int, start: Int, end: Int, dmAndTR: DMTR): DIDX {
        // diStart is the first index that gets a DI value; for term 14 it is 13.
        val diStart = term - 1
        val rDIDX = mutableMapOf<Int, Double>(0 to Double.NaN)
        val mDIDX = mutableMapOf<Int, Double>(0 to Double.NaN)
        val dx = mutableMapOf<Int, Double>(0 to Double.NaN)

        // 初回calculate
        var sumRDM: Double = 0.0
        var sumMDM: Double = 0.0
        var sumTR: Double = 0.0

        // term0分のrDM, mDM, TRを計算 start ~ diStart-1まで
        for (ind in 1..(diStart - 1)) {
            // Indices 1 through diStart - 1 stay NaN in all three maps while their DM and TR are
            // pre-summed.
            rDIDX[ind] = Double.NaN
            mDIDX[ind] = Double.NaN
            dx[ind] = Double.NaN

            val rDM = dmAndTR.plusDM[ind] ?: continue
            val mDM = dmAndTR.minusDM[ind] ?: continue
            val tr = dmAndTR.TR[ind] ?: continue
            sumRDM += rDM
            sumMDM += mDM
            sumTR += tr
        }

        // --- 残り計算 ---
        val dataEndIndex = this.core.dataEndIndex
        // When there is too little data for even one window, only the NaN-filled maps are
        // returned.
        if (diStart > dataEndIndex) return DIDX(rDIDX, mDIDX, dx)

        // Keeps running sums: each step adds bar ind, computes DI and DX, then drops bar ind -
        // diStart. For term 14, bar 13 uses bars 1..13, and from bar 14 onward each bar uses the
        // fourteen bars ind - 13..ind.
        for (ind in diStart..dataEndIndex) {
            val rDM = dmAndTR.plusDM[ind]
            val mDM = dmAndTR.minusDM[ind]
            val tr = dmAndTR.TR[ind]
            if (rDM != null && mDM != null && tr != null) {
                sumRDM += rDM
                sumMDM += mDM
                sumTR += tr
            }

            // DI = summed DM / summed TR × 100, so sums of 3 and 12 give 25.
            if (0.0 < sumTR) {
                rDIDX[ind] = sumRDM / sumTR * 100
                mDIDX[ind] = sumMDM / sumTR * 100
            } else {
                rDIDX[ind] = 0.0
                mDIDX[ind] = 0.0
            }

            val pDI = rDIDX[ind]
            val mDI = mDIDX[ind]
            if (pDI != null && mDI != null) {
                if (abs(pDI + mDI) == 0.0) {
                    dx[ind] = 0.0
                } else {
                    dx[ind] = abs(pDI - mDI) / (pDI + mDI) * 100
                }
            }

            // 期間外になった値を合計から除く
            val syoki = ind - diStart
            // If the leaving bar has no entry, nothing is subtracted. Index 0 is never subtracted
            // because of the syoki > 0 check below.
            val oldrDM = dmAndTR.plusDM[syoki] ?: continue
            val oldmDM = dmAndTR.minusDM[syoki] ?: continue
            val oldTR = dmAndTR.TR[syoki] ?: continue
            if (syoki > 0) {
                sumRDM -= oldrDM
                sumMDM -= oldmDM
                sumTR -= oldTR
            }
        }
        return DIDX(rDIDX, mDIDX, dx)
    }

    /**
     * True range is the largest of the bar's high–low span and the distances of its high and low
     * from the previous close. A previous close of 10 with high 11 and low 9.5 gives max(1.5, 1,
     * 0.5) = 1.5.
     */
    fun calculateTR(ohlc0: OHLC, ohlc1: OHLC): Double {
        var tr: Double
        val c = max(ohlc1.h - ohlc1.l, (ohlc1.h - ohlc0.c).absoluteValue)
        tr = max(c, (ohlc1.l - ohlc0.c).absoluteValue)
        return tr
    }

    /**
     * The z order puts +DI at the back, −DI in the middle and ADX in front.
     */
    private fun drawDMI(index: Int) {
        this.drawRSILine(index, DMI_PLUS_DI, NGElementZIndex.BACK)
        this.drawRSILine(index, DMI_MINUS_DI, NGElementZIndex.MIDDLE)
        this.drawRSILine(index, DMI_ADX, NGElementZIndex.FRONT)
    }

    /**
     * Draws one line's segment from bar index - 1 to index, choosing the value, stroke config and
     * element set by termType.
     */
    private fun drawRSILine(index: Int, termType: String, zIndex: NGElementZIndex) {
        val config = this.config as? Config ?: return

        val x0 = this.centerX(index - 1)
        val x1 = this.centerX(index)
        val old = this.values[index - 1]
        val cur = this.values[index]
        if (old == null || cur == null) {
            return
        }

        val value: Double
        val oldValue: Double
        val termConfigItem: TermStrokeConfigItem?
        val set: ElementSet?

        if (termType == DMI_PLUS_DI) {
            oldValue = old.plusDI
            value = cur.plusDI
            termConfigItem = config.plusDI
            set = this.plusDISet
        } else if (termType == DMI_MINUS_DI ) {
            oldValue = old.minusDI
            value = cur.minusDI
            termConfigItem = config.minusDI
            set = this.minusDISet
        } else if (termType == DMI_ADX){
            oldValue = old.ADX
            value = cur.ADX
            termConfigItem = config.ADX
            set = this.ADXSet
        } else {
            // An unknown termType leaves set null, so the check below returns without drawing.
            oldValue = 0.0
            value = 0.0
            set = null
            termConfigItem = null
        }

        if (set == null || termConfigItem == null) {
            return
        }


        this.drawTermLine(set, termConfigItem, index, x0, oldValue, x1, value, zIndex)
    }

    /**
     * Settings for the three lines, each holding a term and a stroke style, with defaults built by
     * TermStrokeConfigItem.line.
     */
    class Config : TechnicalConfig {
        var plusDI: TermStrokeConfigItem
        var minusDI: TermStrokeConfigItem
        var ADX: TermStrokeConfigItem

        constructor() : super() {
            this.plusDI = TermStrokeConfigItem.line(0, 14)
            this.minusDI = TermStrokeConfigItem.line(1, 14)
            this.ADX = TermStrokeConfigItem.line(2, 14)
        }

        /**
         * Each line is stored under its own chart key, in the form persistenceData produces.
         */
        override fun save(): MutableMap<String, Any> = mutableMapOf(
            Pair(DMI_PLUS_DI, this.plusDI.persistenceData()),
            Pair(DMI_MINUS_DI, this.minusDI.persistenceData()),
            Pair(DMI_ADX, this.ADX.persistenceData()),
        )

        override fun restore(data: Map<String, Any?>) {
            val plusDI = data[DMI_PLUS_DI] as? Map<String, Any?>
            val minusDI = data[DMI_MINUS_DI] as? Map<String, Any?>
            val ADX = data[DMI_ADX] as? Map<String, Any?>
            // Restores nothing unless all three entries are maps, so partial data leaves the
            // current settings untouched.
            if (plusDI == null || minusDI == null || ADX == null) {
                return
            }
            this.plusDI.restore(plusDI)
            this.minusDI.restore(minusDI)
            this.ADX.restore(ADX)
        }
    }

    /**
     * Values shown for one bar; after a snapshot, NaN marks a value that was not computed.
     */
    private data class DMIValue(
        var plusDI: Double,
        var minusDI: Double,
        var ADX: Double,
    )

    /**
     * Per-bar +DM, −DM and true range, keyed by bar index.
     */
    private data class DMTR(
        val plusDM: MutableMap<Int, Double>,
        val minusDM: MutableMap<Int, Double>,
        val TR: MutableMap<Int, Double>
    )

    /**
     * Per-bar +DI, −DI and DX, keyed by bar index; indices before the first full window hold NaN.
     */
    private data class DIDX(
        val plusDI: MutableMap<Int, Double>,
        val minusDI: MutableMap<Int, Double>,
        val DX: MutableMap<Int, Double>,
    )
}
