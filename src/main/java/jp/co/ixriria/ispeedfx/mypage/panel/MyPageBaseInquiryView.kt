/*
 * Base for My Page list panels that show inquiry results with a two-page column header. start()
 * sends two requests: a position summary and the subclass's list API. onReceiveResult() routes
 * each response by its invoke ID. List results are filtered into records, and then reloadRows()
 * lays out slot 0 as the header and later slots as InquiryRowViews. Position summaries fill
 * pairCodeSmallSideAmountMap with the smaller side for each currency pair. onDrawExtra() draws the
 * header titles from a template row view, and header taps switch page between 0 and 1 for both the
 * header and the rows.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.frameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.PositionInquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.PositionSummaryRowView
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ListHeaderView
import kotlin.math.min

/**
 * Subclasses supply the list API through getAPI() and the row view through newRowView(). They can
 * filter rows with isAvailableRow() and react after a result through onPostHandleResult().
 */
abstract class MyPageBaseInquiryView : MyPageBaseListView, ListHeaderView.Listener {
    /**
     * Holds the column page shown by both the rows and the header. It is toggled between 0 and 1
     * by header taps.
     */
    var page = 0

    /**
     * These flags are copied onto reused summary and inquiry row views in onSetupRow.
     */
    var smallSideSummary = false
    var smallSideInquiry = false

    // Headerの文字色
    var headerTextColor = ColorFactory.fromString("ffffff")
    /**
     * Hold the IDs of the two requests sent by start(). onReceiveResult matches api.invokeID
     * against them, and stop() sets both back to 0.
     */
    private var invokeID = 0
    private var positionSummaryInvokeID = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected abstract fun getAPI(): API?
    protected abstract fun newRowView(): InquiryRowView?

    protected open fun onPostHandleResult(result: APIResult) {
        //NOP
    }

    /**
     * Acts as a filter on each result row. Rejected rows are skipped, and later rows move up to
     * fill their place.
     */
    protected open fun isAvailableRow(row: BaseRow): Boolean {
        return true
    }

    override fun start() {
        super.start()
        positionSummaryInvokeID = invokeAPI(APIGetPositionSummary())

        // API 実行
        getAPI()?.let {
            invokeID = invokeAPI(it)
        }
    }

    override fun stop() {
        super.stop()
        invokeID = 0
        positionSummaryInvokeID = 0
    }

    override fun needCurrencyPairFilter(): Boolean {
        return true
    }

    override fun useCurrencyPairCodeConfig(): Boolean {
        return true
    }

    override val detailLinkTitle: String get() {
        return getLocalized("ListTitle")
    }

    /**
     * Built once while this base class is being constructed, which is before a subclass's own
     * property initializers run. It only supplies the column layout and titles for the header
     * drawn in onDrawExtra.
     */
    protected val rowViewForHeader: InquiryRowView? = newRowView()
    /**
     * Holds accepted rows keyed 0, 1, 2 and so on with no gaps. The row with key n is shown in
     * slot n + 1.
     */
    protected val records = mutableMapOf<Int, BaseRow>()

    override fun onSetupRow(index: Int, rowRect: Rect) {
        // Slot 0 holds the ListHeaderView, which passes taps back through this view's Listener
        // callbacks.
        if (index == 0) {

            // ListHeaderView
            val listHeaderTag = "header"
            val header = findViewWithTag<ListHeaderView>(listHeaderTag) ?: let {
                val header = ListHeaderView(this.context)
                header.listener = this
                addView(header)
                (header.layoutParams as? FrameLayout.LayoutParams)?.also {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.height = rowRect.height()
                    it.topMargin = rowRect.top
                    header.layoutParams = it
                }
                header
            }
            header.invalidate()
        } else {
            val rowIndex = index - 1
            val tag = tagForIndex(index)
            // A slot with no record returns here, and its view stays as onReceiveResult left it,
            // which is hidden.
            val row = records[rowIndex] ?: return
            // A view found by its tag is reused and only gets the current small-side flags.
            // Otherwise a new view is created, tagged and placed, with a 3dp margin on each side.
            val rowView = findViewWithTag<InquiryRowView>(tag)?.also { old ->
                when (old) {
                    is PositionSummaryRowView -> {
                        old.smallSide = smallSideSummary
                    }
                    is PositionInquiryRowView -> {
                        old.smallSide = smallSideInquiry
                    }
                }
            } ?: let {
                // If the subclass gives no row view, the slot stays empty.
                val rowView = newRowView() ?: return
                rowView.tag = tag
                addView(rowView)
                rowView.frameLayoutParams?.also {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.height = rowRect.height()
                    it.leftMargin = 3.dpToPx()
                    it.rightMargin = 3.dpToPx()
                    it.topMargin = rowRect.top
                    rowView.layoutParams = it
                }
                rowView
            }
            // The row is made visible again after onReceiveResult hid it. Backgrounds alternate by
            // record index, so the first record uses the even colour.
            rowView.visibility = View.VISIBLE
            rowView.setBackgroundColor(if (rowIndex % 2 == 0) Skin.tableViewCellEvenBG else Skin.tableViewCellOddBG)
            rowView.isClickable = true
            rowView.setOnClickListener {
                // Taps are ignored while the panel is being edited. Otherwise the zero-based
                // record index is reported, not the slot index.
                if (isPanelEditing) {
                    return@setOnClickListener
                }
                onSelectRow(rowIndex)
            }

            rowView.page = page
            rowView.setResultRow(row)
        }
    }

