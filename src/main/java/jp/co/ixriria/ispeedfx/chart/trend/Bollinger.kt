/*
 * Computes Bollinger bands from the chart's closing prices and turns them into drawable line
 * segments: a simple moving average plus lines at one, two and three standard deviations above and
 * below it. onReceiveSnapshot rebuilds everything for the bars from core.from to core.to, while
 * onReceiveReal recomputes a single bar and swaps in its segments. Both fill maTable and
 * stddevTable, which values and valueRange read for legend figures and the vertical extent. The
 * nested Config holds the moving-average term and the three band strokes, and persists them
 * through save and restore.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.ChartKeys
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
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import kotlin.math.sqrt

// ボリンジャーバンド
//
// パラメタ(1本)
// MA期間
class Bollinger(core: Core, canvasView: CanvasView?) : Trend(core, canvasView) {
    //　線要素集合
    private var maSet: ElementSet? = null
    /**
     * Each line has its own ElementSet, keyed by the index at the right end of each segment; the
     * +n and −n sets share the sigma n stroke.
     */
    private var sigmaN1Set: ElementSet? = null
    private var sigmaN2Set: ElementSet? = null
    private var sigmaN3Set: ElementSet? = null
    private var sigmaP1Set: ElementSet? = null
    private var sigmaP2Set: ElementSet? = null
    private var sigmaP3Set: ElementSet? = null

    // インデックスと計算値を対応づけるMAテーブル
    private var maTable: MutableMap<Int, Double> = mutableMapOf()

    // インデックスと計算値を対応づける標準偏差テーブル
    private var stddevTable: MutableMap<Int, Double> = mutableMapOf()

    private var elements: MutableMap<Int, Double> = mutableMapOf()

    /**
     * The config-reading overrides below cast config to this Config type, so a fresh Config is the
     * starting state.
     */
    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    /**
     * Returns null for unknown keys or when config is not a Config; each SIGMA key yields the
     * single stroke used by both its upper and lower line.
     */
    override fun configValue(configKey: String): Any? {
        val config = config as? Config ?: return null
        return when (configKey) {
            ChartKeys.MA -> {
                config.ma.term
            }
            ChartKeys.stroke(ChartKeys.MA) -> {
                config.ma.strokeStyle
            }
            ChartKeys.stroke(ChartKeys.SIGMA_1) -> {
                config.sigma1.strokeStyle
            }
            ChartKeys.stroke(ChartKeys.SIGMA_2) -> {
                config.sigma2.strokeStyle
            }
            ChartKeys.stroke(ChartKeys.SIGMA_3) -> {
                config.sigma3.strokeStyle
            }
            else -> {
                null
            }
        }
    }

    /**
     * A value of the wrong type or an unknown key is silently ignored; this method only changes
     * config and does not recompute or redraw anything.
     */
    override fun setConfig(configKey: String, value: Any?) {
        val config = config as? Config ?: return
        when (configKey) {
            ChartKeys.MA -> {
                (value as? Int)?.let { config.ma.term = it }
            }
            ChartKeys.stroke(ChartKeys.MA) -> {
                (value as? StrokeStyle)?.let { config.ma.strokeStyle = it }
            }
            ChartKeys.stroke(ChartKeys.SIGMA_1) -> {
                (value as? StrokeStyle)?.let { config.sigma1.strokeStyle = it }
            }
            ChartKeys.stroke(ChartKeys.SIGMA_2) -> {
                (value as? StrokeStyle)?.let { config.sigma2.strokeStyle = it }
            }
            ChartKeys.stroke(ChartKeys.SIGMA_3) -> {
                (value as? StrokeStyle)?.let { config.sigma3.strokeStyle = it }
            }
        }
    }

    /**
     * Listed top to bottom, from +3σ through the MA to −3σ; each ± pair reuses the same sigma
     * stroke.
     */
    override fun legends(): List<Legend> {
        val config = config as? Config ?: return emptyList()
        return listOf(
            Legend(
                legendKey(ChartKeys.SIGMA_P3),
                getLocalized(ChartKeys.SIGMA_P3),
                getLocalized(ChartKeys.SIGMA_P3),
                config.sigma3.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SIGMA_P2),
                getLocalized(ChartKeys.SIGMA_P2),
                getLocalized(ChartKeys.SIGMA_P2),
                config.sigma2.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SIGMA_P1),
                getLocalized(ChartKeys.SIGMA_P1),
                getLocalized(ChartKeys.SIGMA_P1),
                config.sigma1.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.MA),
                getLocalized(ChartKeys.MA),
                getLocalized(ChartKeys.MA),
                config.ma.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SIGMA_N1),
                getLocalized(ChartKeys.SIGMA_N1),
                getLocalized(ChartKeys.SIGMA_N1),
                config.sigma1.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SIGMA_N2),
                getLocalized(ChartKeys.SIGMA_N2),
                getLocalized(ChartKeys.SIGMA_N2),
                config.sigma2.strokeStyle
            ),
            Legend(
                legendKey(ChartKeys.SIGMA_N3),
                getLocalized(ChartKeys.SIGMA_N3),
                getLocalized(ChartKeys.SIGMA_N3),
                config.sigma3.strokeStyle
            )
        )
    }

    /**
     * Gives figures only when both tables hold the index; the order differs from legends, so
     * entries are matched by legendKey. Example: ma 100 and sd 2 give +1σ 102 and −1σ 98.
     */
    override fun values(index: Int): List<LegendValue> {
        val ma = maTable[index]
        val sd = stddevTable[index]
        return if (ma != null && sd != null) {
            listOf(
                LegendValue(legendKey(ChartKeys.MA),
                    formatValue(ma)),
                LegendValue(legendKey(ChartKeys.SIGMA_P1),
                    formatValue(ma + 1.0 * sd)),
                LegendValue(legendKey(ChartKeys.SIGMA_N1),
                    formatValue(ma - 1.0 * sd)),
                LegendValue(legendKey(ChartKeys.SIGMA_P2),
                    formatValue(ma + 2.0 * sd)),
                LegendValue(legendKey(ChartKeys.SIGMA_N2),
                    formatValue(ma - 2.0 * sd)),
                LegendValue(legendKey(ChartKeys.SIGMA_P3),
                    formatValue(ma + 3.0 * sd)),
                LegendValue(legendKey(ChartKeys.SIGMA_N3),
                    formatValue(ma - 3.0 * sd))
            )
        } else {
            emptyList()
        }
    }

    /**
     * The widest band bounds the range, so ma 100 and sd 2 give 94 to 106; it is null when either
     * table lacks the index.
     */
    override fun valueRange(index: Int): Range? {
        val ma = maTable[index]
        val sd = stddevTable[index]
        return if (ma != null && sd != null) {
            Range(ma - 3.0 * sd, ma + 3.0 * sd)
        } else {
            null
        }
    }

    override fun onReceiveSnapshot() {
        val from = core.from
        val to = core.to
        val config = config as? Config ?: return
        // MA用要素
        val term = config.ma.term
        // This is the first index whose window of term bars starts at from; from 10 with term 5
        // gives 14, covering bars 10 to 14.
        val realIndex = from + term - 1
        // With no full window before to, the method returns before any set or table is touched.
        if (to <= realIndex) {
            return
        }
        // Each snapshot starts with new sets, so segments from the previous snapshot are not
        // carried over.
        maSet = newSet()
        sigmaP1Set = newSet()
        sigmaN1Set = newSet()
        sigmaP2Set = newSet()
        sigmaN2Set = newSet()
        sigmaP3Set = newSet()
        sigmaN3Set = newSet()
        // 単純移動平均テーブル
        val smaMap = calculateSMA(term)
        maTable = smaMap
        // Sigma
        // 期間分のチャートデータについて
        //   その値の標準偏差（SD）を算出
        //   最後のMA + SD, MA - SDに線をひく
        var sum: Double = 0.0
        // Seeds sum with the valid closes of the first term−1 bars; the loop below adds bar
        // realIndex to complete the first window. With from 0 and term 3, bars 0 and 1 are seeded
        // and index 2 adds bar 2.
        run {
            var f = from
            val l = minOf(realIndex, to)
            while (f < l) {
                core.ohlc(f)?.let { ohlc ->
                    if (ohlc.isValid()) {
                        sum += ohlc.c
                    }
                }
                f += 1
            }
        }
        // 標準偏差テーブルのクリア
        stddevTable.clear()
        // sigmaテーブルの計算
        for (index in realIndex..to) {
            // From realIndex+1 on, the close that leaves the window is subtracted, so sum keeps
            // covering the valid closes of the last term bars, as the seed above does.
            val removed = core.ohlc(index-term)?.takeIf { it.isValid() }?.c // 取り除く要素
            // With from 0 and term 3, index 3 drops bar 0 and adds bar 3, so the window becomes
            // bars 1 to 3.
            if (realIndex+1 <= index && removed != null) {
                sum -= removed
            }
            val added = core.ohlc(index)?.takeIf { it.isValid() }?.c // 追加する要素
            if (added != null) {
                sum += added
            }
            // A NaN sum ends the loop, so later indices get no stddev entry and their segments are
            // skipped or stopped below.
            if (sum.isNaN()) {
                break
            }
            // 加算法
            val average: Double = sum / term.toDouble()
            var variance: Double = 0.0
            // Population variance over the last term closes; unlike sum, this loop counts any bar
            // whose close exists. Example: closes 1, 2 and 3 with term 3 give average 2, variance
            // 2/3 and a stddev of about 0.816.
            for (i in 0 until term) {
                core.ohlc(index-i)?.c?.let {
                    variance += (it - average) * (it - average)
                }
            }
            variance /= term.toDouble()
            val stddev = sqrt(variance)
            stddevTable[index] = stddev
        }
        // 直線群の作成
        for (index in (from+1)..(to-1)) {
            val ma0 = smaMap[index-1]
            val ma1 = smaMap[index]
            val sd0 = stddevTable[index-1]
            val sd1 = stddevTable[index]
            if(ma0 == null || ma1 == null || sd0 == null || sd1 == null) {
                continue
            }
            if (ma1.isNaN() || sd1.isNaN()) {
                break
            }
            // x comes from centerX for each bar, and y is in price units.
            val d0 = centerX(index - 1)
            val d1 = centerX(index)
            val center = LineElement(d0, ma0, d1, ma1)
            val p1 = 1.0
            val p2 = 2.0
            val p3 = 3.0
            val sigmaP1 = LineElement(d0, ma0+p1*sd0, d1, ma1+p1*sd1)
            val sigmaN1 = LineElement(d0, ma0-p1*sd0, d1, ma1-p1*sd1)
            val sigmaP2 = LineElement(d0, ma0+p2*sd0, d1, ma1+p2*sd1)
            val sigmaN2 = LineElement(d0, ma0-p2*sd0, d1, ma1-p2*sd1)
            val sigmaP3 = LineElement(d0, ma0+p3*sd0, d1, ma1+p3*sd1)
            val sigmaN3 = LineElement(d0, ma0-p3*sd0, d1, ma1-p3*sd1)
            center.strokeStyle = config.ma.strokeStyle
            sigmaP1.strokeStyle = config.sigma1.strokeStyle
            sigmaN1.strokeStyle = config.sigma1.strokeStyle
            sigmaP2.strokeStyle = config.sigma2.strokeStyle
            sigmaN2.strokeStyle = config.sigma2.strokeStyle
            sigmaP3.strokeStyle = config.sigma3.strokeStyle
            sigmaN3.strokeStyle = config.sigma3.strokeStyle
            center.setIndexes(index-1, index)
            sigmaP1.setIndexes(index-1, index)
            sigmaN1.setIndexes(index-1, index)
            sigmaP2.setIndexes(index-1, index)
            sigmaN2.setIndexes(index-1, index)
            sigmaP3.setIndexes(index-1, index)
            sigmaN3.setIndexes(index-1, index)
            // Keying by the right end lets onReceiveReal replace exactly this segment later.
            maSet?.put(index, center)
            sigmaP1Set?.put(index, sigmaP1)
            sigmaN1Set?.put(index, sigmaN1)
            sigmaP2Set?.put(index, sigmaP2)
            sigmaN2Set?.put(index, sigmaN2)
            sigmaP3Set?.put(index, sigmaP3)
            sigmaN3Set?.put(index, sigmaN3)
        }
    }

    /**
     * Recomputes the MA and stddev for one bar, then rebuilds the seven segments that end at it.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val core = this.core
        // The hard cast requires a Config and throws ClassCastException for any other type.
        val config = this.config as Config
        val term = config.ma.term
        // MA
        // indexからmaTerm分の平均を算出
        // SMAを算出
        val ma = calculateSMA(term, index = index)
        this.maTable[index] = ma
        // sigma各位用直線を作成・差し替え
        // termの単純平均値を算出する(MA)
        val smaIndex = index - term + 1
        var sum0 = 0.0
        var variance = 0.0
        for (idx in smaIndex..index) {
            core.ohlc(idx)?.let { ohlc ->
                if (ohlc.isValid()) {
                    sum0 += ohlc.c
                }
            }
        }
        val average = sum0 / term.toDouble()
        // Same population variance as in onReceiveSnapshot, again dividing by term.
        for (idx in 0 until term) {
            core.ohlc(index-idx)?.c?.let {
                variance += (it-average) * (it-average)
            }
        }
        variance /= term.toDouble()
        stddevTable[index] = sqrt(variance)
        val i0 = index - 1
        val ma0 = this.maTable[i0]
        val ma1 = this.maTable[index]
        val sd0 = this.stddevTable[i0]
        val sd1 = this.stddevTable[index]
        // A segment needs both ends; without entries at index−1, only the tables are updated.
        if (ma0 == null || ma1 == null || sd0 == null || sd1 == null) {
            return
        }
        val d0 = centerX(i0)
        val d1 = centerX(index)
        val center = LineElement(d0, ma0, d1, ma1)
        // 各sigma線を作成して差し替え
        val sigmaP1 = LineElement(d0, ma0 + 1.0 * sd0, d1, ma1 + 1.0 * sd1)
        val sigmaN1 = LineElement(d0, ma0 - 1.0 * sd0, d1, ma1 - 1.0 * sd1)
        val sigmaP2 = LineElement(d0, ma0 + 2.0 * sd0, d1, ma1 + 2.0 * sd1)
        val sigmaN2 = LineElement(d0, ma0 - 2.0 * sd0, d1, ma1 - 2.0 * sd1)
        val sigmaP3 = LineElement(d0, ma0 + 3.0 * sd0, d1, ma1 + 3.0 * sd1)
        val sigmaN3 = LineElement(d0, ma0 - 3.0 * sd0, d1, ma1 - 3.0 * sd1)
        center.strokeStyle = config.ma.strokeStyle
        sigmaP1.strokeStyle = config.sigma1.strokeStyle
        sigmaN1.strokeStyle = config.sigma1.strokeStyle
        sigmaP2.strokeStyle = config.sigma2.strokeStyle
        sigmaN2.strokeStyle = config.sigma2.strokeStyle
        sigmaP3.strokeStyle = config.sigma3.strokeStyle
        sigmaN3.strokeStyle = config.sigma3.strokeStyle
        center.setIndexes(i0, index)
        sigmaP1.setIndexes(i0, index)
        sigmaN1.setIndexes(i0, index)
        sigmaP2.setIndexes(i0, index)
        sigmaN2.setIndexes(i0, index)
        sigmaP3.setIndexes(i0, index)
        sigmaN3.setIndexes(i0, index)
        // Adds or replaces the segment ending at index, so repeated updates to the same bar
        // overwrite rather than stack.
        maSet?.putOrReplaceElement(index, center)
        sigmaP1Set?.putOrReplaceElement(index, sigmaP1)
        sigmaN1Set?.putOrReplaceElement(index, sigmaN1)
        sigmaP2Set?.putOrReplaceElement(index, sigmaP2)
        sigmaN2Set?.putOrReplaceElement(index, sigmaN2)
        sigmaP3Set?.putOrReplaceElement(index, sigmaP3)
        sigmaN3Set?.putOrReplaceElement(index, sigmaN3)
    }

    /**
     * After the base class clears, the tables are emptied too, so values returns an empty list and
     * valueRange returns null until new data arrives.
     */
    override fun clear() {
        super.clear()
        maTable.clear()
        stddevTable.clear()
    }

    /**
     * A single MA item carries the term and center stroke, and each sigma item carries the stroke
     * for both its upper and lower line.
     */
    class Config : TechnicalConfig() {
        var ma: TermStrokeConfigItem = TermStrokeConfigItem.line(0, 25)
        var sigma3: StrokeConfigItem = StrokeConfigItem.line(6)
        var sigma2: StrokeConfigItem = StrokeConfigItem.line(2)
        var sigma1: StrokeConfigItem = StrokeConfigItem.line(1)

        /**
         * Writes four entries, one per configurable item, keyed like the configValue keys.
         */
        override fun save(): Map<String, Any> {
            return mutableMapOf<String, Any>().also {
                it[ChartKeys.MA] = ma.persistenceData()
                it[ChartKeys.SIGMA_1] = sigma1.persistenceData()
                it[ChartKeys.SIGMA_2] = sigma2.persistenceData()
                it[ChartKeys.SIGMA_3] = sigma3.persistenceData()
            }
        }

        /**
         * ma is restored on its own, while the sigma strokes are restored only when all three maps
         * are present; otherwise they keep their current values.
         */
        override fun restore(data: Map<String, Any?>) {
            val ma = data[ChartKeys.MA] as? Map<String, Any>?
            val sigma1 = data[ChartKeys.SIGMA_1] as? Map<String, Any>?
            val sigma2 = data[ChartKeys.SIGMA_2] as? Map<String, Any>?
            val sigma3 = data[ChartKeys.SIGMA_3] as? Map<String, Any>?
            ma?.let {
                this.ma.restore(it)
            }
            if (sigma1 != null && sigma2 != null && sigma3 != null) {
                this.sigma1.restore(sigma1)
                this.sigma2.restore(sigma2)
                this.sigma3.restore(sigma3)
            }
        }
    }
}
