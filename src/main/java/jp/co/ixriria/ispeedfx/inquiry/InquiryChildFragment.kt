/*
 * Serves as the base fragment for the paged inquiry lists. `refresh` builds an API request from
 * `filter` and records its invoke ID. `onReceiveResult` accepts only results whose ID matches,
 * fills `rows`, and sets `hasMore`. When `hasMore` is set, a trailing "more" row appears, and
 * showing it calls `refreshMore` to request the next batch. `onDrawExtra` draws the list header
 * from the titles of a template `rowView`. Tapping the header flips `page` on every visible row.
 * The settlement-selection mode keeps its state in the row view's `isCheckBox` (0 off, 1
 * selecting, 2 all selected) and exchanges EventBus events with the row views and the parent
 * `InquiryFragment`.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryFilter
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ListHeaderView
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NoResultsRow
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

private const val TAG = "InquiryChildFragment"

/**
 * 各種照会画面ベースフラグメント
 */
abstract class InquiryChildFragment : NGListFragment(), ListHeaderView.Listener {

    //ポジションサマリー( APIGetPositionSummary )
    class AllSelectSettlementCheckBoxONToPositionSummaryEvent
    class AllSelectSettlementCheckBoxOFFToPositionSummaryEvent
    //ポジション一覧( APIGetPositionList )
    class AllSelectSettlementCheckBoxONToPositionInquiryEvent
    class AllSelectSettlementCheckBoxOFFToPositionInquiryEvent
    //ポジションサマリー( APIGetPositionSummary )
    class SelectSettlementButtonToPositionSummaryEvent
    //ポジション一覧( APIGetPositionList )
    class SelectSettlementButtonToPositionInquiryEvent

    /**
     * Decides which summary bars `onViewCreated` shows above the list. Subclasses choose one by
     * overriding `usePLHeader`.
     */
    enum class PLHeaderKind {
        NONE,
        TOTAL_PL,
        TRANSACTION_PL_AND_CUMULATIVE_SWAP
    }

    /**
     * フィルタ
     */
    var filter: InquiryFilter? = null

    /**
     * These hold the invoke IDs of the in-flight requests, with 0 meaning none. The second ID is
     * used only by the position inquiry, for its order-history request. `onReceiveResult` drops
     * any result whose ID matches neither, so replies from a cancelled or superseded request are
     * ignored.
     */
    protected var inquiryInvokeID = 0
    protected var inquiryInvokeID2 = 0

    /**
     * Sets the page size. It caps how many rows a non-position response adds, and it fills the
     * "FetchMore" label.
     */
    protected val rowsInPage = Env.int_("InquiryCountInPage")

    /**
     * Separates "not loaded yet" (0 list rows) from "loaded and empty" (1 no-results row) in
     * `numberOfRows`.
     */
    var isFetched = false
    /**
     * Header page index, toggled between 0 and 1 by `onTapListHeader`. It is pushed to each row
     * view, both on tap and in `onSetupRow`.
     */
    private var page = 0
    /**
     * When true, `numberOfRows` adds one trailing row, and showing that row triggers
     * `refreshMore`.
     */
    private var hasMore = false
    /**
     * A template row view made once in `onCreate`. It is never added to the list. It supplies the
     * column layout and titles for the header, and holds the checkbox state for settlement
     * selection.
     */
    var rowView: InquiryRowView? = null
    var header: ListHeaderView? = null
    /**
     * Entries the user has already selected, keyed by an Int. `onReceiveResult` matches reloaded
     * rows against them to restore the checked state (2). `onEvent` and
     * `SelectSettlementModeCancel` clear them.
     */
    var selectPositionSummaryRows : MutableMap<Int, APIGetPositionSummary.Row> = mutableMapOf()
    var selectPositionListRows : MutableMap<Int, APIGetPositionList.Row> = mutableMapOf()

