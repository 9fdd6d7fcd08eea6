/*
 * Hosts the trading chart. A Core receives snapshot and real-time bars and calls back into this
 * view, which refits the shared time and price ranges, reapplies technical and bar settings, and
 * repaints the price canvas, the oscillator canvases and the overlay. Most screen settings arrive
 * through property setters that push the change straight into the core, the overlay or the
 * transaction lines. Position and order rows are filtered to the current pair, turned into lines,
 * sorted and captured in one overlay drawable, and dragged lines are kept as copies beside them.
 * Taps and drags are turned into TrChartViewEvent calls through onEvent.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.ui.graphics.toArgb
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartCommonParameter
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.ChartUtil
import jp.co.ixriria.ispeedfx.chart.ContentFrameLayout
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.NGHorizontalScrollView
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.bar.Bar
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementLayer
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.CurrentPriceDraw
import jp.co.ixriria.ispeedfx.chart.draw.DrawReference
import jp.co.ixriria.ispeedfx.chart.draw.DrawableView
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.chart.oscillator.Oscillator
import jp.co.ixriria.ispeedfx.chart.trend.Trend
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsData
import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.OrderLinesState
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder

private const val TAG = "ChartView"

/** The touch listeners say scrollDisabled for the scroll view's isScrollDisabled. */
var NGHorizontalScrollView.scrollDisabled: Boolean
    get() = isScrollDisabled
    set(value) { isScrollDisabled = value }

/**
 * The trading chart's drawing view. Bars and technicals are elements of a Core drawn on
 * innerCanvasView; grids, cross lines, transaction lines, the current price and the legend are
 * *DrawV4 items on an overlay. Time and price ranges are shared Range objects that the touch
 * listeners shift in place; price is top-down (priceRange.min is the top price).
 */
class ChartView : FrameLayout, Core.CoreListener {

    /**
     * Records which screen hosts the chart; it defaults to TR_CHART.
     */
    enum class NGChartViewCallerDisplay { SINGLE_CHART, AS_SPEED_CHART, TR_CHART }

    /**
     * This range holds the visible bar indexes. xCoord, innerCanvasView and every oscillator
     * canvas hold this same object, so it must be changed in place and never replaced.
     */
    val timeRange = Range(0.0, 50.0)
    /**
     * This range covers the whole data set. resetTimeRange and onReceiveReal set its max to one
     * past the last bar index.
     */
    val timeLimit = Range(0.0, 50.0)
    /**
     * The price range runs top-down: min is the top price and max is the bottom one. The initial
     * values stay until the first fit.
     */
    val priceRange = Range(1.0, 0.0)
    /**
     * Holds the gap between timeLimit.max and timeRange.max. onReceiveReal keeps this gap, so new
     * bars leave the view at the same distance from the latest bar.
     */
    var timeRightMargin = 0.0
    /**
     * A one-shot flag: the next onChangedTimeRange records timeRightMargin from the current range,
     * then clears this flag.
     */
    var notTimeRangeChange = false
    /**
     * holdY0 is the bottom price and holdY1 the top price. priceAxisAutoAdjustOFF saves them, and
     * onReceiveSnapshot restores them while auto adjust is off.
     */
    var holdY0 = 0.0
    var holdY1 = 0.0
    var callerDisplay = NGChartViewCallerDisplay.TR_CHART

    /**
     * These are the width of the right price strip and the height of the bottom time strip. The
     * plot is inset by both, and the axis touch views fill them.
     */
    private val axisWidth = 60.dpToPx()
    private val axisHeight = 20.dpToPx()
    private val plotLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val scrollView = NGHorizontalScrollView(context)
    private val contentLayout = ContentFrameLayout(context)
    val innerCanvasView = CanvasView(context)
    private val overlay = DrawableView(context)
    private val xAxisView = View(context).apply { tag = "x" }
    private val yAxisView = View(context).apply { tag = "y" }
    var miniChart: MiniChartView? = null

    /**
     * Both coordinates read the shared ranges, so moving timeRange or priceRange moves everything
     * drawn through them.
     */
    val xCoord = Coordinate.X(innerCanvasView, timeRange)
    val yCoord = Coordinate.Y(innerCanvasView, priceRange)
    /**
     * Both layers are drawn by priceGridDrawable. refreshValueGrid refills priceGridLayer with one
     * line per round price step.
     */
    val timeGridLayer = ElementLayer(xCoord, yCoord)
    val priceGridLayer = ElementLayer(xCoord, yCoord)
    /**
     * The core is built with this view, and init also makes this view its listener for data and
     * technical callbacks.
     */
    val core = Core(this)

    /**
     * Receives chart taps and order-line drags. release sets it to null, and after that events are
     * dropped.
     */
    internal var onEvent: ((TrChartViewEvent) -> Unit)? = null
    fun setOnEvent(listener: (TrChartViewEvent) -> Unit) { onEvent = listener }

    // region cross line
    var isCrossLineMode = false
    /**
     * Holds the content x and view y of the long press that opened the cross line. updateOHLCView
     * reads crossLineX to choose the bar shown in the legend.
     */
    var crossLineX = 0f
    var crossLineY = 0f
    /**
     * These are the last positions passed to updateTimeCrossLine and updateValueCrossLine.
     * onSingleTapUp hit-tests the new-order button against valueCrossLinePosition.
     */
    var timeCrossLinePosition = 0f
    var valueCrossLinePosition = 0f
    /**
     * A single flag object is passed to both cross line drawables.
     */
    val crossLineHelperDraw = AtomicBoolean(false)
    /**
     * Each reference holds one overlay drawable or null. init puts each reference in the overlay
     * once, so setting a reference swaps what is drawn in that slot.
     */
    private val timeCrossLineRef = DrawReference()
    private val valueCrossLineRef = DrawReference()
    private val horizontalLineRef = DrawReference()
    private val currentPriceRef = DrawReference()
    private val legendDraw = LegendDrawV4(this)
    // endregion

    // region transaction lines
    var isTransactionMenuMode = false
    var transactionMenuPage = 0
    var transactionLineTapList: List<BaseRow> = emptyList()
    var selectTransactionLinkDataList: List<BaseRow> = emptyList()
    /** Lines being dragged, keyed by the id of the line they move; the pending new order uses its own id. */
    val transactionCorrectionLineMap = mutableMapOf<Int, DrawReference>()
    /**
     * This id is negative so it cannot clash with line ids, which rebuildTransactionLines numbers
     * from 0, or with -1, which isTapTransactionCorrectionLine returns when no line is hit.
     */
    val pendingNewOrderLineId = -2
    /**
     * This list is rebuilt whole on every row or setting change. Only transactionLineSort hands it
     * to the overlay.
     */
    private val transactionLines = mutableListOf<TransactionLineDrawV4>()
    private val transactionLineGroup = DrawReference()
    /**
     * Keys are a kind prefix (summary, list, new, settlement) followed by the buy/sell code.
     * transactionLineConfigLoad writes the keys and lineOf reads them.
     */
    private var transactionLineColors = mutableMapOf<String, Int>()
    // endregion

