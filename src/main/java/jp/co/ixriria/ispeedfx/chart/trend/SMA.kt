/*
 * Draws up to five simple-moving-average lines on the chart, one for each configured term, and
 * serves them through the config-key, legend and value-range hooks inherited from Trend. A
 * snapshot pass recomputes each term's whole average table into maTables and builds line segments
 * over the visible bar range. A real-time pass recomputes one bar per term and replaces only that
 * bar's segment. Config.terms, maTables, MAsets and trendZIndex are all indexed by the same slots
 * 0 to 4, so the five key constants, tables and term items must stay in step; legends and scaling
 * read their values back from maTables.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM1
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM2
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM3
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM4
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM5
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_EXTRA_EXTRA_LONG
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_EXTRA_LONG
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
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.NGElementZIndex
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.extension.alpha
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized

/**
 * Open so that a subclass can override the two getMA methods to change how the averages are
 * computed while keeping this config, drawing and legend handling.
 */
open class SMA(core: Core, canvasView: CanvasView?) : Trend(core, canvasView) {

    /**
     * Each call builds a new Config whose five terms default to 5, 25, 75, 100 and 200.
     */
    override fun defaultConfig(): TechnicalConfig{
        return Config()
    }

    /**
     * Maps each term key to the term length in the matching slot, and each stroke(key) to that
     * slot's stroke style. Returns null for an unknown key or when the current config is not a
     * Config.
     */
    override fun configValue(configKey: String): Any? {
        val config: Config = config as? Config ?: return null
        if (configKey == TERM_SHORT) {
            return config.terms[0].term
        }
        if (configKey == TERM_MIDDLE) {
            return config.terms[1].term
        }
        if (configKey == TERM_LONG) {
            return config.terms[2].term
        }
        if (configKey == TERM_EXTRA_LONG) {
            return config.terms[3].term
        }
        if (configKey == TERM_EXTRA_EXTRA_LONG) {
            return config.terms[4].term
        }
        if (configKey == stroke(TERM_SHORT)) {
            return config.terms[0].strokeStyle
        }
        if (configKey == stroke(TERM_MIDDLE)) {
            return config.terms[1].strokeStyle
        }
        if (configKey == stroke(TERM_LONG)) {
            return config.terms[2].strokeStyle
        }
        if (configKey == stroke(TERM_EXTRA_LONG)) {
            return config.terms[3].strokeStyle
        }
        if (configKey == stroke(TERM_EXTRA_EXTRA_LONG)) {
            return config.terms[4].strokeStyle
        }
        return null
    }