    protected var plHeader: LinearLayout? = null
    protected var plTitleLabel: TextView? = null
    protected var plLabel: TextView? = null
    protected var plUnitLabel: TextView? = null

    protected var tradePLHeader: LinearLayout? = null
    protected var tradePLTitleLabel: TextView? = null
    protected var tradePLLabel: TextView? = null
    protected var tradePLUnitLabel: TextView? = null

    protected var totalSwapHeader: LinearLayout? = null
    protected var totalSwapTitleLabel: TextView? = null
    protected var totalSwapLabel: TextView? = null
    protected var totalSwapUnitLabel: TextView? = null

    protected var totalTransactionHeader: LinearLayout? = null
    protected var totalTransactionTitleLabel: TextView? = null
    protected var totalTransactionLabel: TextView? = null
    protected var totalTransactionUnitLabel: TextView? = null

    /**
     * When set, the next `onStart` skips its refresh once and then resets the flag.
     */
    var isOnStartNoRefresh = false

    var rows: MutableList<BaseRow> = ArrayList()
    override fun heightForRow(index: Int): Int {
        return 50.dpToPx()
    }

    protected open fun usePLHeader(): PLHeaderKind {
        return PLHeaderKind.TOTAL_PL
    }

    var headerTextColor = ColorFactory.fromString("ffffff")

    open fun getSupportedPaging(): Boolean {
        return true
    }// 追加読み込みに対応しない場合はfalseを返す

    /**
     * Cancels both requests and zeroes both IDs. Late results are then ignored, and `refreshMore`
     * is no longer blocked by a non-zero `inquiryInvokeID`.
     */
    protected fun stopAPI() {
        stopAPI(inquiryInvokeID)
        inquiryInvokeID = 0
        stopAPI(inquiryInvokeID2)
        inquiryInvokeID2 = 0
    }

    protected open fun clear() {
        rows.clear()
    }

    /**
     * Does nothing without a filter. The position inquiry sends two requests at once: the
     * positions, and the order history through a fresh `OrderInquiryFilter`. Its rows are not
     * cleared here but when the position list result arrives, so the old list stays visible until
     * then. Every other screen clears `rows` straight away.
     */
    open fun refresh() {
        val f = filter ?: return
        stopAPI()
        // ポジション一覧では注文履歴も併せて取得する
        if (isPositionInquiryOpen) {
            val orderFilter = OrderInquiryFilter()
            // If either request cannot be built, this returns after `stopAPI`, leaving both IDs at
            // 0 and the loading flags unchanged.
            val api = f.createInquiryAPI(null, f.outputCount) ?: return
            App.d("refresh $api")
            val orderApi = orderFilter.createInquiryAPI(null, null, true) ?: return
            App.d("refresh $orderApi")
            hasMore = false
            isFetched = false
            inquiryInvokeID = invokeAPI(api)
            inquiryInvokeID2 = invokeAPI(orderApi)
        } else {
            val api = f.createInquiryAPI() ?: return
            App.d("refresh $api")
            hasMore = false
            isFetched = false
            inquiryInvokeID = invokeAPI(api)
            rows.clear()
        }
    }

    // 追加のデータを取得
    protected open fun refreshMore() {
        // Runs only when more data exists and no main request is in flight, so repeated
        // appearances of the more-row send one request.
        if (!hasMore) return
        if (inquiryInvokeID != 0) return

        // With no rows there is nothing to continue from, so a full refresh is done instead.
        val lastRow = rows.lastOrNull()
        if (lastRow == null) {
            refresh()
            return
        }
        // Subclasses build the continuation parameters from the last loaded row. The default is
        // null.
        val params = getFetchMoreParam(lastRow) // 追加読み込み用パラメータ取得

        val f = filter ?: return
        // 取得件数を増やす
        if(isPositionInquiryOpen || isContractInquiryOpen) {
            val count = f.outputCount
            val newSize = count + 25
            f.outputCount = newSize
        }
        val api = f.createInquiryAPI(params, f.outputCount) ?: return
        inquiryInvokeID = invokeAPI(api)

        // 全選択状態を解除する
        if(displayMode == NGListFragment.DisplayMode.SELECT_SETTLEMENT){
            when(rowView){
                is PositionSummaryRowView -> {
                    if((rowView as PositionSummaryRowView).isCheckBox == 2){
                        (rowView as PositionSummaryRowView).isCheckBox = 1
                    }
                }
                is PositionInquiryRowView -> {
                    if((rowView as PositionInquiryRowView).isCheckBox == 2){
                        (rowView as PositionInquiryRowView).isCheckBox = 1
                    }
                }
                else -> {
                    //何もしない
                }
            }
            header?.invalidate()
        }
    }