    // region state applied by TrChartScreen
    var currencyPairCode = 0
    var period: Period = Period.DAY
    var bidAsk: BidAsk = BidAsk.BID
    var isChartOrderScreenMode = false
    var tempOrder: TempOrder = TempOrder()
    var isOnePlusTickView = false
    var isLegendView = true
        set(value) { field = value; legendDraw.visible = value; overlay.invalidate() }
    var isBidAskView = true
        set(value) { field = value; updateCurrentPrice() }
    var isFourPriceView = true
        set(value) { field = value; updateOHLCView() }
    /**
     * Each line-visibility or line-colour setter rebuilds every line, and the rebuild also reloads
     * transactionLineColors.
     */
    var isPositionSummaryLineView = false
        set(value) { field = value; rebuildTransactionLines() }
    var isOrderHistoryAndPositionListLineView = true
        set(value) { field = value; rebuildTransactionLines() }
    var positionSummaryLineColor = ChartSettingsData.PositionLineAverage()
        set(value) { field = value; rebuildTransactionLines() }
    var orderHistoryLineColor = ChartSettingsData.OrderPositionSingleLine()
        set(value) { field = value; rebuildTransactionLines() }
    /**
     * This property has no setter logic. Use priceAxisAutoAdjustON or priceAxisAutoAdjustOFF so
     * that the range is refitted or saved.
     */
    var isPriceAxisAutoAdjust = true
    var isTrendLineMenuActive = false
    /**
     * In tick mode the choice is stored but not passed to the core. When the core switches bars,
     * onChangeBar reapplies colours and refits.
     */
    var chartType: ChartType = ChartType.default
        set(value) { field = value; if (!isTick()) core.setBar(value.siteCatalystId) }
    /**
     * Changing any colour set repaints the bars, but applyBarColors uses only the set that matches
     * chartType.
     */
    var candleStickColor = ChartSettingsData.Candlestick()
        set(value) { field = value; applyBarColors() }
    var polyColor = ChartSettingsData.Line()
        set(value) { field = value; applyBarColors() }
    var barColor = ChartSettingsData.Bar()
        set(value) { field = value; applyBarColors() }
    var dotColor = ChartSettingsData.Dot()
        set(value) { field = value; applyBarColors() }
    var averageCandlestickColor = ChartSettingsData.AverageCandlestick()
        set(value) { field = value; applyBarColors() }

    /**
     * Each toggle adds or removes that technical at once. In tick mode a selection waits for the
     * next snapshot.
     */
    var isSelectSMA = false
        set(value) { field = value; selectTechnical(ChartKeys.SMA, value) }
    var isSelectEMA = false
        set(value) { field = value; selectTechnical(ChartKeys.EMA, value) }
    var isSelectPeakBottom = false
        set(value) { field = value; selectTechnical(ChartKeys.PEAK_BOTTOM, value) }
    var isSelectBollingerBands = false
        set(value) { field = value; selectTechnical(ChartKeys.BOLLINGER, value) }
    var isSelectIchimoku = false
        set(value) { field = value; selectTechnical(ChartKeys.ICHIMOKU, value) }
    var isSelectParabolic = false
        set(value) { field = value; selectTechnical(ChartKeys.PARABOLIC, value) }
    var isSelectMacd = false
        set(value) { field = value; selectTechnical(ChartKeys.MACD, value) }
    var isSelectRsi = false
        set(value) { field = value; selectTechnical(ChartKeys.RSI, value) }
    var isSelectStochastics = false
        set(value) { field = value; selectTechnical(ChartKeys.STOCHASTICS, value) }
    var isSelectSlowStochastics = false
        set(value) { field = value; selectTechnical(ChartKeys.SLOW_STOCHASTICS, value) }
    var isSelectDmi = false
        set(value) { field = value; selectTechnical(ChartKeys.DMI, value) }
    var isSelectRci = false
        set(value) { field = value; selectTechnical(ChartKeys.RCI, value) }

    /**
     * Each config setter stores its map in technicalSettings and applies it to the live instances.
     * Settings made before a technical is selected therefore still apply when it is added.
     */
    var smaConfig = ChartSettingsData.Sma()
        set(value) { field = value; configure(ChartKeys.SMA, smaConfigs(value)) }
    /**
     * EMA uses the same five-period key layout as SMA.
     */
    var emaConfig = ChartSettingsData.Ema()
        set(value) { field = value; configure(ChartKeys.EMA, smaConfigs(value)) }
    var peakBottomConfig = ChartSettingsData.PeakBottom()
        set(value) { field = value; configure(ChartKeys.PEAK_BOTTOM, mapOf(ChartKeys.TERM to value.period)) }
    var bollingerBandsConfig = ChartSettingsData.BollingerBands()
        set(value) {
            field = value
            // Bollinger bands take one period for the middle average, plus a stroke for the
            // average and one for each sigma band.
            configure(ChartKeys.BOLLINGER, mapOf(ChartKeys.MA to value.period,
                ChartKeys.stroke(ChartKeys.MA) to stroke(value.maColorType),
                ChartKeys.stroke(ChartKeys.SIGMA_1) to stroke(value.sigma1ColorType),
                ChartKeys.stroke(ChartKeys.SIGMA_2) to stroke(value.sigma2ColorType),
                ChartKeys.stroke(ChartKeys.SIGMA_3) to stroke(value.sigma3ColorType)))
        }
    var ichimokuConfig = ChartSettingsData.IchimokuCloud()
        set(value) {
            field = value
            configure(ChartKeys.ICHIMOKU, mapOf(ChartKeys.CONVERSION to value.conversionLine.period,
                ChartKeys.CRITERIA to value.baseLine.period, ChartKeys.SPAN to value.span.period,
                ChartKeys.stroke(ChartKeys.CONVERSION) to stroke(value.conversionLine.colorType),
                ChartKeys.stroke(ChartKeys.CRITERIA) to stroke(value.baseLine.colorType),
                ChartKeys.stroke(ChartKeys.SPAN) to stroke(value.span.colorType)))
        }
    var parabolicConfig = ChartSettingsData.Parabolic()
        set(value) {
            field = value
            configure(ChartKeys.PARABOLIC, mapOf(ChartKeys.PARABOLIC_STEP to value.accelerationFactor,
                ChartKeys.PARABOLIC_MAX to value.maxValue, ChartKeys.PARABOLIC_INIT to value.initialValue))
        }
    var macdConfig = ChartSettingsData.Macd()
        set(value) {
            field = value
            configure(ChartKeys.MACD, mapOf(ChartKeys.TERM_SHORT to value.short,
                ChartKeys.TERM_LONG to value.long, ChartKeys.SIGNAL to value.signal))
        }
    var rsiConfig = ChartSettingsData.Rsi()
        set(value) { field = value; configure(ChartKeys.RSI, mapOf(ChartKeys.TERM1 to value.period)) }
    var stochasticsConfig = ChartSettingsData.Stochastics()
        set(value) {
            field = value
            configure(ChartKeys.STOCHASTICS, mapOf(ChartKeys.PERCENT_K to value.percentK, ChartKeys.PERCENT_D to value.percentD))
        }
    var slowStochasticsConfig = ChartSettingsData.SlowStochastics()
        set(value) {
            field = value
            configure(ChartKeys.SLOW_STOCHASTICS, mapOf(ChartKeys.PERCENT_K to value.percentK,
                ChartKeys.PERCENT_D to value.percentD, ChartKeys.SLOW_PERCENT_D to value.slowPercentD))
        }
    var dmiConfig = ChartSettingsData.Dmi()
        set(value) { field = value; configure(ChartKeys.DMI, mapOf(ChartKeys.DMI_DI to value.di, ChartKeys.DMI_ADX to value.adx)) }
    var rciConfig = ChartSettingsData.Rci()
        set(value) {
            field = value
            configure(ChartKeys.RCI, mapOf(ChartKeys.TERM_SHORT to value.short,
                ChartKeys.TERM_MIDDLE to value.middle, ChartKeys.TERM_LONG to value.long))
        }
    // endregion

