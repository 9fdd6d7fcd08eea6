/*
 * Marks swing highs and lows on the price chart with a coloured circle and a price label.
 * onReceiveSnapshot clears the list and calls calculatePeakBottom, which walks from core.from to
 * dataEndIndex. For each bar, calculatePeakBottom asks decide whether that bar is a peak, a bottom
 * or neither, and then one circle and one label are drawn per mark. decide reads and updates
 * state, peak and bottom, so it must run in ascending index order right after calculatePeakBottom
 * resets them. onReceiveReal reruns the whole snapshot only when a new bar starts or the latest
 * bar's range widens.
 */
package jp.co.ixriria.ispeedfx.chart.trend

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendValue
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.TermStrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.CircleElement
import jp.co.ixriria.ispeedfx.chart.canvas.CircleStyle
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.chart.canvas.TextElement
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import kotlin.math.min

class PeakBottom(core: Core, canvasView: CanvasView?) : Trend(core, canvasView) {
    /**
     * One mark; price is the bar's high for PEAK and its low for BOTTOM.
     */
    private data class PeakBottomValue(
        // 図を表示する index
        var index: Int,
        // ピークorボトムか
        var type: State,
        // 表示価格
        var price: Double,
    )

    enum class State(val rawValue: Int) {
        // データなしまたは変化なし
        NEUTRAL(0),
        // ピーク
        PEAK(1),
        // ボトム
        BOTTOM(-1);
    }

    /**
     * Last seen low and high of the latest bar, compared by onReceiveReal to decide whether
     * recalculation is needed.
     */
    private var currentL: Double = 0.0
    private var currentH: Double = 0.0
    private var peakBottoms: MutableList<PeakBottomValue> = mutableListOf()
    /**
     * H is assigned to bottom after a peak, so any later low passes the bottom gate in decide.
     */
    private val H = Double.MAX_VALUE
    /**
     * Double.MIN_VALUE is the smallest positive double, so after a bottom any positive high passes
     * the peak gate.
     */
    private val L = Double.MIN_VALUE
    /**
     * Gates for decide: a peak candidate needs high >= peak, and a bottom candidate needs low <=
     * bottom.
     */
    private var peak = 0.0
    private var bottom = 0.0

    /**
     * Type of the last mark; it selects which transition branch decide takes.
     */
    private var state: State = State.NEUTRAL
    private var circleSet: ElementSet? = null
    private var textSet: ElementSet? = null

    class Config : TechnicalConfig() {
        /**
         * term is the number of bars compared on each side of a candidate bar.
         */
        var term: TermStrokeConfigItem = TermStrokeConfigItem.line(0, 10)

        var trend: String = illegalValueString

        /**
         * Only term is persisted; trend is not written.
         */
        override fun save(): MutableMap<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map[ChartKeys.TERM] = term
            return map
        }

