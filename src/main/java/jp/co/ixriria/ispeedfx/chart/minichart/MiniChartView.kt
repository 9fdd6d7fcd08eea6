/*
 * Draws a compact price chart for a list of OHLC bars: grid lines with time and price labels, a
 * price tag for the latest close, and the bars with an optional technical overlay. Setting
 * barType, technicalType or period swaps the drawer or date helper object they select. setData
 * stores the bars, posts the technical calculation to a background HandlerThread that exists only
 * while the view is attached, and invalidates. onDraw rebuilds the x and y grids for the window of
 * the last numberOfDisplay bars and draws through a MiniChartViewPort that maps indexes and prices
 * to pixels. save and miniChartPreferencesLoad keep the bar type and technical settings as Gson
 * JSON in SharedPreferences.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.ChartTechnicalUpdate
import jp.co.ixriria.ispeedfx.chart.DateTool
import jp.co.ixriria.ispeedfx.chart.canvas.NGRectF
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.chart.canvas.getViewSize
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.symbol
import java.util.Locale

class MiniChartView : View {
    /**
     * Margins for ordinary bar types; the right margin holds the price labels and the
     * current-price tag, both drawn starting at the data area's right edge.
     */
    val MINI_CHART_MARGIN_LEFT = dpToPxFloat(10)
    val MINI_CHART_MARGIN_RIGHT = dpToPxFloat(45)

    /**
     * Margins used instead when barType is the bid/ask tick type, where two tags share the right
     * side.
     */
    val MINI_CHART_BIDASK_MARGIN_LEFT = dpToPxFloat(6)
    val MINI_CHART_BIDASK_MARGIN_RIGHT = dpToPxFloat(60)

    /**
     * Gson maps these fields to JSON by the SerializedName strings, so changing a string changes
     * the key that save writes and miniChartPreferencesLoad looks up.
     */
    class MiniChartPreferencesData() {
        @SerializedName("barType")
        var barType: String = ""

        @SerializedName("technicalType")
        var technicalType: String = ""

        @SerializedName("technicalParameter")
        var technicalParameter: Map<String, Any> = mapOf()

        @SerializedName("technicalColor")
        var technicalColor: Map<String, Int> = mapOf()
    }

    /**
     * Created only by the period setter; the initializer of period does not run the setter, so
     * this stays null until period is assigned, and onDraw stops before the x grid while it is
     * null.
     */
    var dateTool: DateTool? = null
    var barDrawer: BarDrawer? = null
    var technicalDrawer: TechnicalDrawer? = null
    /**
     * Scratch set filled by calculateXGrids; after that call xGridIndexes refers to this same
     * object, so clearing one clears the other.
     */
    var timeTable = mutableSetOf<Int>()
    var xGridIndexes = mutableSetOf<Int>()
    /**
     * Prices of the horizontal grid lines, rebuilt by calculateYGrids; the stepping loop adds at
     * most 21 values because it checks size <= 20 before each add.
     */
    var yGridValues = mutableSetOf<Double>()
    /**
     * String.format pattern rebuilt by the decimalDigits setter, e.g. 3 digits gives "%.3f"; used
     * for both grid labels and tag values.
     */
    var yGridFormat = ""
    /**
     * When true, onDraw drops one trailing '0' from each y label.
     */
    var useRoundedYGrid = false
    /**
     * calculateXGrids and calculateYGrids return at once while this is false; setData sets it to
     * true.
     */
    private var modifiedData = true
    /**
     * Keys are a technical name, "_" and a config key, as built in updateTechnicalParam; setData
     * and setConfig copy this map and technicalColor into the technical drawer.
     */
    var technicalParameter = mapOf<String, Any>()
    var technicalColor = mapOf<String, Int>()

    private var paintGrid = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintCurrentPrice = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Replaced only through setData, which also starts the technical calculation.
     */
    var data: List<OHLC> = listOf()
        private set
    /**
     * Picks the bar drawer for the type; any unknown value leaves barDrawer null, and then
     * calculateYGrids returns before touching minY and maxY.
     */
    var barType = ""
        set(value) {
            field = value
            barDrawer = when (value) {
                ChartKeys.CANDLE -> CandleDrawer()
                ChartKeys.BAR -> BarBarDrawer()
                ChartKeys.POLY -> PolyDrawer()
                ChartKeys.BID_ASK_TICK -> BidAskTickDrawer()
                else -> null
            }
        }
    /**
     * Every assignment builds a fresh DateTool for the new period, even when the value is
     * unchanged.
     */
    var period = Period.DAY
        set(value) {
            field = value
            dateTool = DateTool(field)
        }

    private val isBidAskTick : Boolean
        get() {
            if (this.barType == ChartKeys.BID_ASK_TICK) {
                return true
            }
            return false
        }

    /**
     * The old drawer's listener is cleared first so a calculation still running for it cannot
     * invalidate this view. The new listener runs on the background thread and posts invalidate to
     * the view's main-thread handler, which is null and skips the redraw while the view is
     * detached.
     */
    var technicalType = ""
        set(value) {
            field = value
            val tech = this.technicalDrawer
            if (tech != null) {
                tech.listener = null
            }
            technicalDrawer = if (value == ChartKeys.SMA) {
                SMADrawer()
            } else if (value == ChartKeys.BOLLINGER) {
                BollingerDrawer()
            } else {
                null
            }
            technicalDrawer?.listener = object : TechnicalDrawer.Listener {
                override fun onFinishToCalculate(technicalDrawer: TechnicalDrawer) {
                    handler?.post {
                        invalidate()
                    }
                }
            }
        }
    /**
     * Format string taking period.labelString as its one argument; when empty, no period label is
     * drawn.
     */
    var periodLabelFormat = ""

    /**
     * Number of data items displayed in the chart.
     */
    var numberOfDisplay: Int = 30
        set(value) {
            // Re-running setData on the current list recalculates the technical overlay for the
            // new window size and marks the grids for recalculation.
            field = value
            this.data?.let {
                setData(it)
            }
        }
    /**
     * Also sets the scale used by calculateYGrids: 3 digits means prices are multiplied by 10^3
     * before grid steps are chosen.
     */
    var decimalDigits: Int = 0
        set(value) {
            field = value
            yGridFormat = "%.${decimalDigits}f"
        }

    /**
     * Price range mapped onto the height of the data rectangle; onDraw draws nothing while maxY <=
     * minY, which includes the initial 0.0 and 0.0.
     */
    var minY = 0.0
    var maxY = 0.0

    var maximumNumberOfXGrid: Int = 3
    /**
     * When true, vertical lines are drawn along both side edges of the data rectangle.
     */
    var drawXSideBorder = false

    /**
     * Colors are read once at construction; only chartGridColor can be reassigned later.
     */
    var chartGridColor = getSkinColor("MiniChartGridColor")
    val gridTextColor = getSkinColor("MiniChartTextColor")
    val bidColor = ContextCompat.getColor(context, R.color.MiniChartBidColor)
    val askColor = ContextCompat.getColor(context, R.color.MiniChartAskColor)
    val currentPriceBGColor = getSkinColor("MiniChartCurrentPriceBackgroundColor")
    val currentPriceTextColor = getSkinColor("MiniChartCurrentPriceForegroundColor")
    val chartBackgroundColor = getSkinColor("MiniChartBackgroundColor")

    /**
     * Both exist only between onAttachedToWindow and onDetachedFromWindow; setData skips the
     * technical calculation while bgHandler is null.
     */
    private var thread: HandlerThread? = null
    private var bgHandler: Handler? = null
    /**
     * Used in place of barDrawer for the TICK period, except for the bid/ask tick bar type.
     */
    private var tickDrawer = TickDrawer()
    private var isRedrawDisabled = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * A new thread is started on each attach, and its Looper backs bgHandler.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        HandlerThread("vfd").apply {
            this@MiniChartView.thread = this
            start()
            this@MiniChartView.bgHandler = Handler(this.looper)
        }
    }

    /**
     * Quitting the looper discards calculations not yet started; clearing bgHandler makes later
     * setData calls skip the post.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.thread?.quit()
        this.thread = null
        this.bgHandler = null
    }

    /**
     * Order: margins and data rectangle, grid recalculation, period label, x grid with time
     * labels, y grid with price labels, latest-price tag, then bars and overlay on top.
     */
    override fun onDraw(canvas: Canvas) {
        val dateTool = this.dateTool
        val g = this.paintGrid
        // First visible index: 100 bars with numberOfDisplay 30 gives 70; 10 bars gives 0.
        var startIndex = Math.max(0, this.data.size - this.numberOfDisplay)
        val size = this.getViewSize()

        val isBidAskTick = this.isBidAskTick

        var MINI_CHART_MARGIN_TOP: Float = dpToPxFloat(15)
        var MINI_CHART_MARGIN_BOTTOM: Float = dpToPxFloat(30)

        var MINI_CHART_MARGIN_LEFT : Float = 0f;
        var MINI_CHART_MARGIN_RIGHT : Float = 0f;

        if (isBidAskTick) {
            MINI_CHART_MARGIN_LEFT = MINI_CHART_BIDASK_MARGIN_LEFT
            MINI_CHART_MARGIN_RIGHT = MINI_CHART_BIDASK_MARGIN_RIGHT
        } else {
            MINI_CHART_MARGIN_LEFT = this.MINI_CHART_MARGIN_LEFT
            MINI_CHART_MARGIN_RIGHT = this.MINI_CHART_MARGIN_RIGHT
        }

        // Data rectangle inside the margins; labels and tags are drawn into the margins around it.
        val dataRect = NGRectF(MINI_CHART_MARGIN_LEFT, MINI_CHART_MARGIN_TOP, size.width - MINI_CHART_MARGIN_RIGHT, size.height - MINI_CHART_MARGIN_BOTTOM)

        val lineWidth = 2f
        g.setStrokeWidth(lineWidth)
        // The upper index passed is the last bar's index, and calculateXGrids iterates up to but
        // excluding it.
        this.calculateXGrids(Math.max(0, this.data.size - this.numberOfDisplay), this.data.size - 1)
        // Must run before the range check below, since it sets minY and maxY.
        this.calculateYGrids()

        // nothing to draw without a valid y range
        if (this.maxY <= this.minY) {
            return
        }

        g.style = Paint.Style.FILL


        if (periodLabelFormat.length > 0) {
            g.color = gridTextColor
            g.textSize = dpToPxFloat(12)

            // Filled into periodLabelFormat and drawn in a strip about 11dp high along the top
            // edge.
            val priodString = periodLabelFormat.format(period.labelString)

            val label_bgMargin : Float = dpToPxFloat(1)

            canvas.drawTextInRect(priodString,
                    RectF(label_bgMargin, label_bgMargin, this.width.toFloat(),dpToPxFloat(11)),
                    CanvasTextAlignment.LEFT_MIDDLE,
                    g)
        }

        g.textSize = dpToPxFloat(9.5f)

        // used to draw
        val port = MiniChartViewPort(dataRect, startIndex, this.data.size - startIndex + 1, this.minY, this.maxY)

        // draw x-axis grid lines
        if (dateTool == null) return

        // The port spans size - startIndex + 1 slots (100 bars from index 70 gives 31), one more
        // than the bars shown; x labels need dateTool, so drawing ends above when it is null.
        for (gridIndex in this.xGridIndexes) {
            // convert index to view-x
            val x = port.viewXFromIndex(gridIndex)

            g.color = chartGridColor
            canvas.drawLine(x, dataRect.top, x, dataRect.bottom, g)

            // draw x-axis labels
            val barRange = this.data.getOrNull(gridIndex) ?: continue
            // Grid indexes without a bar are skipped after their line is drawn, so a line can
            // appear with no label.
            var timeLabel = dateTool.format(barRange.time, true)

            g.color = gridTextColor
            val labelSize = g.measureText(timeLabel)

            // Tick labels are centred 10dp to the left of their grid line; other periods are
            // centred on it.
            if (period == Period.TICK) {
                canvas.drawText(timeLabel, x - labelSize / 2 - dpToPxFloat(10), dataRect.bottom + g.textSize, g)
            } else {
                canvas.drawText(timeLabel, x - labelSize / 2, dataRect.bottom + g.textSize, g)
            }
        }

        if (this.drawXSideBorder) {
            g.color = chartGridColor
            canvas.drawLine(dataRect.left, dataRect.top, dataRect.left, dataRect.bottom, g)
            canvas.drawLine(dataRect.right, dataRect.top, dataRect.right, dataRect.bottom, g)
        }

        // draw y-axis grid lines
        for (gridValue in this.yGridValues) {
            // convert value to view-y
            val y = port.viewYFromPrice(gridValue)
            // Grid values that map outside the data rectangle are skipped.
            if ((y < dataRect.top) || (dataRect.bottom < y)) {
                continue
            }

            g.color = chartGridColor

            canvas.drawLine(dataRect.left, y, dataRect.right, y, g)
            // The top and bottom edges are drawn inside the loop, so they appear only when at
            // least one grid value falls within the rectangle.
            canvas.drawLine(dataRect.left, dataRect.top, dataRect.right, dataRect.top, g)
            canvas.drawLine(dataRect.left, dataRect.bottom, dataRect.right, dataRect.bottom, g)

            // draw y-axis labels
            val format = this.yGridFormat
            // Locale.JAPAN keeps '.' as the decimal separator whatever the device locale.
            val gridValueString = String.format(Locale.JAPAN, format, gridValue)
            // Example with 3 digits: "150.200" becomes "150.20"; only one character is ever
            // removed.
            val value = if (this.useRoundedYGrid) {
                // drop a trailing zero digit
                if (gridValueString.lastOrNull() == '0') {
                    gridValueString.dropLast(1)
                } else {
                    gridValueString
                }
            } else {
                gridValueString
            }
            g.color = gridTextColor
            // label baseline is shifted by half the text size to centre it on the grid line
            canvas.drawText(value, dataRect.right, y + g.textSize / 2, g)
        }

        // draw the last data
        if (!this.data.isEmpty()) {
            // Ordinary bar types get one tag at the last close; the bid/ask tick type gets two,
            // one at c and one at v4.
            if (isBidAskTick == false) {
                this.paintCurrentPrice.setTextSize(dpToPxFloat(8))
                val tagHeight = dpToPxFloat(12)

                val ohlc = this.data.last()
                val y = port.viewYFromPrice(ohlc.c)

                // tag shape: tip at (x0, y), box spanning x1..x2 and y_t..y_b
                val x0 = dataRect.right
                // The tip width is a third of the tag height; the box runs into the right margin
                // and stops 2dp short of the view edge.
                val x1 = dataRect.right + tagHeight / 3
                val x2 = dataRect.right + MINI_CHART_MARGIN_RIGHT - dpToPxFloat(2)

                val y_t = y - tagHeight / 2 // top
                val y_b = y + tagHeight / 2 // bottom

                val valueString = String.format(Locale.JAPAN, this.yGridFormat, ohlc.c)

                val tagRect = RectF(x1, y_t, x2, y_b);

                // The path is left open; with the paint's default fill style it is filled as if
                // closed back to the tip, giving an arrow-shaped tag.
                val tagLine = Path()
                tagLine.moveTo(x0, y)   // tip
                tagLine.lineTo(x1, y_t)
                tagLine.lineTo(x2, y_t)
                tagLine.lineTo(x2, y_b)
                tagLine.lineTo(x1, y_b)

                this.paintCurrentPrice.setColor(this.currentPriceBGColor)
                canvas.drawPath(tagLine, this.paintCurrentPrice)

                this.paintCurrentPrice.setColor(this.currentPriceTextColor)
                canvas.drawTextInRect(valueString, tagRect, CanvasTextAlignment.LEFT_MIDDLE, this.paintCurrentPrice);
            } else {
                this.paintCurrentPrice.setTextSize(dpToPxFloat(8))
                val tagHeight = dpToPxFloat(12)

                val ohlc = this.data.last()
                val y = port.viewYFromPrice(ohlc.c)

                // tag shape: tip at (x0, y), box spanning x1..x2 and y_t..y_b
                val x0 = dataRect.right
                val x1 = dataRect.right + tagHeight / 3
                // Same tag shape as above but inset 5dp from the edge, drawn in bidColor at the
                // close c.
                val x2 = dataRect.right + MINI_CHART_MARGIN_RIGHT - dpToPxFloat(5)

                val y_t = y - tagHeight / 2 // top
                val y_b = y + tagHeight / 2 // bottom

                val valueString = String.format(Locale.JAPAN, this.yGridFormat, ohlc.c)

                val tagRect = RectF(x1, y_t, x2, y_b);

                val bidCloseLine = Path()
                bidCloseLine.moveTo(x0, y)   // tip
                bidCloseLine.lineTo(x1, y_t)
                bidCloseLine.lineTo(x2, y_t)
                bidCloseLine.lineTo(x2, y_b)
                bidCloseLine.lineTo(x1, y_b)

                this.paintCurrentPrice.setColor(this.bidColor)
                canvas.drawPath(bidCloseLine, this.paintCurrentPrice)

                this.paintCurrentPrice.setColor(this.currentPriceTextColor)
                canvas.drawTextInRect(valueString, tagRect, CanvasTextAlignment.LEFT_MIDDLE, this.paintCurrentPrice);

                //--------------------------------------------------------

                val askclose_y = port.viewYFromPrice(ohlc.v4)

                // Second tag, same geometry, at the price in v4, drawn in askColor.
                val askclose_x1 = dataRect.right
                val askclose_x2 = dataRect.right + tagHeight / 3
                val askclose_x3 = dataRect.right + MINI_CHART_MARGIN_RIGHT - dpToPxFloat(5)

                val askclose_y_t = askclose_y - tagHeight / 2 // top
                val askclose_y_b = askclose_y + tagHeight / 2 // bottom

                val askcloseValueString = String.format(Locale.JAPAN, this.yGridFormat, ohlc.v4)

                val askcloseTagRect = RectF(askclose_x2, askclose_y_t, askclose_x3, askclose_y_b);

                val askCloseLine = Path()
                askCloseLine.moveTo(askclose_x1, askclose_y)   // tip
                askCloseLine.lineTo(askclose_x2, askclose_y_t)
                askCloseLine.lineTo(askclose_x3, askclose_y_t)
                askCloseLine.lineTo(askclose_x3, askclose_y_b)
                askCloseLine.lineTo(askclose_x2, askclose_y_b)

                this.paintCurrentPrice.setColor(this.askColor)
                canvas.drawPath(askCloseLine, this.paintCurrentPrice)

                this.paintCurrentPrice.setColor(this.currentPriceTextColor)
                canvas.drawTextInRect(askcloseValueString, askcloseTagRect, CanvasTextAlignment.LEFT_MIDDLE, this.paintCurrentPrice);
            }
        }

        // Data is drawn last so it overlays the grid and tags; the technical overlay is drawn only
        // outside the plain TICK case.
        if (this.period == Period.TICK && isBidAskTick == false) {
            this.tickDrawer.drawData(this.data, startIndex, this.data.size - 1, port, canvas)
        } else {
            if (this.barDrawer != null) {
                this.barDrawer?.drawData(this.data, startIndex, this.data.size - 1, port, canvas)
            }

            if (this.technicalDrawer != null) {
                this.technicalDrawer?.drawData(startIndex, this.data.size - 1, port, canvas)
            }
        }
    }

    /**
     * Applies the skin background color read at construction.
     */
    fun updateSkin() {
        this.setBackgroundColor(this.chartBackgroundColor);
    }

    /**
     * Fills xGridIndexes with the bar indexes that get a vertical line.
     */
    private fun calculateXGrids(from: Int, to: Int) {
        if (!this.modifiedData) return

        this.xGridIndexes.clear()

        // Tick data gets two lines, near the middle and just before the end: from 70 to 99 gives
        // tickCenter 29 / 2 + 1 = 15, so indexes 85 and 98.
        if (barType == ChartKeys.BID_ASK_TICK || this.period == Period.TICK) {
            val tickCenter = (to - from) / 2 + 1
            this.xGridIndexes.add(from + tickCenter)
            this.xGridIndexes.add(to - 1)
            return
        }

        // Without a DateTool the set stays empty after the clear above.
        val dateTool = this.dateTool ?: return
        val data = this.data

        this.timeTable.clear()
        var prevTime = 0L
        // Invalid bars are skipped; the first valid bar only seeds prevTime, and a later bar gets
        // a line when dateTool.isMiniXGrid says its time against the previous valid bar's time
        // marks a boundary.
        for (i in from until to) {
            val bar = data.get(i)
            if (bar.isInvalid()) {
                continue
            }
            if (0 < prevTime) {
                if (dateTool.isMiniXGrid(bar.time, prevTime)) {
                    this.timeTable.add(i)
                }
            }
            prevTime = bar.time
        }

        // Aliases the set rather than copying it.
        this.xGridIndexes = this.timeTable
    }

    /**
     * Computes minY and maxY from the visible bars plus the technical overlay, then picks evenly
     * spaced grid prices.
     */
    private fun calculateYGrids() {
        if (!this.modifiedData) return


        val from = Math.max(0, this.data.size - this.numberOfDisplay)
        val to = this.data.size
        // Bail out before resetting minY and maxY when no bar drawer exists.
        val drawer = this.barDrawer ?: return

        this.minY = 0.0
        this.maxY = 0.0

        this.yGridValues.clear()

        val min = 0
        val max = 1
        var range = Array(2) { 0.0 }
        range[min] = Double.MAX_VALUE
        range[max] = Double.MIN_VALUE

        for (i in from until to) {
            val bar = this.data.get(i)
            if (!bar.isValid()) continue

            // Each bar drawer decides which fields of a bar count toward the vertical range.
            val dataRange = drawer.rangeOfOHLC(bar)

            if (dataRange.hasRange()) {
                range[min] = Math.min(range[min], dataRange.min)
                range[max] = Math.max(range[max], dataRange.max)
            }
        }

        // The overlay's range is merged in so its lines stay inside the chart.
        this.technicalDrawer?.let {
            it.range()?.let { range2 ->
                // calculate range in order to draw grids properly
                if (range2.hasRange()) {
                    range[min] = Math.min(range[min], range2.min)
                    range[max] = Math.max(range[max], range2.max)
                }
            }
        }

        // check data range is valid after considering technical
        if (range[max] <= range[min]) {
            // if can not find valid data range, show no grids
            return;
        }

        this.minY = range[min]
        this.maxY = range[max]

        // calculate grids
        val tickStep = doubleArrayOf(5.0, 2.0, 1.0, 0.5, 0.2, 0.1)
        // Prices are scaled to integers. Example with 3 digits: 150.123 to 150.456 gives ticks
        // 150123 to 150456, range 333, rangeScale 2. A step of 500 starts at 150500, which is
        // above max; 200 gives only 2 lines; 100 gives 150200, 150300 and 150400, i.e. 150.2,
        // 150.3 and 150.4.
        val mul = NGMath.pow10(this.decimalDigits)
        val minTick = (range[min] * mul).toInt()
        val maxTick = (range[max] * mul).toInt()
        val tickRange = maxTick - minTick
        // Ranges of 2 ticks or less just use the min and max prices as the two grid values.
        if (2 < tickRange) {
            var rangeScale = Math.log10(tickRange.toFloat().toDouble()).toFloat().toInt()

            // Steps are tried from coarsest to finest; the first giving at least 3 lines with a
            // start below max wins.
            for (step in tickStep) {
                val calculatedStep = (step * NGMath.pow10(rangeScale)).toInt()

                // calculate start grid
                var tick = if (minTick % calculatedStep == 0) {
                    minTick
                } else {
                    (minTick / calculatedStep + 1) * calculatedStep
                }

                val tick_range = maxTick - tick
                val remainder = tick_range % calculatedStep
                var grid_count = tick_range / calculatedStep
                if (remainder != 0) {
                    grid_count += 1
                }

                if (tick < maxTick && 3 <= grid_count) {
                    while (tick <= maxTick && this.yGridValues.size <= 20) {
                        this.yGridValues.add(tick.toDouble() / mul)
                        tick += calculatedStep
                    }

                    // A range of at least 20 ticks turns on trailing-zero trimming of labels.
                    this.useRoundedYGrid = if (20 <= tickRange) {
                        // use integer
                        true
                    } else {
                        false
                    }
                    break
                }
            }
        } else {
            // use only min and max;
            this.yGridValues.add(range[min])
            this.yGridValues.add(range[max])
            this.useRoundedYGrid = false
        }
    }

    /**
     * Stores the list and marks the grids for recalculation; allRecalculate is passed through to
     * the technical drawer.
     */
    fun setData(data: List<OHLC>, allRecalculate: Boolean = true) {
        this.modifiedData = true
        this.data = data

        // An empty list resets the overlay and returns without calculating or invalidating.
        if (data.isEmpty()) {
            this.technicalDrawer?.reset()
            return
        }

        // set parameter value
        this.technicalDrawer?.let {
            // Parameters and colors are pushed before the calculation is queued so it uses the
            // current settings.
            it.parameter = this.technicalParameter
            it.color = this.technicalColor
        }

        // Runs off the main thread; the listener set in the technicalType setter redraws when the
        // calculation finishes.
        this.bgHandler?.post {
            this.technicalDrawer?.calculateData(
                    data, allRecalculate, this.numberOfDisplay)
        }
        // Redraws at once with the bars; the overlay is drawn again once its calculation
        // completes.
        this.invalidate();
    }

    /**
     * Returns without any change when the symbol is unknown or period, bidAsk or barType is null.
     * decimalDigits is set first so yGridFormat is ready. Nothing is recalculated or redrawn here;
     * a following setData applies the new settings to the data.
     */
    fun setConfig(config: MiniChartConfig) {

        val ngSymbol = symbol(config.currencyPairCode) ?: return

        val period = config.period ?: return
        val bidAsk = config.bidAsk ?: return
        val barType = config.barType ?: return

        val technicalKind = config.technicalType
        var technicalParameter = config.technicalParameter
        var technicalColor = config.technicalColor

        this.decimalDigits = ngSymbol.decimalDigits
        this.period = period
        this.barType = barType
        this.technicalType = technicalKind ?: ""

        this.technicalParameter = technicalParameter ?: mapOf<String, Any>()
        this.technicalColor = technicalColor ?: mapOf<String, Int>()

        // set parameter value
        this.technicalDrawer?.let {
            it.parameter = technicalParameter ?: mapOf<String, Any>()
            it.color = technicalColor ?: mapOf<String, Int>()
        }
    }

    /**
     * Bollinger parameters are always stored under name + "_" + TERM whatever configKey says,
     * while colors always use configKey. A StrokeStyle becomes a color; any other value must be an
     * Int or the cast throws, and it is stored as a Double.
     */
    fun updateTechnicalParam(updates: Array<ChartTechnicalUpdate>) {
        var mutableParameterMap : MutableMap<String, Any> = technicalParameter.toMutableMap();
        var mutableColorMap : MutableMap<String, Int> = technicalColor.toMutableMap();

        for( update in updates ) {
            var targetKey = "";
            if (update.technicalName == ChartKeys.BOLLINGER) {
                targetKey = update.technicalName + "_" + ChartKeys.TERM
            } else {
                targetKey = update.technicalName + "_" + update.configKey
            }

            if( update.value is StrokeStyle ) {
                mutableColorMap[update.technicalName + "_" + update.configKey] = ChartCommon.strokeToColor(update.value as StrokeStyle)

                // set parameter value
                this.technicalColor = mutableColorMap;
            } else {
                mutableParameterMap[targetKey] = (update.value as Int).toDouble()

                // set parameter value
                this.technicalParameter = mutableParameterMap;
            }
        }

        // Persists the merged settings, then fully recalculates, which also pushes the new maps
        // into the technical drawer.
        this.save()
        this.setData(this.data, true)
    }

    /**
     * Saves bar type, technical type, parameters and colors as one JSON string; period and
     * numberOfDisplay are not included.
     */
    fun save() {
        var data = MiniChartPreferencesData();
        data.barType = this.barType;
        data.technicalType = this.technicalType;
        data.technicalParameter = this.technicalParameter;
        data.technicalColor = this.technicalColor;

        var jsonSave = Gson().toJson(data)

        val preferences : SharedPreferences = this.context.getSharedPreferences("miniChartPreferencesName", Context.MODE_PRIVATE);
        val editor : SharedPreferences.Editor? = preferences.edit();

        if( editor != null ) {
            editor.putString("miniChartPreferencesData", jsonSave);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * A missing or empty entry leaves the settings unchanged. Gson reads the numbers in
     * technicalParameter as Double, matching what updateTechnicalParam stores. Any exception,
     * including one thrown by the setters, is swallowed, leaving any fields already assigned in
     * place. The loaded maps reach the technical drawer only on the next setData.
     */
    fun miniChartPreferencesLoad() {
        val preferences : SharedPreferences = this.context.getSharedPreferences("miniChartPreferencesName", Context.MODE_PRIVATE);
        var jsonLoadString : String?  = preferences.getString("miniChartPreferencesData", null);

        if( jsonLoadString == null ) {
            jsonLoadString = "";
        }

        if( jsonLoadString.length == 0 ) {
            return;
        }

        var data : MiniChartPreferencesData;

        try {
            data = Gson().fromJson<MiniChartPreferencesData>(jsonLoadString, MiniChartPreferencesData::class.java);

            this.barType = data.barType;
            this.technicalType = data.technicalType;
            this.technicalParameter = data.technicalParameter
            this.technicalColor = data.technicalColor
        } catch (e: Exception) {
        }
    }

}