    /** Configs of each technical, re-applied whenever an instance of it is added. */
    private val technicalSettings = mutableMapOf<String, Map<String, Any?>>()
    /** One canvas per oscillator, stacked under the price chart. */
    private val oscillatorViews = mutableMapOf<Int, CanvasView>()

    /** Price grid lines and labels, and the time labels along the bottom. */
    private val priceGridDrawable = object : jp.co.ixriria.ispeedfx.chart.draw.Drawable {
        // The paint object is reused for every label.
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) {
            timeGridLayer.onDraw(canvas)
            priceGridLayer.onDraw(canvas)
            // There is nothing to label without bars, or when the price range has zero height.
            if (core.ohlcCount <= 0 || !priceRange.let { it.min != it.max }) return
            paint.color = ChartCommon.LINE_COLOR
            paint.textSize = 10.dpToPx().toFloat()
            // Steps start at step.base and climb to the top price (priceRange.min). Only steps at
            // or above the bottom price (priceRange.max) get a label, drawn 4px into the right
            // axis strip.
            val step = ChartUtil.computeGoodPriceStep(priceRange.max, priceRange.min, 0.0)
            var price = step.base
            // The step.step > 0 check keeps a zero step from looping forever.
            while (step.step > 0 && price <= priceRange.min) {
                if (price >= priceRange.max) {
                    canvas.drawText(core.formatPrice(price), width - axisWidth + 4f, yCoord.logicalToView(price) + 4f, paint)
                }
                price += step.step
            }
            // About four labels fit across the view. Example: a range of 10..60 gives labelStep 12
            // and a first index of (10/12 + 1) * 12 = 12, so labels fall at 12, 24, 36 and 48,
            // centred on each bar at index + 0.5.
            val labelStep = maxOf(1, ((timeRange.max - timeRange.min) / 4).toInt())
            var index = (timeRange.min.toInt() / labelStep + 1) * labelStep
            while (index < timeRange.max) {
                // An index past the data has no bar, so it gets no label.
                core.ohlc(index)?.let {
                    canvas.drawText(core.formatTime(it.time, true), xCoord.logicalToView(index + 0.5), height - 4f, paint)
                }
                index += labelStep
            }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // This makes the view the receiver of the core's snapshot, real-time and technical
        // callbacks.
        core.listener = this
        innerCanvasView.timeRange = timeRange
        innerCanvasView.timeLimit = timeRange
        innerCanvasView.xCoord = xCoord
        innerCanvasView.yCoord = yCoord
        // Nesting order: the canvas sits in a content frame, the frame in the horizontal scroll
        // view, and the scroll view in the vertical plot layout, which later receives the
        // oscillator canvases.
        contentLayout.addView(innerCanvasView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        scrollView.addView(contentLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        scrollView.isHorizontalScrollBarEnabled = false
        // The price chart gets weight 3, against weight 1 for each oscillator canvas that
        // selectTechnical adds below it.
        plotLayout.addView(scrollView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f))
        // These insets leave the right and bottom strips free for the axis labels and the axis
        // touch views.
        addView(plotLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            rightMargin = axisWidth
            bottomMargin = axisHeight
        })
        // The overlay gets its slots only here. Later changes go through the references or
        // transactionLineGroup.
        overlay.put(priceGridDrawable)
        overlay.put(transactionLineGroup)
        overlay.put(currentPriceRef)
        overlay.put(horizontalLineRef)
        overlay.put(timeCrossLineRef)
        overlay.put(valueCrossLineRef)
        overlay.put(legendDraw)
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(xAxisView, LayoutParams(LayoutParams.MATCH_PARENT, axisHeight, android.view.Gravity.BOTTOM))
        addView(yAxisView, LayoutParams(axisWidth, LayoutParams.MATCH_PARENT, android.view.Gravity.END))
        // The mini chart is added in the top-right corner and starts hidden.
        miniChart = MiniChartView(context).apply { id = R.id.mini_chart; visibility = GONE }
        addView(miniChart, LayoutParams(120.dpToPx(), 60.dpToPx(), android.view.Gravity.TOP or android.view.Gravity.END))
        setBackgroundColor(Color.parseColor("#19191C"))

        // The Ref holders are the touch listener's mutable state between events. The IntRef starts
        // at -1.
        val gesture = GestureDetector(context, ChartGestureListener())
        scrollView.setOnTouchListener(ChartViewTouchListener(gesture, this,
            kotlin.jvm.internal.Ref.FloatRef(), kotlin.jvm.internal.Ref.FloatRef(),
            kotlin.jvm.internal.Ref.DoubleRef(), kotlin.jvm.internal.Ref.DoubleRef(),
            kotlin.jvm.internal.Ref.BooleanRef(), kotlin.jvm.internal.Ref.DoubleRef(),
            kotlin.jvm.internal.Ref.IntRef().apply { element = -1 }, kotlin.jvm.internal.Ref.BooleanRef()))
        // The axis gesture listener and the axis touch listener share this holder, so both see the
        // same double-tap state. One axis touch listener serves both axis strips.
        val isDoubleTapping = kotlin.jvm.internal.Ref.BooleanRef()
        val axisGesture = GestureDetector(context, ChartViewAxisGestureListener(isDoubleTapping))
        val axisListener = ChartViewAxisTouchListener(axisGesture, this, isDoubleTapping,
            kotlin.jvm.internal.Ref.FloatRef(), kotlin.jvm.internal.Ref.FloatRef())
        xAxisView.setOnTouchListener(axisListener)
        yAxisView.setOnTouchListener(axisListener)
    }

    fun isTick(): Boolean = core.isTick

    /** Content x = view x - scrollPosition. */
    val scrollPosition: Float
        get() = -scrollView.scrollX.toFloat()