    /**
     * Counterpart of configValue. A value of the wrong type (not an Int for a term, not a
     * StrokeStyle for a stroke) and an unknown key are both ignored without error. Setting a
     * stroke also sets that slot's visibility from the color's alpha.
     */
    override fun setConfig(configKey: String, value : Any?) {
        val config: Config = config as? Config ?: return
        if (configKey == TERM_SHORT) {
            (value as? Int)?.let {
                val term = it
                config.terms[0].term = term
            }

        } else if (configKey == TERM_MIDDLE) {
            (value as? Int)?.let {
                val term = it
                config.terms[1].term = term
            }

        } else if (configKey == TERM_LONG) {
            (value as? Int)?.let {
                val term = it
                config.terms[2].term = term
            }

        } else if (configKey == TERM_EXTRA_LONG) {
            (value as? Int)?.let {
                val term = it
                config.terms[3].term = term
            }

        } else if (configKey == TERM_EXTRA_EXTRA_LONG) {
            (value as? Int)?.let {
                val term = it
                config.terms[4].term = term
            }

        } else if (configKey == stroke(TERM_SHORT)) {
            (value as? StrokeStyle)?.let {
                val strokeStyle = it
                config.terms[0].strokeStyle = strokeStyle
                // 线颜色Alpha为0，认为是隐藏数据
                if (ChartCommon.strokeToColor(config.terms[0].strokeStyle).alpha() == 0) {
                    config.terms[0].visible = false
                } else {
                    // Any non-zero alpha makes the line visible again, so through this method a
                    // line's visibility always follows its color.
                    config.terms[0].visible = true
                }
            }

        } else if (configKey == stroke(TERM_MIDDLE)) {
            (value as? StrokeStyle)?.let {
                val strokeStyle = it
                config.terms[1].strokeStyle = strokeStyle
                // 线颜色Alpha为0，认为是隐藏数据
                if (ChartCommon.strokeToColor(config.terms[1].strokeStyle).alpha() == 0) {
                    config.terms[1].visible = false
                } else {
                    config.terms[1].visible = true
                }
            }

        } else if (configKey == stroke(TERM_LONG)) {
            (value as? StrokeStyle)?.let {
                val strokeStyle = it
                config.terms[2].strokeStyle = strokeStyle
                // 线颜色Alpha为0，认为是隐藏数据
                if (ChartCommon.strokeToColor(config.terms[2].strokeStyle).alpha() == 0) {
                    config.terms[2].visible = false
                } else {
                    config.terms[2].visible = true
                }
            }

        } else if (configKey == stroke(TERM_EXTRA_LONG)) {
            (value as? StrokeStyle)?.let {
                val strokeStyle = it
                config.terms[3].strokeStyle = strokeStyle
                // 线颜色Alpha为0，认为是隐藏数据
                if (ChartCommon.strokeToColor(config.terms[3].strokeStyle).alpha() == 0) {
                    config.terms[3].visible = false
                } else {
                    config.terms[3].visible = true
                }
            }

        } else if (configKey == stroke(TERM_EXTRA_EXTRA_LONG)) {
            (value as? StrokeStyle)?.let {
                val strokeStyle = it
                config.terms[4].strokeStyle = strokeStyle
                // 线颜色Alpha为0，认为是隐藏数据
                if (ChartCommon.strokeToColor(config.terms[4].strokeStyle).alpha() == 0) {
                    config.terms[4].visible = false
                } else {
                    config.terms[4].visible = true
                }
            }

        }
    }
    /**
     * One element set per term slot, rebuilt on each snapshot. It is null before the first
     * snapshot, and in that case onReceiveReal only updates the tables.
     */
    private var MAsets: List<ElementSet>? = null
    /**
     * Average per bar index for each slot; a bar with no entry has no average. A snapshot replaces
     * each table with the result of getMA, and real-time updates then write single bars into it.
     */
    private var maTables: MutableList<MutableMap<Int, Double>> = mutableListOf(
        LinkedHashMap(), LinkedHashMap(), LinkedHashMap(), LinkedHashMap(), LinkedHashMap()
    )
    /**
     * Drawing layer for each slot: the first term is drawn at the back, the second in the middle,
     * and the last three at the front.
     */
    val trendZIndex = listOf(
        NGElementZIndex.BACK,
        NGElementZIndex.MIDDLE,
        NGElementZIndex.FRONT,
        NGElementZIndex.FRONT,
        NGElementZIndex.FRONT
    )

    /**
     * Legend keys and order follow slots 0 to 4, and each localized TERM label is passed for both
     * text arguments. Returns an empty list when the config is not a Config.
     */
    override fun legends():List<Legend> {
        val config: Config = config as? Config ?: return emptyList()
        return listOf(
            Legend(legendKey(TERM_SHORT),TERM1.localized, TERM1.localized, config.terms[0].strokeStyle),
            Legend(legendKey(TERM_MIDDLE),TERM2.localized, TERM2.localized, config.terms[1].strokeStyle),
            Legend(legendKey(TERM_LONG),TERM3.localized, TERM3.localized, config.terms[2].strokeStyle),
            Legend(legendKey(TERM_EXTRA_LONG),TERM4.localized, TERM4.localized, config.terms[3].strokeStyle),
            Legend(legendKey(TERM_EXTRA_EXTRA_LONG),TERM5.localized, TERM5.localized, config.terms[4].strokeStyle)
        )
    }