    /**
     * Flips `page` between 0 and 1. Any other value is left as is. Only rows that currently have
     * views are updated here. Rows built later get the page in `onSetupRow`.
     */
    override fun onTapListHeader() {
        when (page) {
            0 -> {
                page = 1
            }
            1 -> {
                page = 0
            }
        }
        header?.invalidate()
        for (i in 0..(numberOfRows() - 1)) {
            rowView(i)?.findViewById<InquiryRowView>(R.id.row_view)?.page = page
        }

    }

    /**
     * Toggles select-all on the template row view. State 1 becomes 2 and posts the ON event, and
     * state 2 becomes 1 and posts the OFF event. State 0, which is outside selection mode, and an
     * empty list do nothing.
     */
    override fun onTapAllSelect() {
        if (rows.size == 0) {
            return
        }
        when(rowView) {
            is PositionSummaryRowView -> {
                when((rowView as PositionSummaryRowView).isCheckBox) {
                    1 -> {
                        (rowView as PositionSummaryRowView).isCheckBox = 2
                        EventBus.getDefault().post(InquiryChildFragment.AllSelectSettlementCheckBoxONToPositionSummaryEvent())
                    }
                    2 -> {
                        (rowView as PositionSummaryRowView).isCheckBox = 1
                        EventBus.getDefault().post(InquiryChildFragment.AllSelectSettlementCheckBoxOFFToPositionSummaryEvent())
                    }
                }
            }
            is PositionInquiryRowView -> {
                when((rowView as PositionInquiryRowView).isCheckBox) {
                    1 -> {
                        (rowView as PositionInquiryRowView).isCheckBox = 2
                        EventBus.getDefault().post(InquiryChildFragment.AllSelectSettlementCheckBoxONToPositionInquiryEvent())
                    }
                    2 -> {
                        (rowView as PositionInquiryRowView).isCheckBox = 1
                        EventBus.getDefault().post(InquiryChildFragment.AllSelectSettlementCheckBoxOFFToPositionInquiryEvent())
                    }
                }
            }
        }
        header?.invalidate()
        for (i in 0..(numberOfRows() - 1)) {
            rowView(i)?.findViewById<InquiryRowView>(R.id.row_view)?.page = page
        }
    }


    /**
     * Handles the parent's settlement-button event for whichever inquiry screen is active. State 0
     * enters selection mode (1). States 1 and 2 leave it (0). Both transitions post the matching
     * event to the row views. Both selection maps are cleared in every case, so a mode change
     * always starts with nothing selected.
     */
    @Subscribe
    fun onEvent(ev: InquiryFragment.SelectSettlementButtonToHeaderEvent) {
        when (ViewState.inquiry) {
            NGFXViews.positionSummary -> {
                //ポジションサマリーの場合
                when(rowView){
                    is PositionSummaryRowView -> {
                        when ((rowView as PositionSummaryRowView).isCheckBox) {
                            0 -> {
                                isSelectSettlementMode = true
                                (rowView as PositionSummaryRowView).isCheckBox = 1
                            }
                            1,2 -> {
                                isSelectSettlementMode = false
                                (rowView as PositionSummaryRowView).isCheckBox = 0
                            }
                        }
                        EventBus.getDefault().post(InquiryChildFragment.SelectSettlementButtonToPositionSummaryEvent())
                    }
                }
            }
            NGFXViews.positionInquiry -> {
                //ポジション一覧の場合
                when(rowView){
                    is PositionInquiryRowView -> {
                        when ((rowView as PositionInquiryRowView).isCheckBox) {
                            0 -> {
                                isSelectSettlementMode = true
                                (rowView as PositionInquiryRowView).isCheckBox = 1
                            }
                            1, 2 -> {
                                isSelectSettlementMode = false
                                (rowView as PositionInquiryRowView).isCheckBox = 0
                            }
                        }
                        EventBus.getDefault().post(InquiryChildFragment.SelectSettlementButtonToPositionInquiryEvent())
                    }
                }
            }
        }
        selectPositionSummaryRows.clear()
        selectPositionListRows.clear()
        header?.invalidate()
    }