        @Suppress("UNCHECKED_CAST")
        override fun restore(data: Map<String, Any?>) {
            // A missing or non-map entry leaves the default term in place.
            val termData = data[ChartKeys.TERM] as? Map<String, Any?>
            if (termData != null) {
                term.restore(termData)
            }
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    override fun configValue(configKey: String): Any? {
        val config = config as? Config ?: return null
        return when (configKey) {
            ChartKeys.TERM -> config.term.term
            else -> {
                null
            }
        }
    }

    override fun setConfig(configKey: String, value: Any?) {
        val config = config as? Config ?: return
        when (configKey) {
            ChartKeys.TERM -> {
                // Values that are not Int are ignored.
                val v = value as? Int
                if (v != null) {
                    config.term.term = v
                }
            }
        }
    }

    override fun legends(): List<Legend> {
        return listOf()
    }

    override fun values(index: Int): List<LegendValue> {
        return listOf()
    }

    override fun onReceiveSnapshot() {
        config as? Config ?: return
        peakBottoms.clear()

        calculatePeakBottom()

        // The sets are created once and reused; removeAll below drops the previous marks before
        // redrawing.
        this.circleSet = this.circleSet ?: newSet()
        this.textSet = this.textSet ?: newSet()
        // Pixel width of one bar slot, used to offset each label to the right of its circle.
        val dw = (this.rightX(1) - this.leftX(1)).toInt() // データからデータの幅

        val guideX = dw / 2

        val circleStyleDown = CircleStyle(ChartCommon.LINE2_STROKE.strokeColor, 4.0f, StrokeType.NORMAL, 0, dpToPxFloat(5))
        val circleStyleUp = CircleStyle(ChartCommon.LINE6_STROKE.strokeColor, 4.0f, StrokeType.NORMAL, 0, dpToPxFloat(5))
        this.textSet?.removeAll(true)
        this.circleSet?.removeAll(true)
        for (pb in peakBottoms) {
            val x = this.centerX(pb.index)
            val y = pb.price
            // Anchored at x + dw with left/bottom alignment, so the text sits right of and above
            // the price.
            val element = TextElement(this.formatValue(y), x + dw, y, 100.0, 10.0)
            element.alignment = CanvasTextAlignment.LEFT
            element.verticalAlignment = CanvasTextAlignment.BOTTOM
            element.color = if (pb.type == State.PEAK) ChartCommon.LINE6_STROKE.strokeColor else ChartCommon.LINE2_STROKE.strokeColor
            element.setIndexes(pb.index - 1, pb.index)

            val circleElement = CircleElement(x, y)
            circleElement.circleStyle = if (pb.type == State.PEAK) circleStyleUp else circleStyleDown
            circleElement.setIndexes(pb.index - 1, pb.index)
            // Keyed by bar index, so a mark at the same index replaces the old one.
            this.circleSet?.putOrReplaceElement(pb.index, circleElement)
            this.textSet?.putOrReplaceElement(pb.index, element)
        }
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val ohlc = this.core.ohlc(index) ?: return
        if (ohlc.isInvalid()) {
            return
        }

        // 新しい足、または高値・安値の範囲が広がった時だけ再計算する
        if (newTime) {
            currentH = ohlc.h
            currentL = ohlc.l
        } else if (!(ohlc.l < this.currentL) && !(this.currentH < ohlc.h)) {
            currentH = ohlc.h
            currentL = ohlc.l
            return
        }
        this.onReceiveSnapshot()
    }

    override fun valueRange(index: Int): Range? {
        val ohlc = this.core.ohlc(index) ?: return null
        if (ohlc.isInvalid()) {
            return null
        }

        // Pads by the bar's own range on both sides: h=110 and l=100 gives 90..120.
        val l = ohlc.h - ohlc.l
        return Range(ohlc.l - l, ohlc.h + l)
    }

    private fun calculatePeakBottom(): MutableMap<Int, Double> {
        this.state = State.NEUTRAL
        this.peak = 0.0
        this.bottom = 0.0
        val cache = mutableMapOf<Int, Double>()
        val core = super.core
        val from = core.from
        val end = core.dataEndIndex
        // An empty or negative range yields no marks.
        if (from < 0 || end < from) {
            return cache
        }

        var prev = State.NEUTRAL
        for (i in from..end) {
            val pb = decide(i)
            if (pb == State.PEAK || pb == State.BOTTOM) {
                // A mark of the same type as the previous one replaces it, so marks alternate;
                // peaks at 5 and 9 with no bottom between keep only 9.
                if (prev == pb && from <= i) {
                    peakBottoms.removeAt(peakBottoms.lastIndex)
                }

                // A missing bar is skipped without updating prev.
                val ohlc = core.ohlc(i) ?: continue
                this.peakBottoms.add(PeakBottomValue(i, pb, if (pb == State.PEAK) ohlc.h else ohlc.l))
                this.state = pb
                prev = pb
            }
        }

        return cache
    }

    private fun decide(x: Int): State {
        val core = this.core
        val config = this.config as? Config ?: return State.NEUTRAL

        val end = core.dataEndIndex
        val term = config.term.term

        // 前後 term 本の比較範囲を、データの両端で切り詰める
        val l = if (x < term) term - x else 0
        val r = if (end - 1 < x + term) (x + term) - end else 0
        val left = if (l == 0) x - term else 0
        val right = min(term * 2 + left - (l + r), end)

        val ohlc = core.ohlc(x) ?: return State.NEUTRAL
        if (ohlc.isInvalid()) {
            return State.NEUTRAL
        }

        // The high must beat every earlier high strictly but only tie later ones, so among equal
        // highs the first qualifies.
        val modeUp = if (peak > ohlc.h) false else {
            var mode = true
            loop@ for (idx in left..right) {
                if (idx < x) {
                    val o = core.ohlc(idx)
                    if (o != null && o.isValid() && ohlc.h <= o.h) {
                        mode = false
                        break@loop
                    }
                } else if (x < idx) {
                    val o = core.ohlc(idx)
                    if (o != null && o.isValid() && ohlc.h < o.h) {
                        mode = false
                        break@loop
                    }
                }
            }
            mode
        }

        // This mirrors modeUp for lows: earlier lows must be strictly higher, and later lows may
        // tie.
        val modeDown = if (ohlc.l > this.bottom) false else {
            var mode = true
            loop@ for (idx in left..right) {
                if (idx < x) {
                    val o = core.ohlc(idx)
                    if (o != null && o.isValid() && o.l <= ohlc.l) {
                        mode = false
                        break@loop
                    }
                } else if (x < idx) {
                    val o = core.ohlc(idx)
                    if (o != null && o.isValid() && o.l < ohlc.l) {
                        mode = false
                        break@loop
                    }
                }
            }
            mode
        }

        if (!modeUp && !modeDown) {
            return State.NEUTRAL
        }

        // When both modes hold, NEUTRAL and BOTTOM prefer PEAK and PEAK prefers BOTTOM. A new peak
        // sets bottom to H so any bottom can follow, while another peak must reach a higher high.
        if (this.state == State.NEUTRAL) {
            if (modeUp) {
                this.peak = ohlc.h
                this.bottom = H
                return State.PEAK
            } else {
                this.peak = L
                this.bottom = ohlc.l
                return State.BOTTOM
            }
        } else if (this.state == State.PEAK) {
            if (modeDown) {
                this.peak = L
                this.bottom = ohlc.l
                return State.BOTTOM
            } else {
                this.peak = ohlc.h
                this.bottom = H
                return State.PEAK
            }
        } else {
            if (modeUp) {
                this.peak = ohlc.h
                this.bottom = H
                return State.PEAK
            } else {
                this.peak = L
                this.bottom = ohlc.l
                return State.BOTTOM
            }
        }
    }

    override fun clear() {
        super.clear()
        // Marks are dropped here too; the next snapshot rebuilds them.
        peakBottoms.clear()
    }
}