    /**
     * Looks up each slot's average at the given bar. A table with no entry for that bar shows
     * illegalValueString for that slot instead of a formatted number.
     */
    override fun values(index: Int): List<LegendValue> {
        val value1 = maTables[0][index]
        val value2 = maTables[1][index]
        val value3 = maTables[2][index]
        val value4 = maTables[3][index]
        val value5 = maTables[4][index]
        val value1Str = value1?.let { formatValue(it) } ?: illegalValueString
        val value2Str = value2?.let { formatValue(it) } ?: illegalValueString
        val value3Str = value3?.let { formatValue(it) } ?: illegalValueString
        val value4Str = value4?.let { formatValue(it) } ?: illegalValueString
        val value5Str = value5?.let { formatValue(it) } ?: illegalValueString

        return listOf(
            LegendValue(legendKey(TERM_SHORT), value1Str),
            LegendValue(legendKey(TERM_MIDDLE), value2Str),
            LegendValue(legendKey(TERM_LONG), value3Str),
            LegendValue(legendKey(TERM_EXTRA_LONG), value4Str),
            LegendValue(legendKey(TERM_EXTRA_EXTRA_LONG), value5Str)
        )
    }

    /**
     * Folds whichever of the five averages exist at this bar into a lower and an upper bound.
     * Returns null when no table has a value, or when all present values are equal: a single value
     * of 1.2 gives lower = upper = 1.2, which is not a range.
     */
    override fun valueRange(index: Int): Range? {
        var 價格下限 = Double.MAX_VALUE
        var 價格上限 = Double.MIN_VALUE
        maTables[0][index]?.let { value1 ->
            價格下限 = Math.min(價格下限, value1)
            價格上限 = Math.max(價格上限, value1)
        }
        maTables[1][index]?.let { value2 ->
            價格下限 = Math.min(價格下限, value2)
            價格上限 = Math.max(價格上限, value2)
        }
        maTables[2][index]?.let { value3 ->
            價格下限 = Math.min(價格下限, value3)
            價格上限 = Math.max(價格上限, value3)
        }
        maTables[3][index]?.let { value3 ->
            價格下限 = Math.min(價格下限, value3)
            價格上限 = Math.max(價格上限, value3)
        }
        maTables[4][index]?.let { value3 ->
            價格下限 = Math.min(價格下限, value3)
            價格上限 = Math.max(價格上限, value3)
        }
        return if (價格下限 < 價格上限) Range(價格下限, 價格上限) else null
    }

    /**
     * Without a visible range or a Config, this returns before anything changes, so the previous
     * sets and tables stay in place.
     */
    override fun onReceiveSnapshot() {
        val 可視範囲 = core.rangeOfOHLC
        val config: Config = config as? Config ?: return
        if (可視範囲 == null) {
            return
        }
        // New sets on every snapshot, so segments from an earlier visible range are not carried
        // over.
        MAsets = listOf(newSet(), newSet(), newSet(), newSet(), newSet())
        repeat(maTables.size) {
            val 移動平均 = getMA(it)
            maTables[it] = 移動平均
            val zIndex = trendZIndex[it]
            val term = config.terms[it]
            // Starts one bar after the first visible bar because each segment joins bar index-1 to
            // bar index. A visible range of 10..20 gives ten segments, keyed 11 through 20.
            for (index in (可視範囲.first + 1)..(可視範囲.last)) {
                // A missing or NaN average at either end skips that segment, so the line breaks
                // instead of bridging bars that have no average.
                val 短期 = 移動平均[index - 1]?:Double.NaN
                val 今回 = 移動平均[index] ?: Double.NaN
                if (短期.isNaN() || 今回.isNaN()) {
                    continue
                }
                val ele = LineElement(centerX(index-1), 短期, centerX(index), 今回)
                ele.strokeStyle = term.strokeStyle
                ele.index0 = index-1
                ele.index1 = index
                ele.zIndex = zIndex
                MAsets?.get(it)?.putOrReplaceElement(index, ele)
            }
        }
    }