    // region data
    fun setSnapshot(commonParam: ChartCommonParameter, ohlcs: List<OHLC>) {
        // The core answers through onReceiveSnapshot, which resets the time range and reapplies
        // every setting.
        core.setSnapshot(commonParam, ohlcs)
    }

    fun setReal(ohlcs: List<OHLC>) {
        // The core answers through onReceiveReal.
        core.setReal(ohlcs)
    }

    /** Drops the bars of the old pair or period; the technicals stay selected. */
    fun clearData() {
        // Lines and drag copies are dropped, but the stored rows remain, so the next rebuild draws
        // them again.
        core.clear()
        removeCrossLine()
        transactionLines.clear()
        transactionCorrectionLineMap.clear()
        currentPriceRef.set(null)
        invalidateAllViews()
    }

    fun release() {
        // The view detaches from the core and from the screen before clearing.
        core.listener = null
        onEvent = null
        clearData()
    }

    /** Shows the open/high/low/close of the bar under the cross line, else of the latest bar. */
    fun updateOHLCView() {
        // In cross line mode the index is the bar under the line, otherwise the latest bar. If
        // core.ohlc has no bar at that index, only the technical legends are shown.
        val index = if (isCrossLineMode) xCoord.viewToLogical(crossLineX).toInt() else core.dataEndIndex
        legendDraw.values.clear()
        legendDraw.legends.clear()
        val ohlc = core.ohlc(index)
        if (isFourPriceView && ohlc != null) {
            // The four price legends use the letter as both their id and their label.
            listOf("O" to ohlc.o, "H" to ohlc.h, "L" to ohlc.l, "C" to ohlc.c).forEach { (key, v) ->
                legendDraw.legends.add(jp.co.ixriria.ispeedfx.chart.Legend(key, key, ""))
                legendDraw.values[key] = core.formatPrice(v)
            }
        }
        // Technical values are read at the same index and stored under each legend's id.
        for (technical in core.allTechnicals) {
            technical.legends().forEach { legendDraw.legends.add(it) }
            technical.values(index).forEach { legendDraw.values[it.legendID] = it.value }
        }
        overlay.invalidate()
    }
    // endregion

    // region ranges
    /** Highest and lowest price of the bars in view. */
    val rateHighAndLow: Pair<Double, Double>
        get() {
            // The search starts inverted so that the first bar sets both high and low.
            var high = -Double.MAX_VALUE
            var low = Double.MAX_VALUE
            // There is nothing to measure when the core holds neither ticks nor bars.
            val bar: Bar? = if (core.isTick || core.bars.isNotEmpty()) core.activeBar else null
            // Only indexes that are both visible and hold data are scanned: from max(0, min) to
            // the smaller of dataEndIndex and max.
            for (index in maxOf(0, timeRange.min.toInt())..minOf(core.dataEndIndex, timeRange.max.toInt())) {
                val range = bar?.valueRange(index) ?: continue
                high = maxOf(high, range.max)
                low = minOf(low, range.min)
            }
            // If nothing was measured, low stays above high. The current range is then returned as
            // (top, bottom), which callers read as (high, low).
            return if (low > high) Pair(priceRange.min, priceRange.max) else Pair(high, low)
        }

    /** The larger distance of high or low from the centre. */
    fun getMaxDistance(high: Double, low: Double, center: Double): Double =
        maxOf(high - center, center - low)

    /** Re-fits the price axis (while auto adjust is on) and redraws after the time range moved. */
    fun onChangedTimeRange() {
        // This consumes the one-shot flag and records the current right gap.
        if (notTimeRangeChange) {
            notTimeRangeChange = false
            timeRightMargin = timeLimit.max - timeRange.max
        }
        val (high, low) = rateHighAndLow
        // Example: with high 150.5, low 150.0 and 3 decimal digits, the margin is max(0.025,
        // 0.001) = 0.025. The range then becomes 150.525 at the top and 149.975 at the bottom.
        if (isPriceAxisAutoAdjust && high > low) {
            val margin = maxOf((high - low) * 0.05, 1.0 / Math.pow(10.0, core.decimalDigits.toDouble()))
            priceRange.min = high + margin
            priceRange.max = low - margin
        }
        // Technicals receive the visible index span, and to is never below from.
        val from = maxOf(0, timeRange.min.toInt())
        val to = maxOf(from, timeRange.max.toInt())
        core.allTechnicals.forEach { it.onUpdateRange(from, to, low, high, from, to) }
        // Each oscillator canvas is fitted to its own values over the same span.
        oscillatorViews.forEach { (id, view) -> fitOscillator(id, view, from, to) }
        refreshValueGrid()
        // The transaction lines are laid out again so they follow the new ranges.
        setTransactionLineOutSideIcon()
        invalidateAllViews()
    }

    private fun fitOscillator(id: Int, view: CanvasView, from: Int, to: Int) {
        // If the oscillator is not in the core, its canvas is left as it is.
        val oscillator = core.oscillators.firstOrNull { it.technicalInstanceID == id } ?: return
        // The range starts inverted so that the first value sets both ends.
        val range = Range(Double.MAX_VALUE, -Double.MAX_VALUE)
        for (index in from..minOf(to, core.dataEndIndex)) {
            oscillator.valueRange(index)?.let { range.min = minOf(range.min, it.min); range.max = maxOf(range.max, it.max) }
        }
        // The new Y coordinate is top-down (max first), like the price axis.
        if (range.hasRange()) view.yCoord = Coordinate.Y(view, Range(range.max, range.min))
    }

    /** Horizontal grid lines at a round price step over the visible price range. */
    fun refreshValueGrid() {
        priceGridLayer.clear()
        // The grid waits until the top price is above the bottom one.
        if (!(priceRange.min > priceRange.max)) return
        val step = ChartUtil.computeGoodPriceStep(priceRange.max, priceRange.min, 0.0)
        if (step.step <= 0) return
        var price = step.base
        while (price <= priceRange.min) {
            if (price >= priceRange.max) {
                // Each grid line spans the visible time range at one round price.
                priceGridLayer.add(LineElement(timeRange.min, price, timeRange.max, price).apply {
                    strokeStyle = StrokeStyle(Color.parseColor("#33FFFFFF"))
                })
            }
            price += step.step
        }
    }

    fun priceAxisAutoAdjustON() {
        // Turning auto adjust on refits the price axis at once.
        isPriceAxisAutoAdjust = true
        onChangedTimeRange()
    }

    /** Keeps the price axis where it is now. */
    fun priceAxisAutoAdjustOFF() {
        isPriceAxisAutoAdjust = false
        // The bottom and top prices are saved, and onReceiveSnapshot restores them.
        holdY0 = priceRange.max
        holdY1 = priceRange.min
    }

    fun invalidateAllViews() {
        innerCanvasView.invalidate()
        oscillatorViews.values.forEach { it.invalidate() }
        overlay.invalidate()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The refit is posted so that it runs after layout, when the canvases have their new size.
        post { onChangedTimeRange() }
    }