    private fun tagForIndex(index: Int): String {
        return "row_$index"
    }

    override fun onDrawExtra(canvas: Canvas, rect: RectF, paint: Paint) {
        // ListHeaderView
        val rowViewForHeader = rowViewForHeader ?: return
        // Header titles follow the same page as the rows.
        rowViewForHeader.page = page

        val height = rect.height()
        val width = rect.width()
        paint.textSize = 13.dpToPxFloat()
        paint.color = headerTextColor
        paint.style = Paint.Style.FILL

        var columnLeft = 0f
        val numOfColumns = rowViewForHeader.numberOfColumns()
        val rectTop = rect.top.toInt()
        (0 until numOfColumns).forEach { column ->
            val columnWidth = rowViewForHeader.columnWidth(column)
            val numOfRows = min(rowViewForHeader.numberOfRowsInColumn(column), 2)
            val rowHeight = ((height - 2.dpToPxFloat()) / numOfRows).toInt()
            val columnRectLeft = columnLeft.times(width).toInt()
            var columnRect = Rect(
                    columnRectLeft,
                    0,
                    columnWidth.times(width).toInt() + columnRectLeft,
                    0
            )
            (0 until numOfRows).forEach { row ->
                val title = rowViewForHeader.title(IndexPath(column, row)) ?: ""
                columnRect.top = rowHeight.times(row) + rectTop
                columnRect.bottom = rowHeight.times(row + 1) + rectTop
                canvas.drawTextInRect(title, columnRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
            }

            // The next column starts where this one ends, still measured as a fraction of the
            // width.
            columnLeft += columnWidth
        }
    }

    override fun onTapListHeader() {
        if (isPanelEditing) {
            return
        }
        // Switches between the two pages, and reloadRows passes the new page to every row view.
        page = if (page == 0) 1 else 0
        reloadRows()
        if (records.isEmpty()) {
            showNoResults()
        }
    }

    override fun onTapAllSelect() {
        if (isPanelEditing) {
            return
        }
        // Does the same page switch as a header tap, with the same editing guard.
        page = if (page == 0) 1 else 0
        reloadRows()
        if (records.isEmpty()) {
            showNoResults()
        }
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        // Both requests come back through this one callback, so the invoke ID selects the handler.
        // A response whose ID matches neither is ignored.
        when (api.invokeID) {
            invokeID -> {
                // Only the first min(rowCount, rows.size) results are checked, and each must be a
                // BaseRow or the cast throws. Accepted rows are packed together: if row 1 of 3 is
                // rejected, rows 0 and 2 become keys 0 and 1.
                val count = rowCount
                records.clear()
                (0 until min(count, result.rows.size)).forEach { i ->
                    val record = result.rows[i] as BaseRow
                    if (isAvailableRow(record)) {
                        records[records.size] = record
                    }
                }

                // 一旦 row を非表示にする
                findViewWithTag<View>(tagForIndex(1))?.visibility = View.INVISIBLE
                // Slots 1 to 3 are hidden before reloading, so a slot that gets no new record
                // shows no old row. onSetupRow makes filled slots visible again.
                findViewWithTag<View>(tagForIndex(2))?.visibility = View.INVISIBLE
                findViewWithTag<View>(tagForIndex(3))?.visibility = View.INVISIBLE

                reloadRows()
                if (records.isEmpty()) {
                    refreshItemTitle()
                    showNoResults()
                }

                // The subclass hook runs only after the rows have been reloaded.
                onPostHandleResult(result)
            }
            positionSummaryInvokeID -> {
                // 建玉サマリを取得して買い越し、売り越しの場合で ListRow 表示を変更する
                if (result.rows is List<*>) {
                    (result.rows as? List<APIGetPositionSummary.Row>)?.let {
                        setSmallSidePositionMap(it)
                    }
                }
            }
        }
    }

    /**
     * Maps each currency pair code to the side that holds the smaller position amount. Entries are
     * only added or overwritten here, never removed.
     */
    val pairCodeSmallSideAmountMap: MutableMap<Int, BuySellCode> = mutableMapOf()

    private fun setSmallSidePositionMap(summaryList: List<APIGetPositionSummary.Row>) {
        // Compares every ordered pair of summaries that share a currency pair and are on opposite
        // sides. BUY is chosen only when it is strictly smaller, while SELL is also chosen on a
        // tie. Example: BUY 10000 against SELL 5000 maps the pair to SELL, and BUY 5000 against
        // SELL 5000 also maps it to SELL. A pair with only one side gets no entry.
        summaryList.forEach { firstSummary ->
            summaryList.forEach { secondSummary ->
                if (firstSummary.currencyPairCode == secondSummary.currencyPairCode
                        && firstSummary.buySellType != secondSummary.buySellType) {
                    when (firstSummary.buySellType) {
                        BuySellCode.BUY -> {
                            if (firstSummary.positionAmount < secondSummary.positionAmount) {
                                pairCodeSmallSideAmountMap[firstSummary.currencyPairCode] = BuySellCode.BUY
                            }
                        }
                        BuySellCode.SELL -> {
                            if (firstSummary.positionAmount <= secondSummary.positionAmount) {
                                pairCodeSmallSideAmountMap[firstSummary.currencyPairCode] = BuySellCode.SELL
                            }
                        }
                    }
                }
            }
        }
    }
}