    //決済選択モードから通常モードに戻す処理
    fun SelectSettlementModeCancel(closeInquiryFragment: Any) {
        if (displayMode != NGListFragment.DisplayMode.SELECT_SETTLEMENT) {
            return
        }
        when (closeInquiryFragment) {
            is PositionSummaryFragment -> {
                val checkBox = ((rowView as PositionSummaryRowView).isCheckBox)
                when (checkBox) {
                    1, 2 -> {
                        (rowView as PositionSummaryRowView).isCheckBox = 0
                        EventBus.getDefault().post(InquiryChildFragment.SelectSettlementButtonToPositionSummaryEvent())
                        selectPositionSummaryRows.clear()
                    }
                }
            }
            is PositionInquiryFragment -> {
                val checkBox = ((rowView as PositionInquiryRowView).isCheckBox)
                when (checkBox) {
                    1, 2 -> {
                        (rowView as PositionInquiryRowView).isCheckBox = 0
                        EventBus.getDefault().post(InquiryChildFragment.SelectSettlementButtonToPositionInquiryEvent())
                        selectPositionListRows.clear()
                    }
                }
            }
        }
        val parent = parentFragment as? InquiryFragment
        parent?.setNomalModeToolBar()
        isSelectSettlementMode = false
        header?.invalidate()
        reloadData(true)
    }

