/*
 * A list row that shows one currency pair's mini chart with bid and ask price labels, and switches
 * between a half layout and a large layout. Setting config pushes the pair code, digits and chart
 * form into the child views and replays any cached candles, while setOHLCData stores fresh candles
 * in MultiChartCache and feeds them to the chart. Each new latest candle moves the two price
 * labels with a tick direction. Horizontal swipes call transform, which animates the label and
 * chart rects and tells chartRowListener. In half mode onDraw also paints the open, high and low
 * marks and values beside the info view.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App.Companion.logt
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.skinColor
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.moveY
import jp.co.ixriria.ispeedfx.foundation.extension.setMargin
import jp.co.ixriria.ispeedfx.foundation.extension.setRectInFrameLayout
import jp.co.ixriria.ispeedfx.ng.drawHighMark
import jp.co.ixriria.ispeedfx.ng.drawLowMark
import jp.co.ixriria.ispeedfx.ng.drawOpenMark
import jp.co.ixriria.ispeedfx.ng.HorizontalCurrencyPairView
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig.ChartForm
import jp.co.ixriria.ispeedfx.ng.OHLCData
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.price_label.SimplePriceLabel

/**
 * The child views are looked up in onInitRow, so every use of them goes through a null check until
 * that has run.
 */
class MultiChartListRow : NGListRow {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):
            super(context, attrs, defStyleAttr)

    companion object {
        val HALF_CHART = MiniChartConfig.ChartForm.HALF_CHART
        val LARGE_CHART = MiniChartConfig.ChartForm.LARGE_CHART
        // Fixed row height of 176dp, converted to pixels once when the companion is first used.
        val rowHeight = 176.dpToPx()
    }

    /**
     * Receives the target form after an animated transform started by a swipe; it is not called
     * for the non-animated transform done in the config setter.
     */
    interface ChartRowListener {
        fun onTransform(sender: MultiChartListRow, chartForm: MiniChartConfig.ChartForm)
    }

    // properties
    var config = MiniChartConfig.default
        set(value) {
            // The field is stored first, so the later reads of config in this setter already see
            // the new value.
            field = value
            currencyPairView?.currencyPairCode = value.currencyPairCode
            miniChart?.setConfig(value)
            miniChart?.periodLabelFormat = "%s ${config.bidAsk.labelString}"

            // When the pair code gives no symbol, the digit counts on the chart and labels keep
            // their previous values.
            val sym = value.currencyPairCode.symbol()
            sym?.let {
                miniChart?.decimalDigits = it.decimalDigits
                bidLabel?.decimalDigits = it.decimalDigits
                askLabel?.decimalDigits = it.decimalDigits
            }

            // A row that is handed a new config jumps straight to that config's layout, and
            // chartMode then follows it so that onDraw and the swipe handlers agree with what is
            // shown.
            if (value.chartForm != chartMode) {
                transform(chartMode, value.chartForm, animated = false)
                chartMode = value.chartForm
            }

            // A cached list is shown at once and its last candle drives the price labels; on a
            // cache miss the chart and labels keep their old content until setOHLCData runs.
            MultiChartCache.shared.get(value)?.let { ohlcList ->
                miniChart?.setData(ohlcList, true)
                ohlcList.lastOrNull()?.let {
                    latestOHLC = it
                }
            }
        }
    /**
     * Selects the candle series for the configured side, caches it under the current config and
     * shows it, then updates the labels from its last candle. The cache write happens only when
     * miniChart exists; an empty list sets latestOHLC to null and blanks both labels.
     */
    fun setOHLCData(ohlcData: OHLCData) {
        val ohlcList = ohlcData.data(config.bidAsk)
        miniChart?.let {
            MultiChartCache.shared.put(config, ohlcList)
            it.setData(ohlcList, true)
        }
        latestOHLC = ohlcList.lastOrNull()
    }

    var chartRowListener: MultiChartListRow.ChartRowListener? = null

    /**
     * Setting this value drives both price labels. The configured side's label takes the c value,
     * the other label takes v4, and each label's tick arrow comes from comparing its old price
     * with its new one.
     */
    var latestOHLC: OHLC? = null
        set(value) {
            field = value
            // Before onInitRow has found the labels the value is still stored, but no label is
            // updated and nothing is invalidated.
            if (bidLabel == null || askLabel == null) return
            value?.let {
                val newBid = when(config.bidAsk) {
                    BidAsk.BID -> it.c
                    BidAsk.ASK -> it.v4
                }
                val newAsk = when(config.bidAsk) {
                    BidAsk.BID -> it.v4
                    BidAsk.ASK -> it.c
                }
                // Example: an old bid of 1.1000 and a new one of 1.1020 gives UP. If the old price
                // is NaN both comparisons are false, so the first price after a blank gives
                // NEUTRAL.
                val bidTickIndicator = if (bidLabel!!.price < newBid) {
                    TickIndicator.UP
                } else if (bidLabel!!.price > newBid) {
                    TickIndicator.DOWN
                } else {
                    TickIndicator.NEUTRAL
                }
                val askTickIndicator = if (askLabel!!.price < newAsk) {
                    TickIndicator.UP
                } else if (askLabel!!.price > newAsk) {
                    TickIndicator.DOWN
                } else {
                    TickIndicator.NEUTRAL
                }

                bidLabel!!.setPrice(newBid, bidTickIndicator)
                askLabel!!.setPrice(newAsk, askTickIndicator)
            } ?: run {
                // Null blanks both labels with NaN and no tick direction.
                bidLabel!!.setPrice(Float.NaN.toDouble(), TickIndicator.NEUTRAL)
                askLabel!!.setPrice(Float.NaN.toDouble(), TickIndicator.NEUTRAL)
            }

            invalidate()
        }
    val symbol: Symbol?
        get() = config.currencyPairCode.symbol()
    // end properties


    var miniChart: MiniChartView? = null
    private var currencyPairView: HorizontalCurrencyPairView? = null
    private var bidLabel: SimplePriceLabel? = null
    private var askLabel: SimplePriceLabel? = null
    private var infoArea: View? = null

    // variables
    private var chartMode = HALF_CHART
    /**
     * Raw x of the current ACTION_DOWN; null when no gesture is being tracked or the current one
     * has already triggered a swipe.
     */
    private var touchStartX: Float? = null

    /**
     * A horizontal move must reach 40dp from the down point before it counts as a swipe.
     */
    private val SWIPE_THRESHOLD = dpToPxFloat(40)

    /**
     * The label rects are fixed dp values, and the chart rects depend on the measured size, so
     * this must run after the row has been measured. transform calls it each time for that reason.
     * In half mode bid and ask share the left 160dp and the chart fills the rest; in large mode
     * the labels sit in a 30dp band from x=160dp onward and the chart fills the area below that
     * band.
     */
    private fun updateRects() {
        halfBidRect = Rect(0, 25, 77, 60).dpToPx()
        halfAskRect = Rect(77, 25, 160, 60).dpToPx()
        largeBidRect = Rect(160, 0, 237, 30).dpToPx()
        largeAskRect = Rect(237, 0, 336, 30).dpToPx()
        halfChartRect = Rect(160.dpToPx(), 0, measuredWidth, measuredHeight - 1)
        largeChartRect = Rect(0, 30.dpToPx(), measuredWidth, measuredHeight - 1)
    }

    // cached rects
    private var halfBidRect = Rect()
    private var halfAskRect = Rect()
    private var halfChartRect = Rect()
    private var largeBidRect = Rect()
    private var largeAskRect = Rect()
    private var largeChartRect = Rect()

    override fun onInitRow() {
        super.onInitRow()

        miniChart = findViewById(R.id.mini_chart_view)
        currencyPairView = findViewById(R.id.currency_pair)
        bidLabel = findViewById(R.id.bid)
        askLabel = findViewById(R.id.ask)
        infoArea = findViewById(R.id.info)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        miniChart?.updateSkin()
        miniChart?.setBackgroundColor("MiniChartBackgroundColor".skinColor)
    }

    /**
     * Only horizontal distance from the down point is checked. Once the threshold is crossed the
     * gesture fires a single swipe, is consumed, and stops being tracked; every other event goes
     * to the superclass.
     */
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        e?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = it.rawX
                }
                MotionEvent.ACTION_UP -> {
                    touchStartX = null
                }
                MotionEvent.ACTION_MOVE -> {
                    touchStartX?.let {
                        val dx = e.rawX - it

                        "dx=$dx".logt()
                        if (SWIPE_THRESHOLD <= Math.abs(dx)) {
                            if (0.0f < dx) {
                                onSwipeRight()
                            }
                            else if (dx < 0.0f) {
                                onSwipeLeft()
                            }
                            touchStartX = null

                            return true
                        }
                    }
                }
            }
        }

        return super.onTouchEvent(e)
    }

    /**
     * Besides the layout, this sets the chart's number of displayed items for the target form.
     * Without animation the views snap to the end rects and the listener is not told. With
     * animation a 200ms ValueAnimator blends each start rect into its end rect, and the listener
     * is notified as soon as the animation starts.
     */
    private fun transform(before: ChartForm, after: ChartForm, animated: Boolean = true) {
        if (before == after) return
        updateRects()

        // calc rects
        val startBidRect: Rect
        val startAskRect: Rect
        val startChartRect: Rect
        val endBidRect: Rect
        val endAskRect: Rect
        val endChartRect: Rect
        if (before == HALF_CHART) {
            startBidRect = halfBidRect
            startAskRect = halfAskRect
            startChartRect = halfChartRect
            endBidRect = largeBidRect
            endAskRect = largeAskRect
            endChartRect = largeChartRect
            miniChart?.numberOfDisplay = MiniChartConfig.numberOfDisplayLargeInList
        } else {
            startBidRect = largeBidRect
            startAskRect = largeAskRect
            startChartRect = largeChartRect
            endBidRect = halfBidRect
            endAskRect = halfAskRect
            endChartRect = halfChartRect
            miniChart?.numberOfDisplay = MiniChartConfig.numberOfDisplayHalfInList
        }

        if (!animated) {
            bidLabel?.setRectInFrameLayout(endBidRect)
            askLabel?.setRectInFrameLayout(endAskRect)
            miniChart?.setRectInFrameLayout(endChartRect)
            return
        }

        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener {
            // The rate runs from 0 to 1, so at 0.5 each view sits at the rect that
            // currentAnimatedRect returns halfway between start and end.
            val rate = it.animatedValue as Float

            val bidRect = NGMath.currentAnimatedRect(
                startBidRect,
                endBidRect,
                rate
            )
            val askRect = NGMath.currentAnimatedRect(
                startAskRect,
                endAskRect,
                rate
            )
            val chartRect = NGMath.currentAnimatedRect(
                startChartRect,
                endChartRect,
                rate
            )
            bidLabel?.setRectInFrameLayout(bidRect)
            askLabel?.setRectInFrameLayout(askRect)
            miniChart?.setRectInFrameLayout(chartRect)
        }
        animator.duration = 200L
        animator.start()

        chartRowListener?.onTransform(this, after)
    }

    /**
     * The current form is read from config, not from chartMode, and chartMode is synced to it
     * first. A swipe left when already large therefore does nothing, and otherwise the row
     * animates to the large form.
     */
    private fun onSwipeLeft() {
        "swipe left <---   (mode=$chartMode)".logt()
        val beforeMode = config.chartForm
        chartMode = beforeMode
        if (beforeMode == LARGE_CHART) return
        chartMode = LARGE_CHART

        transform(beforeMode, LARGE_CHART)
    }

    /**
     * Mirrors onSwipeLeft: when the config is not already half, the row animates back to the half
     * form.
     */
    private fun onSwipeRight() {
        "swipe right --->   (mode=$chartMode)".logt()
        val beforeMode = config.chartForm
        chartMode = beforeMode
        if (beforeMode == HALF_CHART) return
        chartMode = HALF_CHART

        transform(beforeMode, HALF_CHART)
    }

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Large mode only draws the children; nothing is painted over them.
        if (chartMode == LARGE_CHART) return

        // draw high/low/open labels
         val sym = symbol ?: return
        infoArea?.let {
            val top = it.top
            val width = it.height
            val height = it.width

            // markSize is a third of the info view's height, so the three mark rows fill that
            // height. The column of marks sits just left of a 100dp text column that ends at the
            // info view's right edge.
            val markSize = width / 3
            val infoWidth = 100.dpToPx()
            val infoLeft = height - infoWidth - markSize
            val lineHeight = width / 5

            val ohlc = latestOHLC
            var rect = Rect(infoLeft, top, infoLeft + markSize, top + markSize)
            // The mark is drawn in a shrunken copy of its slot, and each moveY steps down one slot
            // for the next mark.
            rect.setMargin(markSize / 2, markSize / 2)
            canvas.drawHighMark(rect, 0f, paint)
            rect.moveY(markSize)
            canvas.drawLowMark(rect, 0f, paint)
            rect.moveY(markSize)
            canvas.drawOpenMark(rect, 0f, paint)

            // draw text
            paint.textSize = lineHeight.toFloat()
            if (ohlc != null) {
                paint.color = Skin.basic
                rect = Rect(height - infoWidth, top, height, top + markSize)
                canvas.drawTextInRect(
                    if (config.period == Period.TICK) illegalValueString
                    else sym.formatPrice(ohlc.h),
                    rect,
                    CanvasTextAlignment.LEFT_MIDDLE,
                    paint
                )
                rect.moveY(markSize)
                canvas.drawTextInRect(
                    if (config.period == Period.TICK) illegalValueString
                    else sym.formatPrice(ohlc.l),
                    rect,
                    CanvasTextAlignment.LEFT_MIDDLE,
                    paint
                )
                rect.moveY(markSize)
                canvas.drawTextInRect(
                    if (config.period == Period.TICK) illegalValueString
                    else sym.formatPrice(ohlc.o),
                    rect,
                    CanvasTextAlignment.LEFT_MIDDLE,
                    paint
                )
            }
        }
    }
}