    /** Shows the last 50 bars (plus the right margin) when a new series arrives. */
    private fun resetTimeRange() {
        // Example: with core.to 199, the end is 200. With core.rightMargin 0 the view shows
        // 150..200, and with fewer than 50 bars min stays at 0.
        val end = core.to + 1.0
        timeLimit.min = 0.0
        timeLimit.max = end
        timeRange.max = end
        timeRange.min = maxOf(0.0, end - 50.0 - core.rightMargin)
        timeRightMargin = 0.0
    }
    // endregion

    // region technicals
    private fun selectTechnical(name: String, selected: Boolean) {
        // Finds every live instance of this technical, whether trend or oscillator. Deselecting
        // removes all of them, together with their oscillator canvases.
        val live = (core.trends + core.oscillators).filter { it.technicalName == name }
        if (!selected) {
            live.forEach {
                oscillatorViews.remove(it.technicalInstanceID)?.let { view -> plotLayout.removeView(view) }
                core.removeTechnical(it.technicalInstanceID)
            }
        } else if (live.isEmpty() && !isTick()) {
            // These six technicals get their own canvas below the price chart, while the rest draw
            // on innerCanvasView.
            val isOscillator = name in listOf(ChartKeys.MACD, ChartKeys.RSI, ChartKeys.STOCHASTICS,
                ChartKeys.SLOW_STOCHASTICS, ChartKeys.DMI, ChartKeys.RCI)
            val canvas = if (isOscillator) CanvasView(context) else innerCanvasView
            val id = core.addTechnical(name, canvas)
            if (isOscillator) {
                canvas.timeRange = timeRange
                canvas.timeLimit = timeRange
                canvas.xCoord = Coordinate.X(canvas, timeRange)
                // The canvas starts at 0..100 with 100 at the top, until fitOscillator fits it to
                // the values in view.
                canvas.yCoord = Coordinate.Y(canvas, Range(100.0, 0.0))
                oscillatorViews[id] = canvas
                plotLayout.addView(canvas, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
            // Reapplies any config that was set before this technical was added.
            technicalSettings[name]?.let { configure(name, it) }
        }
    }

    private fun configure(name: String, values: Map<String, Any?>) {
        // The config is stored first, so that instances added later get it too.
        technicalSettings[name] = values
        // Every live instance of the technical gets each key, then onReceiveSnapshot, as after a
        // new series.
        core.allTechnicals.filter { it.technicalName == name }.forEach { technical ->
            values.forEach { (key, value) -> technical.setConfig(key, value) }
            technical.onReceiveSnapshot()
        }
        invalidateAllViews()
    }

    /**
     * An unchecked line keeps its configuration but is drawn in Color.TRANSPARENT.
     */
    private fun stroke(colorType: ChartColorType, visible: Boolean = true) =
        StrokeStyle(if (visible) colorType.color.toArgb() else Color.TRANSPARENT)

    private fun smaConfigs(periods: List<jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData>): Map<String, Any?> {
        val keys = listOf(ChartKeys.TERM_SHORT, ChartKeys.TERM_MIDDLE, ChartKeys.TERM_LONG,
            ChartKeys.TERM_EXTRA_LONG, ChartKeys.TERM_EXTRA_EXTRA_LONG)
        // zip pairs the keys with the lines in order and stops at the shorter list. Each line adds
        // a period entry and a stroke entry, so five lines give ten entries.
        return keys.zip(periods).flatMap { (key, line) ->
            listOf(key to line.period, ChartKeys.stroke(key) to stroke(line.colorType, line.checked))
        }.toMap()
    }

    private fun smaConfigs(sma: ChartSettingsData.Sma) = smaConfigs(listOf(sma.period1, sma.period2, sma.period3, sma.period4, sma.period5))
    private fun smaConfigs(ema: ChartSettingsData.Ema) = smaConfigs(listOf(ema.period1, ema.period2, ema.period3, ema.period4, ema.period5))

    /** Colours of the active bar type. */
    private fun applyBarColors() {
        // Picks the rising and falling colours from the set that matches the current chart type.
        val (bullish, bearish) = when (chartType) {
            ChartType.CANDLESTICK -> candleStickColor.bullishCandlestickColorType to candleStickColor.bearishCandlestickColorType
            ChartType.BAR -> barColor.bullishCandlestickColorType to barColor.bearishCandlestickColorType
            ChartType.AVERAGE_CANDLESTICK -> averageCandlestickColor.bullishCandlestickColorType to averageCandlestickColor.bearishCandlestickColorType
            // Line and dot charts have one colour, which is used for both rising and falling bars.
            ChartType.LINE -> polyColor.closePriceColorType to polyColor.closePriceColorType
            ChartType.DOT -> dotColor.closePriceColorType to dotColor.closePriceColorType
        }
        core.bars.forEach {
            it.setBarConfig(ChartBarUpdate.BarElementType.POSITIVE, stroke(bullish))
            it.setBarConfig(ChartBarUpdate.BarElementType.NEGATIVE, stroke(bearish))
            // SINGLE elements use the rising colour.
            it.setBarConfig(ChartBarUpdate.BarElementType.SINGLE, stroke(bullish))
            // Each bar is rebuilt with the new strokes.
            it.onReceiveSnapshot()
        }
        invalidateAllViews()
    }
    // endregion

    // region cross line
    /** Snaps the vertical cross line to the bar under x. */
    fun updateTimeCrossLine(x: Float) {
        timeCrossLinePosition = x
        // viewToLogical gives a fractional index. Truncating it picks the bar, and adding 0.5
        // draws the line at the bar's centre.
        val index = xCoord.viewToLogical(x).toInt()
        timeCrossLineRef.set(TimeCrossLineDrawV4(xCoord, yCoord, index + 0.5, { value ->
            core.ohlc(value.toInt())?.let { core.formatTime(it.time, false) }
        }, crossLineHelperDraw))
        // The legend follows the bar under the line.
        updateOHLCView()
    }

    fun updateValueCrossLine(y: Float, isMoving: Boolean) {
        valueCrossLinePosition = y
        // The line's price is the one under y, and its label uses core.formatPrice.
        valueCrossLineRef.set(ValueCrossLineDrawV4(xCoord, yCoord, yCoord.viewToLogical(y), core::formatPrice, crossLineHelperDraw, isMoving))
        overlay.invalidate()
    }

    fun removeCrossLine() {
        isCrossLineMode = false
        crossLineX = 0f
        crossLineY = 0f
        timeCrossLineRef.set(null)
        valueCrossLineRef.set(null)
        // With cross line mode off, the legend goes back to the latest bar.
        updateOHLCView()
    }

    /** Marks the new-order rate of tempOrder as a horizontal line. */
    fun drawHorizontalLine() {
        // With no rate, the reference is set to null and the line disappears.
        val rate = tempOrder.getNewOrPositionRate()
        horizontalLineRef.set(rate?.let { CurrentPriceDrawV4(xCoord, yCoord, bidAsk == BidAsk.BID).apply { value = Pair(it, core.formatPrice(it)) } })
        overlay.invalidate()
    }

    private fun updateCurrentPrice() {
        // The marker shows the close of the latest bar. If there is no bar, or the bid/ask view is
        // off, the marker is cleared.
        val ohlc = core.ohlc(core.dataEndIndex)
        currentPriceRef.set(if (isBidAskView && ohlc != null) {
            CurrentPriceDrawV4(xCoord, yCoord, bidAsk == BidAsk.BID).apply { value = Pair(ohlc.c, core.formatPrice(ohlc.c)) }
        } else null)
        overlay.invalidate()
    }
    // endregion

    // region transaction lines
    private var positionSummaryRows: List<APIGetPositionSummary.Row> = emptyList()
    private var positionListRows: List<BaseRow> = emptyList()
    private var orderHistoryRows: List<APIGetOrderHistory.Row> = emptyList()

    fun setupPositionSummaryLine(rows: List<APIGetPositionSummary.Row>) {
        // Rows for every pair are kept here, and rebuildTransactionLines filters them to
        // currencyPairCode.
        positionSummaryRows = rows
        rebuildTransactionLines()
    }

    fun setupPositionListLine(rows: List<BaseRow>) {
        positionListRows = rows
        rebuildTransactionLines()
    }

    fun setupOrderHistoryLine(rows: List<APIGetOrderHistory.Row>) {
        orderHistoryRows = rows
        rebuildTransactionLines()
    }

    /** Line colours: position lines by buy/sell, order lines by new/settlement and buy/sell. */
    fun transactionLineConfigLoad() {
        // The map is replaced whole from the current colour settings.
        transactionLineColors = mutableMapOf(
            "summary${BuySellCode.BUY}" to positionSummaryLineColor.buyColorType.color.toArgb(),
            "summary${BuySellCode.SELL}" to positionSummaryLineColor.sellColorType.color.toArgb(),
            "list${BuySellCode.BUY}" to orderHistoryLineColor.positionBuyColorType.color.toArgb(),
            "list${BuySellCode.SELL}" to orderHistoryLineColor.positionSellColorType.color.toArgb(),
            "new${BuySellCode.BUY}" to orderHistoryLineColor.newBuyColorType.color.toArgb(),
            "new${BuySellCode.SELL}" to orderHistoryLineColor.newSellColorType.color.toArgb(),
            "settlement${BuySellCode.BUY}" to orderHistoryLineColor.settlementBuyColorType.color.toArgb(),
            "settlement${BuySellCode.SELL}" to orderHistoryLineColor.settlementSellColorType.color.toArgb(),
        )
    }

    private fun rebuildTransactionLines() {
        // Colours are reloaded first, so the lines built below pick up any colour change.
        transactionLineConfigLoad()
        transactionLines.clear()
        val rows = mutableListOf<BaseRow>()
        // Row order fixes the ids: summary rows come first from 0, then position rows, then order
        // rows. Any change in an earlier list shifts the ids of the later ones.
        if (isPositionSummaryLineView) rows += positionSummaryRows.filter { it.currencyPairCode == currencyPairCode }
        if (isOrderHistoryAndPositionListLineView) {
            // Only position list rows of the expected type are kept.
            rows += positionListRows.filter { it is APIGetPositionList.Row && it.currencyPairCode == currencyPairCode }
            rows += orderHistoryRows.filter { it.currencyPairCode == currencyPairCode }
        }
        rows.forEachIndexed { id, row -> transactionLines += lineOf(row, id) }
        // Sorting also hands the rebuilt lines to the overlay.
        transactionLineSort()
    }

    private fun lineOf(row: BaseRow, id: Int, value: Double? = null, moving: Boolean = false, basisRate: Double = Double.NaN): TransactionLineDrawV4 {
        // The selection is matched by lineKey, so it still holds on the new row objects after a
        // refresh.
        val selected = selectTransactionLinkDataList.any { it.lineKey() == row.lineKey() }
        // When value is given it replaces the row's rate; drag copies pass the dragged rate this
        // way.
        val line = when (row) {
            is APIGetPositionSummary.Row -> TransactionLineDrawV4(xCoord, yCoord, value ?: row.averageOpenRate, core::formatPrice,
                TransactionType.SUMMARY, id, id, row = row, selected = selected, pl = row.floatingPL, amount = row.positionAmount)
                .apply { frameColor = transactionLineColors["summary${row.buySellType}"] ?: 0 }
            is APIGetPositionList.Row -> TransactionLineDrawV4(xCoord, yCoord, value ?: row.openRate, core::formatPrice,
                TransactionType.LIST, id, id, row = row, selected = selected, pl = row.floatingPL, amount = row.positionAmount)
                .apply { frameColor = transactionLineColors["list${row.buySellType}"] ?: 0 }
            else -> (row as APIGetOrderHistory.Row).let {
                TransactionLineDrawV4(xCoord, yCoord, value ?: it.orderRate, core::formatPrice, TransactionType.ORDER, id,
                    it.orderNumber, row = row, moving = moving, selected = selected, amount = it.amountOfOrder,
                    basisRate = basisRate, execution = it.execCondition, isChartOrderScreen = isChartOrderScreenMode,
                    trailRange = it.trailRange)
                    .apply {
                        // An OPEN trade type takes the new-order colours, and any other type takes
                        // the settlement colours.
                        val kind = if (it.tradeType == jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode.OPEN) "new" else "settlement"
                        // A missing colour key falls back to 0.
                        frameColor = transactionLineColors["$kind${it.buySell}"] ?: 0
                    }
            }
        }
        // The line is filled in its frame colour, with white text.
        line.backgroundColor = line.frameColor
        line.textColor = Color.WHITE
        return line
    }

    /** The same position or order in the rows of the next poll (the selection outlives the refresh). */
    private fun BaseRow.lineKey(): Any = when (this) {
        is APIGetPositionSummary.Row -> "$currencyPairCode/$buySellType"
        is APIGetPositionList.Row -> execNumber
        is APIGetOrderHistory.Row -> orderNumber
        else -> this
    }

    /** Summary lines under position lines under orders; within a kind, the higher price first. */
    fun transactionLineSort() {
        // Lines are ordered by ascending transactionType.value, then by higher price first. For
        // example, two order lines at 150.2 and 149.8 stay in that order.
        transactionLines.sortWith(compareBy<TransactionLineDrawV4> { it.transactionType.value }.thenByDescending { it.value })
        // Drag copies come after the sorted lines. The drawable captures this list, so later edits
        // to transactionLines show only after another sort.
        val lines = transactionLines.toList() + transactionCorrectionLineMap.values.mapNotNull { it.ref }
        transactionLineGroup.set(object : jp.co.ixriria.ispeedfx.chart.draw.Drawable {
            override fun draw(canvas: Canvas) { lines.forEach { it.draw(canvas) } }
        })
        overlay.invalidate()
    }

    /** The order line (of the tapped ones) within half a line height of y, or -1. */
    fun isTapTransactionCorrectionLine(x: Float, y: Float, basisRate: Double): Int {
        // The 10dp tolerance applies to the line's y on screen.
        val tolerance = 10.dpToPx()
        // Only ORDER lines among the rows of the last tap can be grabbed. A miss returns the
        // pending new order when one exists, otherwise -1.
        return transactionLines.firstOrNull {
            it.transactionType == TransactionType.ORDER && it.row in transactionLineTapList &&
                Math.abs(yCoord.logicalToView(it.value) - y) <= tolerance
        }?.transactionId ?: if (transactionCorrectionLineMap.containsKey(pendingNewOrderLineId)) pendingNewOrderLineId else -1
    }

    /** Moves the dragged copy of line id to the price at y. */
    fun updateTransactionCorrectionLine(id: Int, x: Float, y: Float, moving: Boolean, redraw: Boolean, selected: Boolean, basisRate: Double) {
        // Looks up the line first among the built lines, then among the drag copies, which is
        // where the pending new order lives. An unknown id does nothing.
        val original = transactionLines.firstOrNull { it.transactionId == id }
            ?: transactionCorrectionLineMap[id]?.ref as? TransactionLineDrawV4 ?: return
        // The price under y, passed through core.fixPrice, becomes the copy's rate and the
        // reported new-order rate.
        val rate = core.fixPrice(yCoord.viewToLogical(y))
        // The original line is flagged beforeLine, and the copy is built from its row.
        original.beforeLine = true
        // Each id has one copy, created on the first drag and replaced on every move.
        transactionCorrectionLineMap.getOrPut(id) { DrawReference() }.set(lineOf(original.row, id, rate, moving, basisRate))
        // Without redraw, the copy is stored but not shown until the next sort.
        if (redraw) transactionLineSort()
        if (id == pendingNewOrderLineId) onEvent?.invoke(TrChartViewEvent.UpdateNewOrderRate(rate))
    }

    /** Expected profit/loss of settlement lines moved away from their basis rate. */
    fun checkOrderLineEpl() {
        // Only settlement order copies that have a basis rate get a value. Example: a sell
        // settlement moved 0.25 above its basis on 10000 units gives roughly 2500 before toInt and
        // comma formatting.
        transactionCorrectionLineMap.values.mapNotNull { it.ref as? TransactionLineDrawV4 }.forEach { line ->
            val row = line.row as? APIGetOrderHistory.Row ?: return@forEach
            if (row.tradeType == jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode.OPEN || line.basisRate.isNaN()) return@forEach
            // A settlement sells a buy position: profit when the line is above the basis rate.
            val sign = if (row.buySell == BuySellCode.SELL) 1 else -1
            line.epl = getComma(((line.value - line.basisRate) * sign * line.amount).toInt())
        }
    }

    /** Order lines on the wrong side of the current rate for their condition can't be placed. */
    fun checkOrderLineDeadPositionOrderHistoryLine() {
        // Only ORDER lines are checked.
        transactionLines.filter { it.transactionType == TransactionType.ORDER }.forEach { markDeadPosition(it) }
    }

    fun checkOrderLineDeadPositionTransactionCorrectionLine() {
        transactionCorrectionLineMap.values.mapNotNull { it.ref as? TransactionLineDrawV4 }.forEach { markDeadPosition(it) }
        overlay.invalidate()
    }

    private fun markDeadPosition(line: TransactionLineDrawV4) {
        val row = line.row as? APIGetOrderHistory.Row ?: return
        // Without a bar there is no current rate, and the line's label is left unchanged.
        val current = core.ohlc(core.dataEndIndex)?.c ?: return
        // Example: with the close at 150.00, a buy LIMIT line at 150.20 has above and buy both
        // true and gets the limit label. A buy STOP at the same price gets an empty label.
        val above = line.value > current
        val buy = row.buySell == BuySellCode.BUY
        // Other execution conditions always get an empty label.
        line.impossible = when (line.execution) {
            ExecutionConditionCode.LIMIT -> if (buy == above) "指値不可" else ""
            ExecutionConditionCode.STOP -> if (buy != above) "逆指値不可" else ""
            else -> ""
        }
    }

    /** Re-lays the lines after the axes moved, so their icons follow the visible range. */
    fun setTransactionLineOutSideIcon() {
        // Sorting rebuilds the overlay drawable from each line's current values.
        transactionLineSort()
    }

    fun transactionMenuCloseFunc() {
        // Resets every piece of menu state together.
        isTransactionMenuMode = false
        transactionMenuPage = 0
        transactionLineTapList = emptyList()
        selectTransactionLinkDataList = emptyList()
        // Drag copies are dropped, including the pending new order.
        transactionCorrectionLineMap.clear()
        rebuildTransactionLines()
    }

    /** Lines within a finger of y, the top one selected. */
    private fun tapTransactionLine(y: Float): Boolean {
        val tolerance = 10.dpToPx()
        // A line counts as tapped when its y on screen is within 10dp of the tap.
        val tapped = transactionLines.filter { Math.abs(yCoord.logicalToView(it.value) - y) <= tolerance }
        if (tapped.isEmpty()) return false
        transactionLineTapList = tapped.map { it.row }
        transactionMenuPage = 0
        // The first tapped line in sort order is selected, and all tapped rows are kept for the
        // menu.
        selectTransactionLinkDataList = listOf(tapped.first().row)
        isTransactionMenuMode = true
        // The lines are rebuilt so that the selection reaches them through lineOf.
        rebuildTransactionLines()
        return true
    }

    /** A tap on the selected line: its settle button opens the settlement sheet, a placed new order's cancel button the cancel
     *  confirmation, the rest of the line its detail sheet. */
    private fun tapSelectedTransactionLine(x: Float, y: Float): Boolean {
        // Only the line flagged selected by lineOf can be acted on.
        val line = transactionLines.firstOrNull { it.selected } ?: return false
        val onButton = line.buttonRect?.contains(x, y) == true
        // Off the button, the tap must fall within 10dp of the line's price.
        if (!onButton && Math.abs(yCoord.logicalToView(line.value) - y) > 10.dpToPx()) return false
        val row = line.row
        onEvent?.invoke(when {
            row is APIGetPositionSummary.Row && onButton ->
                TrChartViewEvent.AllSettlementOrderConfirmScreenRequest(row.currencyPairCode, row.buySellType, null, null)
            row is APIGetPositionSummary.Row -> TrChartViewEvent.PositionSummaryDetailScreenRequest(row)
            row is APIGetPositionList.Row && onButton -> TrChartViewEvent.SettlementStreamingOrderConfirmScreenRequest(
                SelectSettlementOrder().apply { positions = listOf(SettlementPosition(row, row.positionAmount)) }, null, null)
            row is APIGetPositionList.Row -> TrChartViewEvent.PositionDetailScreenRequest(row)
            // The button on a placed new order builds a cancel confirmation with an empty message.
            // If rat is null, both its params are passed as null.
            row is APIGetOrderHistory.Row && onButton && row.tradeType == OpenCloseKbnCode.OPEN -> {
                val order = tempOrderOf(row).toOrder(OrderKind.CORRECT_NEW_LEAVE_ORDER)
                val rat = TrChartRat.getTrChartRatParameters(order, true, TrChartRatSituation.CHART_ORDER_CANCEL)
                TrChartViewEvent.OrderConfirmScreenRequest(TrChartOrderWithMessage(order, OrderReceptionMessage("", ""), true,
                    SourceScreen.FROM_ORDER_CONFIRMATION, rat?.completeParam), false, rat?.confirmParam)
            }
            else -> TrChartViewEvent.OrderDetailScreenRequest(tempOrderOf(row as APIGetOrderHistory.Row))
        })
        return true
    }

    /** The placed order of an order line as the order detail sheet reads it (a new order, or a settlement order of its position), to cancel or correct. */
    private fun tempOrderOf(row: APIGetOrderHistory.Row): TempOrder {
        // Example: 30000 divides by 10000, so the unit is TRADE_UNIT_10000; 5000 gives
        // TRADE_UNIT_1000. quantityLots is then the amount divided by unit.units.
        val unit = if (row.amountOfOrder % 10000 == 0) OrderUnitKbnCode.TRADE_UNIT_10000 else OrderUnitKbnCode.TRADE_UNIT_1000
        return TempOrder(currencyPairCode = row.currencyPairCode,
            orderKind = if (row.tradeType == OpenCloseKbnCode.OPEN) OrderKind.CORRECT_NEW_LEAVE_ORDER else OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER,
            quantityLots = row.amountOfOrder / unit.units, orderUnitKbnCode = unit, orderDate = row.orderDate, buySellCode = row.buySell,
            orderLinesState = OrderLinesState().replaceNewRateValue(row.orderRate).replaceSettlementLimitRateValue(row.orderRate)
                .replaceSettlementStopLossRateValue(row.orderRate).replaceTrailValue(row.trailRange),
            newExecutionCondition = row.execCondition, settlementExecutionCondition = row.execCondition,
            newExpiration = row.expirationDate, settlementExpiration = row.expirationDate,
            positions = positionListRows.filterIsInstance<APIGetPositionList.Row>().filter { it.execNumber == row.positionNo }
                .map { SettlementPosition(it, row.amountOfOrder) },
            orderGroupNumber = row.orderGroupNumber)
    }
    // endregion

    private inner class ChartGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Example: with the line's right end at x 1000, a tap at x 935..985 that is within
            // 25px of the line opens a new order and closes the cross line.
            if (isCrossLineMode) {
                // The "+" that ValueCrossLineDrawV4 draws 15px inside the line's right end opens a
                // new order at the line's rate.
                val right = xCoord.logicalToView(timeRange.max)
                if (e.x in right - 65f..right - 15f && Math.abs(e.y - valueCrossLinePosition) <= 25f) {
                    onEvent?.invoke(TrChartViewEvent.NewOrderScreenRequest(core.fixPrice(yCoord.viewToLogical(valueCrossLinePosition))))
                    removeCrossLine()
                }
                // Every tap in cross line mode is consumed, even one outside the button.
                return true
            }
            // A tap on the selected line is tried first, then any line under y. If neither is hit
            // while the menu is open, the menu closes.
            if (isTransactionMenuMode && tapSelectedTransactionLine(e.x, e.y)) return true
            if (!tapTransactionLine(e.y) && isTransactionMenuMode) transactionMenuCloseFunc()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            isCrossLineMode = true
            // scrollPosition is -scrollX, so this gives the x in the scrolled content.
            crossLineX = e.x - scrollPosition
            crossLineY = e.y
            updateTimeCrossLine(crossLineX)
            updateValueCrossLine(crossLineY, false)
        }
    }

