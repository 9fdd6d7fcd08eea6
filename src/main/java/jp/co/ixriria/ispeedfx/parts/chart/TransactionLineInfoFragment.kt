/*
 * Shows one detail page for each tapped transaction line row in a ViewPager, with prev/next
 * buttons, an "n/total" counter, a title that depends on the row type, and a close button. The
 * adapter turns transactionLineTapList into TransactionLineInfoContentsView pages and stores them
 * in the shared TransactionLineInfoDialog.viewList. The pager, the counter and the prev/next
 * buttons all read that list, and onDestroyView empties it. A callback from the adapter's
 * setPrimaryItem keeps pagePosition in step with the page on screen. Each page's buttons open
 * settlement or inquiry screens through Commander, start RelayActivity intents, or post an
 * EventBus event, depending on the row type.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.draw.TransactionType
import jp.co.ixriria.ispeedfx.dialogs.TransactionLineInfoDialog
import jp.co.ixriria.ispeedfx.dialogs.TransactionModeEvent
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.SpeedPanel
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import org.greenrobot.eventbus.EventBus

class TransactionLineInfoFragment : Fragment() {
    var pager: ViewPager? = null
    /**
     * Scratch map for handing one summary row to App.setSelectSettlementTempData. It only ever
     * gets key 0 and is cleared right after the hand-over, so it holds no entry between taps.
     */
    var selectPositionSummaryRows: MutableMap<Int, APIGetPositionSummary.Row> = mutableMapOf()
    /**
     * Rows to show, one page each. They must be set before onViewCreated, because the adapter
     * reads a snapshot of this list only once, when it is built.
     */
    var transactionLineTapList: MutableList<BaseRow> = mutableListOf()
    var prevButton: Button? = null
    var nextButton: Button? = null
    var tapDataCount: TextView? = null
    var panelTitle: TextView? = null
    var closeButton: NGButton? = null
    /**
     * lateinit: it must be assigned before the close button is tapped, or reading chart.isTick
     * throws UninitializedPropertyAccessException.
     */
    lateinit var chart: NGChartView
    var buttonClickListener: ButtonClickListener? = null
    /**
     * Zero-based index of the current page. Only the adapter's page-change callback writes it, and
     * the prev/next buttons and the counter read it.
     */
    var pagePosition: Int = 0
    /**
     * Read only by the close button, which uses its visibility to decide whether to show the
     * chart's trend line menu again.
     */
    var speedPanel: SpeedPanel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        App.Debug("onCreate ${savedInstanceState != null}")
        // The saved state is not passed on, so the superclass always starts as if fresh.
        super.onCreate(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        App.Debug("onCreateView ${savedInstanceState != null}")
        return inflater.inflate(R.layout.fragment_transaction_line_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.Debug("onViewCreated ${savedInstanceState != null}")
        super.onViewCreated(view, savedInstanceState)

        // The order matters: setupPager and setButton rely on the views that setView finds, and
        // each returns or does nothing quietly when a view is null.
        setView(view)
        setupPager()
        setButton()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        // The pages are built again in onViewCreated, so the shared list is released here.
        TransactionLineInfoDialog.viewList.clear()
        super.onDestroyView()
    }

    fun setView(view: View) {
        pager = view.findViewById(R.id.pager)
        prevButton = view.findViewById(R.id.prev)
        nextButton = view.findViewById(R.id.next)
        tapDataCount = view.findViewById(R.id.tapDataCount)
        panelTitle = view.findViewById(R.id.transactionLineInfoTitle)
        closeButton = view.findViewById(R.id.closeButton)
    }

    fun setPanelTitle(title: String){
        panelTitle?.text = title
    }

    fun setupPager() {
        var pager = pager ?: return

        // Keeps one page on each side of the current page ready. Pages are never removed anyway,
        // because destroyItem does nothing.
        pager.offscreenPageLimit = 1

        val adapter = PagerAdapter()
        // The adapter calls this from setPrimaryItem with the current index, so the counter and
        // title follow both swipes and button presses.
        adapter.onPageChangedCallback = {
            pagePosition = it

            val view = TransactionLineInfoDialog.viewList[it] as TransactionLineInfoContentsView

            // データカウント表示
            tapDataCount?.text = "${pagePosition + 1}/${TransactionLineInfoDialog.viewList.size}"

            // パネルタイトル設定
            when(view.type){
                TransactionType.SUMMARY -> { setPanelTitle("\u5efa\u7389(\u5e73\u5747)") }
                TransactionType.LIST -> { setPanelTitle("\u5efa\u7389(\u500b\u5225)") }
                TransactionType.ORDER -> { setPanelTitle("\u6ce8\u6587") }
                else -> {}
            }
        }
        pager.adapter = adapter
    }

    fun setButton(){
        // 左ボタン操作
        prevButton?.setOnClickListener {
            // The same as pagePosition > 0: on the first page (0 + 1 = 1) nothing happens.
            if (pagePosition + 1 > 1) {
                pager?.setCurrentItem(pagePosition - 1,true)
            }
        }

        // 右ボタン操作
        nextButton?.setOnClickListener {
            // Moves only when a next page exists: with 3 pages, index 2 gives 3 < 3, which is
            // false, so the last page stays.
            if (pagePosition + 1 < TransactionLineInfoDialog.viewList.size) {
                pager?.setCurrentItem(pagePosition + 1,true)
            }
        }

        // ✕ボタン
        closeButton?.setOnClickListener{
            // Only hides the fragment's root view. The pager and its pages stay as they are, ready
            // to be shown again.
            requireView().visibility = View.GONE
            // The trend line menu comes back only when the speed panel is hidden and the chart is
            // not in tick mode. A null speedPanel fails the check, so the menu is not shown.
            if (speedPanel?.visibility == View.GONE && !chart.isTick) {
                chart.trendLineMenuVisible()
            }
        }
    }

    /**
     * Builds every page eagerly in init and serves them by index from the shared viewList instead
     * of creating them on demand.
     */
    private inner class PagerAdapter internal constructor() : androidx.viewpager.widget.PagerAdapter() {
        var view: TransactionLineInfoContentsView? = null
        var position: Int = 0
        /**
         * Indexes whose views are already attached to the container, so instantiateItem never adds
         * the same view twice.
         */
        var positionList: MutableList<Int> = mutableListOf()
        var onPageChangedCallback:((Int) -> Unit)? = null

        init {
            // Emptied first so that the indexes in viewList match the order of
            // transactionLineTapList.
            TransactionLineInfoDialog.viewList.clear()
            // The fragment must be attached here, otherwise the !! throws.
            val context = context!!

            // Iterates over a copy, so changes to transactionLineTapList during the build do not
            // affect it. Rows of any other type still get a page, but with no type, title, values
            // or buttons set.
            transactionLineTapList.toList().forEach{ row ->
                view = TransactionLineInfoContentsView(context)
                when(row){
                    is APIGetPositionSummary.Row -> {
                        view?.type = TransactionType.SUMMARY
                        view?.setInfoTitle(row)
                        view?.setInfoValue(row)
                        view?.setButton(row)
                    }
                    is APIGetPositionList.Row -> {
                        view?.type = TransactionType.LIST
                        view?.setInfoTitle(row)
                        view?.setInfoValue(row)
                        view?.setButton(row)
                    }
                    is APIGetOrderHistory.Row -> {
                        view?.type = TransactionType.ORDER
                        view?.setInfoTitle(row)
                        view?.setInfoValue(row)
                        view?.setButton(row)
                    }
                }

                // ボタンイベント設定
                view?.buttonClickListener = object : ButtonClickListener, TransactionLineInfoDialog.ButtonClickListener {
                    override fun onClickSelectSettlementAll() {
                        row as APIGetPositionSummary.Row
                        // All four selection handlers do the same thing: the single summary row
                        // goes in at key 0, is handed to App, and then the map is cleared before
                        // the selection screen opens.
                        selectPositionSummaryRows.put(0,row)
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                        selectPositionSummaryRows.clear()

                        Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")
                    }

                    override fun onClickSelectSettlementStreaming() {
                        row as APIGetPositionSummary.Row
                        selectPositionSummaryRows.put(0,row)
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                        selectPositionSummaryRows.clear()

                        Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")
                    }

                    override fun onClickSelectSettlementLeaveOrder() {
                        row as APIGetPositionSummary.Row
                        selectPositionSummaryRows.put(0,row)
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                        selectPositionSummaryRows.clear()

                        Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")
                    }

                    override fun onClickSelectSettlementOCO() {
                        row as APIGetPositionSummary.Row
                        selectPositionSummaryRows.put(0,row)
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                        selectPositionSummaryRows.clear()

                        Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")
                    }

                    override fun onClickSettlementStreaming() {
                        row as APIGetPositionList.Row
                        val bundle = Bundle()
                        val order = SettlementStreamingOrder()

                        // 建玉から最大注文可能数量を計算
                        order.currencyPairCode = row.currencyPairCode
                        // The full orderable amount of this position becomes the order quantity.
                        order.quantity = row.getOrderableAmount()
                        // Set when the amount is not a whole multiple of 10000: 25000 % 10000 =
                        // 5000, so it is true, while 30000 gives 0, so it is false.
                        order.is1000 = row.getOrderableAmount() % 10000 != 0
                        // The order settles only this one position.
                        order.positions = listOf(SettlementPosition(row))

                        // 決済注文実行
                        bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                        // The order goes through as a nested bundle under ArgumentKeys.ORDER, and
                        // RelayActivity is told to show the ORDER target.
                        val intent = RelayActivity.createIntent(context, RelayTarget.ORDER, bundle)
                        startActivityForResult(intent, 0)
                    }

                    override fun onClickSettlementLeaveOrder() {
                        row as APIGetPositionList.Row
                        val bundle = Bundle()
                        val order = SettlementLeaveOrder()

                        // 建玉から最大注文可能数量を計算
                        order.currencyPairCode = row.currencyPairCode
                        // The same quantity and is1000 rule as the streaming settlement, for
                        // example 25000 gives is1000 true.
                        order.quantity = row.getOrderableAmount()
                        order.is1000 = row.getOrderableAmount() % 10000 != 0
                        order.positions = listOf(SettlementPosition(row))

                        // 決済注文実行
                        bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                        val intent = RelayActivity.createIntent(context, RelayTarget.ORDER, bundle)
                        startActivityForResult(intent, 0)
                    }

                    override fun onClickSettlementOCO() {
                        row as APIGetPositionList.Row
                        val bundle = Bundle()
                        val order = SettlementOCOOrder()

                        // 建玉から最大注文可能数量を計算
                        order.currencyPairCode = row.currencyPairCode
                        // The same quantity and is1000 rule as the other settlement handlers, here
                        // for an OCO order.
                        order.quantity = row.getOrderableAmount()
                        order.is1000 = row.getOrderableAmount() % 10000 != 0
                        order.positions = listOf(SettlementPosition(row))

                        // 決済注文実行
                        bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                        val intent = RelayActivity.createIntent(context, RelayTarget.ORDER, bundle)
                        startActivityForResult(intent, 0)
                    }

                    override fun onClickInquiryPosition() {
                        row as APIGetPositionSummary.Row
                        // 建玉照会
                        val symbol = row.currencyPairCode
                        // The currency pair and the buy/sell code string are passed as arguments
                        // of the open command, so the inquiry screen opens filtered to this
                        // position.
                        val buySellType = row.buySellType.codeString
                        Commander.runCommand(
                            "open ${NGFXViews.positionInquiry} $symbol $buySellType", context)
                    }

                    override fun onClickPositionDetail() {
                        row as APIGetPositionList.Row
                        val bundle = Bundle()
                        // The whole row goes through as a bundle for the detail screen.
                        bundle.putBundle(ArgumentKeys.ROW,row.toBundle())

                        val intent = RelayActivity.createIntent(context,RelayTarget.POSITION_DETAIL,bundle)
                        startActivityForResult(intent, 0)
                    }

                    override fun onClickOrderDetail() {
                        row as APIGetOrderHistory.Row
                        val bundle = Bundle()
                        bundle.putBundle(ArgumentKeys.ROW,row.toBundle())

                        // Unlike the other relay intents, this one passes an extra "order_detail"
                        // argument.
                        val intent = RelayActivity.createIntent(context,RelayTarget.ORDER_DETAIL,bundle,"order_detail")
                        startActivityForResult(intent, 0)
                    }

                    override fun onClickOrderCorrect() {
                        row as APIGetOrderHistory.Row
                        // No activity is started here: the correction goes out as an EventBus
                        // event tagged "TransactionLine_OrderCorrection" together with the row,
                        // for whichever subscriber handles it.
                        EventBus.getDefault().post(TransactionModeEvent("TransactionLine_OrderCorrection",row))
                    }

                    override fun onClickOrderCancel() {
                        row as APIGetOrderHistory.Row
                        val bundle = Bundle()
                        // Only the order group number is sent, and the ORDER_CONFIRM target
                        // handles the cancellation.
                        bundle.putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, row.orderGroupNumber)
                        val intent = RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, bundle)
                        startActivityForResult(intent, 0)
                    }
                }

                // The !! cannot fail here, because view was assigned at the top of this same
                // iteration.
                TransactionLineInfoDialog.viewList
                    .add(view!!)
            }
        }

        override fun getCount(): Int {
            // The page count comes from the shared list, so anything that clears it also changes
            // what the pager reports.
            return TransactionLineInfoDialog.viewList.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page's key object is its view, as returned by instantiateItem.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = TransactionLineInfoDialog.viewList[position] as TransactionLineInfoContentsView
            // Attaches a view only the first time its index is requested. Later requests return
            // the view that is already attached.
            if (positionList.contains(position).not()) {
                positionList.add(position)
                container.addView(view)
            }
            return view
        }

        /**
         * Left empty, so pages the pager releases stay in the container, and positionList still
         * marks them as attached.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)

            App.Debug("setPrimaryItem : $position")
            this.position = position

            // Also runs when the pager sets the same page as primary again, so the callback must
            // cope with the same index more than once.
            onPageChangedCallback?.invoke(position)
        }


    }

    /**
     * The page buttons call these. Summary rows use the select-settlement and inquiry handlers,
     * single position rows use the direct settlement and position detail handlers, and order rows
     * use the order detail, correction and cancel handlers.
     */
    interface ButtonClickListener{
        fun onClickSelectSettlementAll()
        fun onClickSelectSettlementStreaming()
        fun onClickSelectSettlementLeaveOrder()
        fun onClickSelectSettlementOCO()
        fun onClickInquiryPosition()
        fun onClickPositionDetail()
        fun onClickOrderDetail()
        fun onClickOrderCorrect()
        fun onClickOrderCancel()
        fun onClickSettlementStreaming()
        fun onClickSettlementLeaveOrder()
        fun onClickSettlementOCO()
    }
}
