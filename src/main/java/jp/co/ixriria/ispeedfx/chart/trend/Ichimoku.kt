/*
 * Computes the Ichimoku indicator from the OHLC bars held by Core and draws it as chart elements.
 * onReceiveSnapshot rebuilds every series through calculateIchimoku, then creates fresh element
 * sets and calls drawIchimoku for each bar. onReceiveReal recomputes only the bar it is given and
 * redraws it. The five series live in maps keyed by bar index: the lagging map is shifted back by
 * span term minus one, and both leading-span maps are shifted forward by the same amount. Config
 * holds the terms and stroke styles, and the configValue, setConfig, save and restore methods go
 * through it.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import android.graphics.Color
import android.graphics.PointF
import jp.co.ixriria.ispeedfx.chart.ChartKeys.CONVERSION
import jp.co.ixriria.ispeedfx.chart.ChartKeys.CRITERIA
import jp.co.ixriria.ispeedfx.chart.ChartKeys.LAGGING
import jp.co.ixriria.ispeedfx.chart.ChartKeys.LAGGING_SPAN_COLOR_UPDATE
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PRECEEDING1
import jp.co.ixriria.ispeedfx.chart.ChartKeys.PRECEEDING2
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SPAN
import jp.co.ixriria.ispeedfx.chart.ChartKeys.stroke
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.TermStrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.chart.canvas.PathElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.withAlpha
import kotlin.math.abs

class Ichimoku(core: Core, canvasView: CanvasView?) : Trend(core, canvasView) {
    /**
     * Element sets stay null until onReceiveSnapshot creates them; drawIchimoku skips any series
     * whose set is still null, so nothing is drawn before the first snapshot.
     */
    var conversionSet: ElementSet? = null
    var criteriaSet: ElementSet? = null
    var laggingSet: ElementSet? = null
    var preceeding1Set: ElementSet? = null
    var preceeding2Set: ElementSet? = null
    var cloudSet: ElementSet? = null

    /**
     * Values are keyed by bar index, and a missing key means no value for that bar. The lagging
     * and both leading maps use shifted keys (see laggingTerm and preceedingTerm), so one key can
     * refer to different source bars in different maps.
     */
    private var conversion = mutableMapOf<Int, Double>()
    private var criteria = mutableMapOf<Int, Double>()
    private var lagging = mutableMapOf<Int, Double>()
    private var preceeding1 = mutableMapOf<Int, Double>()
    private var preceeding2 = mutableMapOf<Int, Double>()

    // 先行スパン1＞2の色
    val upColor                                                 = Color.parseColor("#FF8F66").withAlpha(0.4f)
    // 先行スパン1＜2の色
    val downColor                                               = Color.parseColor("#FF8F66").withAlpha(0.4f)

    /**
     * Term defaults are 9 for conversion, 26 for criteria and 26 for span; the span term drives
     * leading span 2 (a 2×term window) and the shifts of the lagging and leading series.
     */
    class Config: TechnicalConfig() {
        var conversion                              = TermStrokeConfigItem.line(0, 9)
        var criteria                                = TermStrokeConfigItem.line(1, 26)
        var span                                    = TermStrokeConfigItem.line(6, 26)

        var laggingSpanColorUpdate                  = StrokeConfigItem.line(6)
        var lagging                                 = StrokeConfigItem.line(3)

        override fun save(): MutableMap<String, Any> {
            val map = mutableMapOf<String, Any>()

            map[CONVERSION]                         = conversion.persistenceData()
            map[CRITERIA]                           = criteria.persistenceData()
            map[SPAN]                               = span.persistenceData()

            map[LAGGING_SPAN_COLOR_UPDATE]          = laggingSpanColorUpdate.persistenceData()

            return map
        }

        // The three term items are restored only when all three entries are present, so partial
        // data leaves every term at its current value.
        override fun restore(data: Map<String, Any?>) {
            val optConversion                       = data[CONVERSION] as? Map<String, Any>
            val optCriteria                         = data[CRITERIA] as? Map<String, Any>
            val optSpan                             = data[SPAN] as? Map<String, Any>

            val optLaggingSpanColorUpdate           = data[LAGGING_SPAN_COLOR_UPDATE] as? Map<String, Any>

            if (optConversion != null && optCriteria != null && optSpan != null) {
                conversion.restore(optConversion)
                criteria.restore(optCriteria)
                span.restore(optSpan)
            }

            // When no lagging colour entry is stored, span's stroke style is replaced by
            // laggingSpanColorUpdate's style; span's style is the one used to draw the lagging
            // line and its legend.
            if (optLaggingSpanColorUpdate == null) {
                span.strokeStyle = laggingSpanColorUpdate.strokeStyle
            }
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    /**
     * Keys are matched in order against the three term keys and then their stroke(...) variants. A
     * key that matches none of them, or a config that is not this Config, gives null.
     */
    override fun configValue(configKey: String): Any? {
        val config = config as? Config ?: return null

        if (configKey == CONVERSION)                { return config.conversion.term }
        else if (configKey == CRITERIA)             { return config.criteria.term }
        else if (configKey == SPAN)                 { return config.span.term }

        else if (configKey == stroke(CONVERSION))   { return config.conversion.strokeStyle }
        else if (configKey == stroke(CRITERIA))     { return config.criteria.strokeStyle }
        else if (configKey == stroke(SPAN))         { return config.span.strokeStyle }
        return null
    }

    /**
     * A value of the wrong type for its key (for example a non-Int for a term key) is ignored
     * silently, as is an unknown key.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = config as? Config ?: return

        if (configKey == CONVERSION)                { if (value is Int) config.conversion.term = value }
        else if (configKey == CRITERIA)             { if (value is Int) config.criteria.term = value }
        else if (configKey == SPAN)                 { if (value is Int) config.span.term = value }

        else if (configKey == stroke(CONVERSION))   { if (value is StrokeStyle) config.conversion.strokeStyle = value }
        else if (configKey == stroke(CRITERIA))     { if (value is StrokeStyle) config.criteria.strokeStyle = value }
        else if (configKey == stroke(SPAN))         { if (value is StrokeStyle) config.span.strokeStyle = value }
        
    }

    /**
     * The lagging legend takes span's stroke style, and the two leading-span legends carry no
     * stroke style.
     */
    override fun legends(): List<Legend> {
        val config = config as? Config ?: return listOf()

        return listOf(
            Legend(legendKey(CONVERSION), getLocalized(CONVERSION), getLocalized(CONVERSION), config.conversion.strokeStyle),
            Legend(legendKey(CRITERIA), getLocalized(CRITERIA), getLocalized(CRITERIA), config.criteria.strokeStyle),
            Legend(legendKey(LAGGING), getLocalized(LAGGING), getLocalized(LAGGING), config.span.strokeStyle),
            Legend(legendKey(PRECEEDING1), getLocalized(PRECEEDING1), getLocalized(PRECEEDING1)),
            Legend(legendKey(PRECEEDING2), getLocalized(PRECEEDING2), getLocalized(PRECEEDING2))
        )
    }

    /**
     * Each series is looked up by the same index, so the lagging entry shows the close that was
     * stored at that shifted slot, not the close of bar index. A series without a value at index
     * shows getIllegalValueString().
     */
    override fun values(index: Int): List<LegendValue> {
        val result = listOf<LegendValue>()
        val conversion = conversion[index]
        val criteria = criteria[index]
        val lagging = lagging[index]
        val preceeding1 = preceeding1[index]
        val preceeding2 = preceeding2[index]

        return listOf(
            LegendValue(legendKey(CONVERSION), if (conversion != null) formatValue(conversion) else getIllegalValueString()),
            LegendValue(legendKey(CRITERIA), if (criteria != null) formatValue(criteria) else getIllegalValueString()),
            LegendValue(legendKey(LAGGING), if (lagging != null) formatValue(lagging) else getIllegalValueString()),
            LegendValue(legendKey(PRECEEDING1), if (preceeding1 != null) formatValue(preceeding1) else getIllegalValueString()),
            LegendValue(legendKey(PRECEEDING2), if (preceeding2 != null) formatValue(preceeding2) else getIllegalValueString())
        )
    }

    /**
     * Combines every series value present at index into one range and pads it by 10% of its spread
     * on each side. Example: values 100 and 110 give margin 1 and Range(99, 111). If no series has
     * a value, min stays at Double.MAX_VALUE, which is above max, so the result is null.
     */
    override fun valueRange(index: Int): Range? {
        var min = Double.MAX_VALUE
        var max = Double.MIN_VALUE
        
        conversion[index]?.let {
            min = Math.min(min, it)
            max = Math.max(max, it)
        }
        
        criteria[index]?.let {
            min = Math.min(min, it)
            max = Math.max(max, it)
        }

        lagging[index]?.let {
            min = Math.min(min, it)
            max = Math.max(max, it)
        }

        preceeding1[index]?.let {
            // Only positive leading-span values count; this also drops the NaN placeholders that
            // calculateIchimoku stores, because a comparison with NaN is false.
            if (0 < it) {
                min = Math.min(min, it)
                max = Math.max(max, it)
            }
        }
        preceeding2[index]?.let {
            if (0 < it) {
                min = Math.min(min, it)
                max = Math.max(max, it)
            }
        }
        val margin = (max - min) * 0.1
        
        return if (min <= max) Range(min - margin, max + margin) else null
    }

    override fun onReceiveSnapshot() {
        // Values must be computed before drawing, because drawIchimoku reads them from the maps.
        calculateIchimoku()

        val ohlcRange = core.rangeOfOHLC

        criteriaSet = newSet()
        conversionSet = newSet()
        laggingSet = newSet()
        preceeding1Set = newSet()
        preceeding2Set = newSet()
        cloudSet = newSet()

        // Drawing starts one bar after the range start because each segment joins index-1 to
        // index.
        for (index in (ohlcRange.start + 1)..ohlcRange.endInclusive) {
            drawIchimoku(index)
        }
    }

    /**
     * Recomputes the three windows for one bar and writes the five values at their shifted keys,
     * then redraws that bar. Unlike calculateIchimoku, a missing or invalid earlier bar only ends
     * the window early, and the partial window is still used.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = this.config as? Config ?: return

        val ohlc = core.ohlc(index)
        // A missing or invalid current bar leaves every series unchanged.
        if (ohlc == null || ohlc.isInvalid()) { return }

        var conversionHigh = ohlc.h
        var conversionLow  = ohlc.l
        var currentHigh = conversionHigh
        var currentLow  = conversionLow
        var spanHigh = conversionHigh
        var spanLow  = conversionLow

        val criteriaTerm                            = config.criteria.term
        val conversionTerm                          = config.conversion.term
        val spanTerm                                = config.span.term

        // Example with span term 26 and index 100: lagging goes to key 75 and both leading spans
        // go to key 125.
        val laggingIndex                            = laggingTerm(index, config.span.term)
        val preceedingIndex                         = preceedingTerm(index, config.span.term)

        // On a new bar the shifted slots are created first, with 0.0.
        if (newTime) {
            criteria[index] = 0.0
            conversion[index] = 0.0
            lagging[laggingIndex] = 0.0
            preceeding1[preceedingIndex] = 0.0
            preceeding2[preceedingIndex] = 0.0
        }

        // 基準線
        for (idx in 1 until criteriaTerm) {
            val targetIndex = index - idx
            if (targetIndex < 0) { break }
            val targetOhlc = core.ohlc(targetIndex) ?: break
            if (targetOhlc.isInvalid()) { break }

            currentHigh  = Math.max(currentHigh, targetOhlc.h)
            currentLow   = Math.min(currentLow, targetOhlc.l)
        }

        // 転換線
        for (idx in 1 until conversionTerm) {
            val targetIndex = index - idx
            if (targetIndex < 0) { break }
            val targetOhlc = core.ohlc(targetIndex) ?: break
            if (targetOhlc.isInvalid()) { break }

            conversionHigh  = Math.max(conversionHigh, targetOhlc.h)
            conversionLow   = Math.min(conversionLow, targetOhlc.l)
        }

        // 先行スパン2
        for (idx in 1 until spanTerm * 2) {
            val targetIndex = index - idx
            if (targetIndex < 0) { break }
            val targetOhlc = core.ohlc(targetIndex) ?: break
            if (targetOhlc.isInvalid()) { break }

            spanHigh  = Math.max(spanHigh, targetOhlc.h)
            spanLow   = Math.min(spanLow, targetOhlc.l)
        }
        criteria[index] = (currentHigh + currentLow) / 2
        conversion[index] = (conversionHigh + conversionLow) / 2
        lagging[laggingIndex] = ohlc.c
        val criteria = criteria[index]
        val conversion = conversion[index]
        // Leading span 1 is the mean of criteria and conversion for this bar, stored spanTerm-1
        // bars ahead.
        if (criteria != null && conversion != null) {
            preceeding1[preceedingIndex] = (criteria + conversion) / 2.0
        }
        preceeding2[preceedingIndex] = (spanHigh + spanLow) / 2.0

        drawIchimoku(index)
    }

    /**
     * Draws the segment ending at index for each series and puts it into that series' set under
     * its end key, replacing any element already there. The lagging and leading segments use the
     * shifted x positions, so one bar index updates three different x positions on the chart.
     */
    fun drawIchimoku(index: Int) {
        val config = this.config as? Config ?: return
        val term        = config.span.term
        val laggingX    = laggingTerm(index, term)
        val preceedingX = preceedingTerm(index, term)

        run {
            // 基準線
            val beforCriteria = criteria[index -1]
            val criteria = criteria[index]
            val beforCriteriaX= centerX(index - 1)
            val criteriaX   = centerX(index)
            val criteriaSet = criteriaSet

            // The segment needs both endpoints; the first bar of a series, or a bar after a gap,
            // draws nothing.
            if (beforCriteria != null && criteria != null && criteriaSet != null) {
                drawLine(index,
                    beforCriteriaX, beforCriteria,
                    criteriaX, criteria,
                    config.criteria.strokeStyle, criteriaSet, NGElementZIndex.FRONT)
            }
        }

        run {
            // 転換線
            val beforConversion = conversion[index -1]
            val conversion      = conversion[index]
            val beforConversionX= centerX(index - 1)
            val conversionX     = centerX(index)
            val conversionSet   = conversionSet

            if (beforConversion != null && conversion != null && conversionSet != null) {
                drawLine(index,
                    beforConversionX, beforConversion,
                    conversionX, conversion,
                    config.conversion.strokeStyle, conversionSet, NGElementZIndex.MIDDLE)
            }
        }

        run {
            // 遅行
            val beforLagging    = lagging[laggingX -1]
            val lagging         = lagging[laggingX]
            val beforLaggingX   = centerX(laggingX - 1)
            val laggingCenterX  = centerX(laggingX)
            val laggingSet: ElementSet? = laggingSet

            // Drawn with span's stroke style, matching the lagging legend.
            if (beforLagging != null && lagging != null && laggingSet != null) {
                drawLine(laggingX,
                    beforLaggingX, beforLagging,
                    laggingCenterX, lagging,
                    config.span.strokeStyle, laggingSet, NGElementZIndex.MIDDLE)
            }
        }

        run {
            // 先行
            val beforCloudX = centerX(preceedingX - 1)
            val cloudX      = centerX(preceedingX)

            val beforPreceeding1 = preceeding1[preceedingX -1]
            val preceeding1 = preceeding1[preceedingX]

            val beforPreceeding2 = preceeding2[preceedingX -1]
            val preceeding2 = preceeding2[preceedingX]

            val preceeding1Set: ElementSet? = preceeding1Set
            val cloudSet: ElementSet? = cloudSet

            // Inside the inline run block these returns leave drawIchimoku itself, so any code
            // placed after this block would be skipped as well.
            if (beforPreceeding1 == null || preceeding1 == null) { return }
            if (beforPreceeding2 == null || preceeding2 == null) { return }
            if (preceeding1Set == null || cloudSet == null) { return }

            val preceeding1Style = StrokeStyle(Color.DKGRAY.withAlpha(0.3f), 1f, StrokeType.NORMAL)

            // When the two spans are equal at both ends the cloud has no height, so a faint gray
            // line marks the span instead.
            if (abs(beforPreceeding1 - beforPreceeding2) == 0.0 && abs(preceeding1 - preceeding2) == 0.0) {
                drawLine(preceedingX,
                    beforCloudX, beforPreceeding1,
                    cloudX, preceeding1,
                    preceeding1Style, preceeding1Set, NGElementZIndex.BACK)
            }

            val cloudColor = if (beforPreceeding1 > beforPreceeding2) { upColor } else { downColor }

            var cloudStyle = StrokeStyle(0, 0f, StrokeType.NORMAL)
            val start = PointF(beforCloudX.toFloat(), beforPreceeding1.toFloat())
            val end = PointF(cloudX.toFloat(), preceeding1.toFloat())

            val otherStart = PointF(beforCloudX.toFloat(), beforPreceeding2.toFloat())
            val otherEnd = PointF(cloudX.toFloat(), preceeding2.toFloat())
            // Both span segments are treated as lines in (x, price) space. An intersection means
            // the spans cross between the two bars, and the cloud is then split into two triangles
            // at the crossing point.
            val inter = NGMath.calculateIntersection(Pair(start, end), Pair(otherStart, otherEnd))

            if (inter != null) {
                // The colour comes from the turning direction of the first triangle (span 1 start,
                // crossing, span 2 start), not from which span starts higher.
                val cloudPoints = arrayOf(start, PointF(inter.x, inter.y), otherStart, start)
                val optimalCloudColor = if (isAntiClockwise(cloudPoints.asList())) { downColor } else { upColor }

                // Two closed sub-paths in one PathElement: the triangle left of the crossing,
                // followed by the triangle from the crossing to both span ends.
                val xs = doubleArrayOf(beforCloudX, inter.x.toDouble(), beforCloudX, beforCloudX, inter.x.toDouble(), cloudX, cloudX, inter.x.toDouble())
                val ys = doubleArrayOf(beforPreceeding1, inter.y.toDouble(), beforPreceeding2, beforPreceeding1, inter.y.toDouble(), preceeding1, preceeding2, inter.y.toDouble())
                val cloudElement = PathElement(optimalCloudColor, xs, ys).apply {
                    this.index0 = preceedingX - 1
                    this.index1 = preceedingX
                    this.zIndex = NGElementZIndex.BACK
                    strokeStyle.strokeColor = Color.TRANSPARENT
                }
                cloudSet.putOrReplaceElement(preceedingX, cloudElement)
            } else {
                // Without a crossing the cloud is one closed quadrilateral, running down span 1's
                // start, across span 2, and back along span 1.
                val xs = arrayOf(beforCloudX, beforCloudX, cloudX, cloudX, beforCloudX).toDoubleArray()
                val ys = arrayOf(beforPreceeding1, beforPreceeding2, preceeding2, preceeding1, beforPreceeding1).toDoubleArray()
                val cloudElement = PathElement(cloudColor, xs, ys).apply {
                    this.index0 = preceedingX - 1
                    this.index1 = preceedingX
                    this.zIndex = NGElementZIndex.BACK
                    strokeStyle.strokeColor = Color.TRANSPARENT
                }
                cloudSet.putOrReplaceElement(preceedingX, cloudElement)
            }
        }
    }

    // 反時計回りかチェックする
    //  (pnX, pnY)点を中心点とした横ベクトルと目的点(ptX, ptY)のベクトルの外積を計算
    private fun isAntiClockwise(points: List<PointF>): Boolean {
        val c = points.count()
        if (c < 3) { return false }

        val pnX = points[0].x
        val pnY = points[0].y
        var result = 0.0

        for (i in 0 until (c - 1)){
            val ptX = points[i].x
            val ptY = points[i].y
            val ptX1 = points[i+1].x
            val ptY1 = points[i+1].y
            result += (pnX - ptX1) * (ptY - pnY) + (ptX - pnX) * (ptY1 - pnY)
        }
        return 0 < result
    }

    /**
     * The line spans bars index-1 to index and is keyed by index, so redrawing the same index
     * replaces the old segment instead of adding another one.
     */
    private fun drawLine(index: Int, x0: Double, y0:Double, x1: Double, y1: Double, strokeStyle: StrokeStyle, elementSet: ElementSet, zIndex: NGElementZIndex = NGElementZIndex.FRONT) {
        LineElement(x0, y0, x1, y1).also {
            it.strokeStyle = strokeStyle
            it.index0 = index - 1
            it.index1 = index
            it.zIndex = zIndex
        }.let { elementSet.putOrReplaceElement(index, it) }
    }

    /**
     * Builds every series into new local maps over [core.from, core.to) and swaps them into the
     * fields only at the end. If to <= from it returns after removeAllValues, which leaves all
     * series empty.
     */
    private fun calculateIchimoku(allRecalculate: Boolean = true) {
        val config = this.config as? Config ?: return

        val criteria                                    = mutableMapOf<Int, Double>()
        val conversion                                  = mutableMapOf<Int, Double>()
        val preceeding1                                 = mutableMapOf<Int, Double>()
        val preceeding2                                 = mutableMapOf<Int, Double>()
        val span1                                       = mutableMapOf<Int, Double>()
        val lagging                                     = mutableMapOf<Int, Double>()

        removeAllValues()

        val conversionTerm  = config.conversion.term
        val criteriaTerm    = config.criteria.term
        val spanTerm        = config.span.term

        val to = core.to
        val from = core.from
        if (to <= from) { return }

        // A missing or invalid bar inside any window skips the whole index (continue@i), so that
        // index gets no criteria, conversion or span value. Windows that reach below index 0 are
        // only truncated.
        i@ for (index in from until to) {
            val ohlc = core.ohlc(index) ?: continue
            if (ohlc.isInvalid()) { continue }

            var conversionHigh = ohlc.h
            var conversionLow  = ohlc.l
            var currentHigh = conversionHigh
            var currentLow  = conversionLow
            var spanHigh = conversionHigh
            var spanLow  = conversionLow

            // 基準線
            for (k in 1 until criteriaTerm) {
                if (index - k < 0) { break }
                val targetOhlc = core.ohlc(index - k) ?: continue@i
                if (targetOhlc.isInvalid()) { continue@i }

                currentHigh  = Math.max(currentHigh, targetOhlc.h)
                currentLow   = Math.min(currentLow, targetOhlc.l)
            }

            // 転換線
            for (k in 1 until conversionTerm) {
                if (index - k < 0) { break }
                val targetOhlc = core.ohlc(index - k) ?: continue@i
                if (targetOhlc.isInvalid()) { continue@i }

                conversionHigh  = Math.max(conversionHigh, targetOhlc.h)
                conversionLow   = Math.min(conversionLow, targetOhlc.l)
            }

            // 先行スパン2
            for (k in 1 until spanTerm * 2) {
                val targetIndex = index - k
                if (targetIndex < 0) { break }
                val targetOhlc = core.ohlc(targetIndex) ?: continue@i
                if (targetOhlc.isInvalid()) { continue@i }

                spanHigh  = Math.max(spanHigh, targetOhlc.h)
                spanLow   = Math.min(spanLow, targetOhlc.l)
            }
            criteria[index] = (currentHigh + currentLow) / 2
            conversion[index] = (conversionHigh + conversionLow) / 2
            // span1 holds the unshifted leading span 2 value. It is set in the same iteration as
            // criteria and conversion, so whenever both of those exist the !! below finds a value.
            span1[index] = (spanHigh + spanLow) / 2
        }

        for (index in from until to) {
            val preceedingIndex = preceedingTerm(index, spanTerm)
            val criteria = criteria[index]
            val conversion = conversion[index]

            if (criteria != null && conversion != null) {
                preceeding1[preceedingIndex] = (criteria + conversion) / 2
                preceeding2[preceedingIndex] = span1[index]!!
            } else {
                // Bars without values still get a NaN entry at their leading key; valueRange
                // ignores these because they are not positive.
                preceeding1[preceedingIndex] = Double.NaN
                preceeding2[preceedingIndex] = Double.NaN
            }
        }

        // Lagging closes start at from+spanTerm. Example with from 0 and term 26: bar 26's close
        // is stored at key 1, and keys 1 through to-spanTerm are filled.
        if (from + spanTerm < to) {
            for (idx in (from + spanTerm) until to) {
                val prec = laggingTerm(idx, spanTerm)
                val ohlc = core.ohlc(idx)
                if (ohlc == null || !ohlc.isValid()) { continue }
                lagging[prec] = ohlc.c
            }
        }

        this.criteria   = criteria
        this.conversion = conversion
        this.preceeding1 = preceeding1
        this.preceeding2 = preceeding2
        this.lagging     = lagging
    }

    override fun clear() {
        super.clear()

        removeAllValues()
    }

    /**
     * Removes the same key from every map; because of the shifted keys, this drops values that
     * come from different source bars.
     */
    fun removeValues(key: Int) {
        conversion.remove(key)
        criteria.remove(key)
        lagging.remove(key)
        preceeding1.remove(key)
        preceeding2.remove(key)
    }

    fun removeAllValues() {
        conversion.clear()
        criteria.clear()
        lagging.clear()
        preceeding1.clear()
        preceeding2.clear()
    }

    /**
     * Example with term 26: laggingTerm(100) is 75 and preceedingTerm(100) is 125, so the two
     * shifts differ by 2×(term-1).
     */
    private fun laggingTerm(index: Int, spanTerm: Int) = index - (spanTerm) + 1
    private fun preceedingTerm(index: Int, spanTerm: Int) = index + (spanTerm) - 1

    /**
     * Returns a constant 26, whatever span term is configured.
     */
    override fun rightMargin(): Int { return 26 }

    /**
     * Groups one series' value map with its stroke config and its element set.
     */
    data class Item(val value: MutableMap<Int, Double>, val config: StrokeConfigItem, val set: ElementSet)
}