    // region Core.CoreListener
    override fun onReceiveSnapshot(core: Core) {
        // Technicals chosen while the core still held ticks are added once it holds bars.
        listOf(ChartKeys.SMA to isSelectSMA, ChartKeys.EMA to isSelectEMA, ChartKeys.PEAK_BOTTOM to isSelectPeakBottom,
            ChartKeys.BOLLINGER to isSelectBollingerBands, ChartKeys.ICHIMOKU to isSelectIchimoku,
            ChartKeys.PARABOLIC to isSelectParabolic, ChartKeys.MACD to isSelectMacd, ChartKeys.RSI to isSelectRsi,
            ChartKeys.STOCHASTICS to isSelectStochastics, ChartKeys.SLOW_STOCHASTICS to isSelectSlowStochastics,
            ChartKeys.DMI to isSelectDmi, ChartKeys.RCI to isSelectRci).forEach { (name, on) -> if (on) selectTechnical(name, true) }
        // Technicals recompute before colours, the time reset and the refit.
        core.allTechnicals.forEach { it.onReceiveSnapshot() }
        applyBarColors()
        resetTimeRange()
        // With auto adjust off, the held range replaces the last one, and onChangedTimeRange
        // leaves it unfitted.
        if (!isPriceAxisAutoAdjust) { priceRange.max = holdY0; priceRange.min = holdY1 }
        onChangedTimeRange()
        updateCurrentPrice()
        updateOHLCView()
    }