    /**
     * Draws the list header. Each column starts at the running sum of the earlier column widths
     * times the rect width. It is split into at most two equal cells, each taking the height minus
     * 2dp. For example, a 100px header at a density where 2dp is 4px gives 48px per cell.
     */
    override fun onDrawExtra(canvas: Canvas, rect: RectF, paint: Paint) {
        val rowView = rowView ?: return
        rowView.page = page

        val left = rect.left
        val height = rect.height()
        val width = rect.width()
        paint.textSize = 13.dpToPxFloat()
        paint.color = headerTextColor
        paint.style = Paint.Style.FILL
        val columns = rowView.numberOfColumns()
        val top = rect.top.toInt()
        var x = 0f

        for (i in 0 until columns) {
            val w = rowView.columnWidth(i)
            val rows = Math.min(rowView.numberOfRowsInColumn(i), 2)
            val h = ((height - 2.dpToPxFloat()) / rows).toInt()
            val left2 = left + x * width
            val right = left2 + w * width
            val rect = Rect(left2.toInt(), 0, right.toInt(), 0)
            val rec2 = RectF(left2, 0f, right, 0f)

            for (j in 0 until rows) {
                val s = rowView.title(IndexPath(i, j)) ?: ""
                rect.top = top + h * j
                rect.bottom = top + h * (j + 1)

                // A title containing a newline ignores the per-cell rect. Its first two lines
                // split the column's full height in half. Any further lines are not drawn.
                if (s.contains("\n")) {
                    val ss = s.split("\n")
                    val half = (height - 2.dpToPxFloat()).toInt() / 2
                    canvas.drawTextInRect(ss[0],
                        Rect(rect.left, top, rect.right, top + half),
                        CanvasTextAlignment.CENTER_MIDDLE, paint)
                    canvas.drawTextInRect(ss[1],
                        Rect(rect.left, top + half, rect.right, top + half * 2),
                        CanvasTextAlignment.CENTER_MIDDLE, paint)
                } else {
                    // A checkbox cell becomes a square as wide as the cell is tall, inset 5dp at
                    // top and bottom and 10dp at the right. At a density where 1dp is 2px, a 48px
                    // cell gives a 28x28 px icon.
                    rec2.top = rect.top.toFloat()
                    rec2.bottom = rect.bottom.toFloat()
                    rec2.right = rec2.left + (rec2.bottom - rec2.top)
                    rec2.top  += (5.dpToPxFloat())
                    rec2.bottom -= (5.dpToPxFloat())
                    rec2.left += (0.dpToPxFloat())
                    rec2.right -= (10.dpToPxFloat())
                    // The row view reports these three marker titles in place of text, and each
                    // one is drawn as its checkbox bitmap. The bitmap is decoded again on every
                    // draw.
                    when (s) {
                        "CheckBoxON" -> {
                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_on)
                            canvas.drawBitmpInRect(bitmap, rec2, paint)
                        }
                        "CheckBoxOFF" -> {
                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_off)
                            canvas.drawBitmpInRect(bitmap, rec2, paint)
                        }
                        "CheckBoxNON" -> {
                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_non)
                            canvas.drawBitmpInRect(bitmap, rec2, paint)
                        }
                        else -> canvas.drawTextInRect(s, rect, CanvasTextAlignment.CENTER_MIDDLE, paint)
                    }
                }
            }
            x += w
        }
    }

    // --------------------
    // LifecycleOverride
    // --------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view exists, because `onDrawExtra` and the checkbox handlers read
        // `rowView` and return or cast on it.
        rowView = createRowView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        header = view.findViewById(R.id.header)
        // Registers this fragment as the header listener, so header taps reach `onTapListHeader`
        // and `onTapAllSelect`.
        header?.listener = this
        plHeader = view.findViewById(R.id.pl_header)
        plTitleLabel = view.findViewById(R.id.pl_title)
        plLabel = view.findViewById(R.id.pl)
        plUnitLabel = view.findViewById(R.id.pl_unit)

        tradePLHeader = view.findViewById(R.id.trade_pl_header)
        tradePLTitleLabel = view.findViewById(R.id.trade_pl_title)
        tradePLLabel = view.findViewById(R.id.trade_pl)
        tradePLUnitLabel = view.findViewById(R.id.trade_pl_unit)

        totalSwapHeader = view.findViewById(R.id.total_swap_header)
        totalSwapTitleLabel = view.findViewById(R.id.total_swap_title)
        totalSwapLabel = view.findViewById(R.id.total_swap)
        totalSwapUnitLabel = view.findViewById(R.id.total_swap_unit)

        totalTransactionHeader = view.findViewById(R.id.total_transaction_header)
        totalTransactionTitleLabel = view.findViewById(R.id.total_transaction_title)
        totalTransactionLabel = view.findViewById(R.id.total_transaction)
        totalTransactionUnitLabel = view.findViewById(R.id.total_transaction_unit)

        // Every branch hides the bars it does not use. The visible labels start as
        // `illegalValueString` until a subclass fills in the real totals.
        when(usePLHeader()) {
            PLHeaderKind.NONE -> {
                plHeader?.visibility = View.GONE
                tradePLHeader?.visibility = View.GONE
                totalSwapHeader?.visibility = View.GONE
                totalTransactionHeader?.visibility = View.GONE
            }
            PLHeaderKind.TOTAL_PL -> {
                plHeader?.visibility = View.VISIBLE
                plTitleLabel?.text = "TotalPL".getLocalized()
                plLabel?.text = illegalValueString
                plUnitLabel?.text = Def.BOOK_CCY_NAME
                tradePLHeader?.visibility = View.GONE
                totalSwapHeader?.visibility = View.GONE
                totalTransactionHeader?.visibility = View.GONE
            }
            PLHeaderKind.TRANSACTION_PL_AND_CUMULATIVE_SWAP -> {
                plHeader?.visibility = View.GONE
                tradePLHeader?.visibility = View.VISIBLE
                tradePLTitleLabel?.text = "TradePLTotals".getLocalized()
                tradePLLabel?.text = illegalValueString
                tradePLUnitLabel?.text = Def.BOOK_CCY_NAME
                totalSwapHeader?.visibility = View.VISIBLE
                totalSwapTitleLabel?.text = "TotalSwapTotals".getLocalized()
                totalSwapLabel?.text = illegalValueString
                totalSwapUnitLabel?.text = Def.BOOK_CCY_NAME
                totalTransactionHeader?.visibility = View.VISIBLE
                totalTransactionTitleLabel?.text = "TotalTransactionTotals".getLocalized()
                totalTransactionLabel?.text = illegalValueString
                totalTransactionUnitLabel?.text = "TotalTransactionUnit".getLocalized()
            }
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        plTitleLabel?.setTextColor(Skin.sectionHeaderText)
        plLabel?.setTextColor(Skin.neutral)
        plUnitLabel?.setTextColor(Skin.sectionHeaderText)
        tradePLTitleLabel?.setTextColor(Skin.sectionHeaderText)
        tradePLLabel?.setTextColor(Skin.neutral)
        tradePLUnitLabel?.setTextColor(Skin.sectionHeaderText)
        totalSwapTitleLabel?.setTextColor(Skin.sectionHeaderText)
        totalSwapLabel?.setTextColor(Skin.neutral)
        totalSwapUnitLabel?.setTextColor(Skin.sectionHeaderText)
        totalTransactionTitleLabel?.setTextColor(Skin.sectionHeaderText)
        totalTransactionLabel?.setTextColor(Skin.neutral)
        totalTransactionUnitLabel?.setTextColor(Skin.sectionHeaderText)
    }

    /**
     * The position summary and position inquiry screens never refresh here. Every other screen
     * refreshes on each start unless `isOnStartNoRefresh` asks to skip once.
     */
    override fun onStart() {
        super.onStart()
        if (!isPositionSummaryOpen && !isPositionInquiryOpen) {
            if (!isOnStartNoRefresh) {
                refresh()
            }
            else {
                isOnStartNoRefresh = false
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels both requests whenever the fragment stops. Results that arrive while it is
        // stopped are therefore dropped.
        stopAPI()
        /** 注文完了通知と一覧更新通知を1度だけ登録する。破棄時にEvent解除。  */
        val bus = EventBus.getDefault()
        // The check stops a second `onStop` from registering again, which EventBus would reject.
        if (!bus.isRegistered(this)) {
            bus.register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        /** 注文完了通知と一覧更新通知を1度だけ登録する。破棄時にEvent解除。  */
        val bus = EventBus.getDefault()
        if (bus.isRegistered(this)) {
            bus.unregister(this)
        }
    }

    // 注文完了通知
    @Subscribe
    fun onEvent(ev: OrderCompleteEvent) {
        // A completed order reloads the list with the current filter.
        refresh()
    }

    // ログインしたときの処理
    override fun onLogin() {
        super.onLogin()
        refresh()
    }

    // --------------------
    // APICallback
    // --------------------

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        // Ignores results from requests that are no longer tracked, such as a reply that arrives
        // after a newer `refresh`.
        if (api.invokeID != inquiryInvokeID && api.invokeID != inquiryInvokeID2) {
            return
        }

        // Without paging, each result replaces the list instead of adding to it.
        if (!getSupportedPaging()) {
            rows.clear()
        }

        val count: Int
        if (isPositionInquiryOpen) {
            val f = filter ?: return
            // For the position inquiry, more data exists when the reply has more rows than were
            // requested. For example, 26 rows for an `outputCount` of 25 sets `hasMore`, and all
            // 26 rows are processed. An order-history reply leaves `hasMore` unchanged.
            if (api !is APIGetOrderHistory) hasMore = getSupportedPaging() && (f.outputCount < result.rows.size)
            count = result.rows.size
            this.isFetched = true
        } else {
            // Elsewhere, one extra row beyond `rowsInPage` signals more data. With `rowsInPage`
            // 20, a 21-row reply gives `hasMore` true and adds 20 rows, while a 20-row reply gives
            // false and adds all 20.
            hasMore = getSupportedPaging() && (rowsInPage < result.rows.size)
            count = if (hasMore) rowsInPage else result.rows.size
            this.isFetched = true
        }

        if (isPositionInquiryOpen) {//ポジション一覧画面の場合
            // The position list reply carries the whole enlarged count, so it replaces `rows`. The
            // order-history reply is only stored. Returning early leaves `inquiryInvokeID`, the
            // list and the progress indicator for the position reply to handle.
            if(api is APIGetPositionList) {
                rows.clear()
            }else if(api is APIGetOrderHistory) {
                historyRowsData = result.rows.toMutableList()
                return
            }
        }

        // The catch ends the loop early if the reply holds fewer rows than `count`. Rows added up
        // to that point are kept.
        try {

            var i = 0
            while (i < count) {
                val row = result.rows[i]
                // `count` counts raw reply rows, so rows rejected by `isAvailableRow` make the
                // list shorter than `count`.
                if (isAvailableRow(row)) {
                    when(row){
                        is APIGetPositionSummary.Row->{
                            // In normal mode the checkbox is hidden (0). In selection mode a
                            // summary row that matches a saved selection by currency pair and
                            // buy/sell name is checked (2), and every other row is unchecked (1).
                            when(displayMode){
                                NGListFragment.DisplayMode.NOMAL ->{
                                    (row as APIGetPositionSummary.Row).checkBox = 0
                                }
                                NGListFragment.DisplayMode.SELECT_SETTLEMENT->{
                                    if(selectPositionSummaryRows.size > 0) {
                                        // The loop stops at the first match. Before a match, a
                                        // non-matching entry sets 1 only if the row is not already
                                        // 2.
                                        for (summaryRow in selectPositionSummaryRows) {
                                            if(summaryRow.value.currencyPairCode == row.currencyPairCode && summaryRow.value.buySellName == row.buySellName) {
                                                (row as APIGetPositionSummary.Row).checkBox = 2
                                                break
                                            }
                                            if((row as APIGetPositionSummary.Row).checkBox != 2){
                                                (row as APIGetPositionSummary.Row).checkBox = 1
                                            }
                                        }
                                    } else {
                                        (row as APIGetPositionSummary.Row).checkBox = 1
                                    }
                                    isSelectRowOpenRunning = false
                                }
                            }
                        }
                        is APIGetPositionList.Row->{
                            when(displayMode){
                                NGListFragment.DisplayMode.NOMAL ->{
                                    (row as APIGetPositionList.Row).checkBox = 0
                                }
                                NGListFragment.DisplayMode.SELECT_SETTLEMENT->{
                                    if(selectPositionListRows.size > 0) {
                                        for (listRow in selectPositionListRows) {
                                            // Position rows are matched to saved selections by
                                            // execution number only.
                                            if(listRow.value.execNumber == row.execNumber) {
                                                (row as APIGetPositionList.Row).checkBox = 2
                                                break
                                            }
                                            if((row as APIGetPositionList.Row).checkBox != 2){
                                                (row as APIGetPositionList.Row).checkBox = 1
                                            }
                                        }
                                    } else {
                                        (row as APIGetPositionList.Row).checkBox = 1
                                    }
                                    isSelectRowOpenRunning = false
                                }
                            }
                        }
                    }
                    rows.add(row)
                }
                ++i
            }
        } catch (e: IndexOutOfBoundsException) {
            App.d(e)
        }

        // Publishes the list and calls the subclass hook. Zeroing `inquiryInvokeID` here is what
        // lets `refreshMore` send the next page request.
        rowsData = rows
        onPostReceiveResult()
        updatedTime = result.time
        endPullToRefresh()
        inquiryInvokeID = 0

        reloadData(true)
        dismissProgress()
    }

    open fun onPostReceiveResult() {
    }

    // --------------------
    // Override
    // --------------------
    override val usePullToRefresh: Boolean get() = true

    override val useFloatingFooter: Boolean get() = true

    /**
     * Chooses the layout per index. An empty list uses the no-results layout. The index one past
     * the last row uses the more layout while `hasMore` is set. Every other index uses the
     * subclass's row layout.
     */
    override fun rowLayoutID(index: Int): Int {
        if (rows.isEmpty()) return R.layout.row_no_results
        if (hasMore && index == rows.size) return R.layout.row_more
        return inquiryRowLayoutID()
    }

    /**
     * A no-results row needs no setup. Data rows cache their `InquiryRowView` in the row's tag so
     * the lookup happens once per row view. The page is set before the data is bound.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        App.d(index.toString() + " " + row.javaClass.simpleName)
        if (row is NoResultsRow) {

        } else if (row is MoreRow) {
            val label = row.titleLabel
            if (label != null) {
                // "FetchMore" is a format string, filled in here with `rowsInPage`.
                val txt = String.format("FetchMore".getLocalized(), rowsInPage)
                label.text = txt
            }
        } else {
            var r = row.tag as? InquiryRowView
            if (r == null) {
                r = row.findViewById(R.id.row_view)
                row.tag = r
            }
            r?.page = page
            r?.setResultRow(rows[index])
        }
    }

    /**
     * Reaching the trailing more-row by scrolling is what starts loading the next page.
     */
    override fun onAppearRow(row: NGListRow, index: Int) {
        super.onAppearRow(row, index)
        if (hasMore && index == rows.size) {
            refreshMore()
        }
    }

    override fun onPullToRefresh() {
        // Zeroes the ID before `refresh`, which also cancels both requests through `stopAPI`.
        inquiryInvokeID = 0
        refresh()
    }

    override fun onPullToModeRefresh() {
        // In selection mode a pull leaves the mode and reloads, through the cancel routine's own
        // display-mode check.
        SelectSettlementModeCancel(this)
    }

    /**
     * Returns 1 for a fetched but empty list (the no-results row), 0 before the first fetch, and
     * the row count plus 1 when a more-row follows.
     */
    override fun numberOfRows(): Int {
        if (rows.isEmpty() && isFetched) {
            return 1
        }
        if (rows.isEmpty()) {
            return 0
        }
        if (hasMore) {
            return rows.size + 1
        }
        return rows.size
    }
    // --------------------
    // protected
    // --------------------
    /**
     * データの追加取得用パラメータを返す。最後に取得したデータが渡される
     */
    protected open fun getFetchMoreParam(lastRow: BaseRow): Map<String, String>? {
        // Null means the next-page request is built with no continuation parameters.
        return null
    }
    /**
     * 一覧に表示する行かどうかを返す
     */
    protected open fun isAvailableRow(row: BaseRow): Boolean {
        // The default keeps every row. Subclasses override this to drop rows from the reply before
        // they are added.
        return true
    }
    // --------------------
    // abstract
    // --------------------
    /**
     * rowLayoutID
     */
    protected abstract fun inquiryRowLayoutID(): Int
    /**
     * 行ビューを生成する
     */
    protected abstract fun createRowView(): InquiryRowView

    // --------------------
    // Override
    // --------------------
    override val layoutID: Int get() = R.layout.fragment_inquiry_child
}