    /**
     * For each slot this recomputes only the given bar, stores it, and redraws the segment from
     * index-1 to index under key index. It replaces the earlier segment, so a bar that is still
     * forming updates in place.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val set1 = MAsets?.get(0)
        val set2 = MAsets?.get(1)
        val set3 = MAsets?.get(2)
        val set4 = MAsets?.get(3)
        val set5 = MAsets?.get(4)
        val config: Config = config as Config
        listOf(set1, set2, set3, set4, set5).forEachIndexed { idx, set ->
            val term = config.terms[idx]
            val value = getMA(idx, index)
            // The value is stored even when it is NaN, before the check below.
            maTables[idx][index] = value
            // The previous bar must already be in the table, from the snapshot or an earlier
            // real-time call. If it is not, no segment is drawn for this bar.
            val prevValue = maTables[idx][index - 1] ?: Double.NaN
            if (value.isNaN() || prevValue.isNaN()) {
                return@forEachIndexed
            }
            val ele = LineElement(centerX(index - 1), prevValue, centerX(index), value)
            ele.strokeStyle = term.strokeStyle
            ele.index0 = index - 1
            ele.index1 = index
            ele.zIndex = trendZIndex[idx]
            set?.putOrReplaceElement(index, ele)
        }
    }

    /**
     * After the base clear, empties every average table, so values() and valueRange() have nothing
     * to report until the next snapshot.
     */
    override fun clear() {
        super.clear()

        for (table in maTables)
            table.clear()
    }

    /**
     * Whole-series average for the slot's current term length, used by the snapshot pass.
     */
    protected open fun getMA(termIndex: Int): MutableMap<Int, Double> =
        calculateSMA((config as Config).terms[termIndex].term)

    /**
     * Single-bar average used by real-time updates. An override must agree with the whole-series
     * variant so that points from snapshots and from real-time updates line up.
     */
    protected open fun getMA(termIndex: Int, index: Int): Double =
        calculateSMA((config as Config).terms[termIndex].term, index)

    /**
     * Holds the five term items in slot order; save and restore store each one under the TERM1 to
     * TERM5 keys.
     */
    class Config : TechnicalConfig() {
        var terms: List<TermStrokeConfigItem> = listOf(
            TermStrokeConfigItem.line(index = 0, withTerm =  5),
            TermStrokeConfigItem.line(index = 1, withTerm = 25),
            TermStrokeConfigItem.line(index = 2, withTerm = 75),
            TermStrokeConfigItem.line(index = 8, withTerm = 100),
            TermStrokeConfigItem.line(index = 7, withTerm = 200)
        )

        // Writes the persisted data of all five slots, each under its own key.
        override fun save(): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            map[TERM1] = terms[0].persistenceData()
            map[TERM2] = terms[1].persistenceData()
            map[TERM3] = terms[2].persistenceData()
            map[TERM4] = terms[3].persistenceData()
            map[TERM5] = terms[4].persistenceData()
            return map
        }

        // Restores the first three slots only if all three are present; otherwise every slot keeps
        // its current settings.
        override fun restore(data: Map<String, Any?>) {
            val m1 = (data[TERM1] as? Map<String, Any?>)
            val m2 = (data[TERM2] as? Map<String, Any?>)
            val m3 = (data[TERM3] as? Map<String, Any?>)
            var m4 = (data[TERM4] as? Map<String, Any?>)
            var m5 = (data[TERM5] as? Map<String, Any?>)
            // Data that lacks either of the last two keys falls back to the current items' own
            // data for both slots. Those two slots then keep their present settings while the
            // first three are still restored.
            if(m4 == null || m5 == null) {
                m4 = terms[3].persistenceData()
                m5 = terms[4].persistenceData()
            }
            if (m1 != null && m2 != null && m3 != null) {
                terms[0].restore(m1)
                terms[1].restore(m2)
                terms[2].restore(m3)
                terms[3].restore(m4!!)
                terms[4].restore(m5!!)
            }
        }
    }


}