    override fun onReceiveReal(core: Core, index: Int, newTime: Boolean) {
        core.allTechnicals.forEach { it.onReceiveReal(index, newTime) }
        if (newTime) {
            // The view keeps its distance from the latest bar.
            val span = timeRange.max - timeRange.min
            timeLimit.max = core.to + 1.0
            timeRange.max = timeLimit.max - timeRightMargin
            timeRange.min = timeRange.max - span
        }
        onChangedTimeRange()
        updateCurrentPrice()
        // The legend stays on the cross line's bar while the cross line is shown.
        if (!isCrossLineMode) updateOHLCView()
        // The latest close may have crossed some order lines, so their labels are checked again.
        checkOrderLineDeadPositionOrderHistoryLine()
    }

    override fun onChangeBar(core: Core, bar: Bar) {
        // A new bar type needs the colours of that type.
        applyBarColors()
        onChangedTimeRange()
    }

    override fun onAddTrend(core: Core, trend: Trend) {
        // The new technical computes over the current series before the ranges are refit.
        trend.onReceiveSnapshot()
        onChangedTimeRange()
    }

    override fun onAddOscillator(core: Core, oscillator: Oscillator) {
        oscillator.onReceiveSnapshot()
        onChangedTimeRange()
    }

    /**
     * Removing a technical refits the ranges and redraws.
     */
    override fun onRemoveTrend(core: Core, trend: Trend) { onChangedTimeRange() }

    override fun onRemoveOscillator(core: Core, oscillator: Oscillator) { onChangedTimeRange() }
    // endregion
}
