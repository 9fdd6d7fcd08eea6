/*
 * Drives a settlement screen that closes positions chosen on a previous screen, either as summary
 * rows (one per currency pair and side) or as individual position rows, handed over through App's
 * temporary selection store. onViewCreated picks one of four display types from that selection and
 * starts P/L polling with interval 1.0. For a single pair and side it builds an order object and a
 * nested list fragment whose rows come from the shared rowItems array. The companion object holds
 * the order, the bid/ask labels, the live rates and the selection, so both fragments read and
 * write the same state. Submission always ends in settlementSubmit, reached from the done button
 * or from an EventBus event posted by the nested list.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.def.OrderDef
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIGetSettleOrderData
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderPosition
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderSummary
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.price_label.SimplePriceLabel
import jp.co.ixriria.ispeedfx.order.OrderAfterDialogListAdapter
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.SettlementPositionSummary
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellLabelRow
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellRow
import jp.co.ixriria.ispeedfx.order.row.OrderChartPriceSetRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderOCOPatternRow
import jp.co.ixriria.ispeedfx.order.row.OrderParameterRow
import jp.co.ixriria.ispeedfx.order.row.OrderQuantityRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.order.row.OrderSlippageRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingOrderLockRow
import jp.co.ixriria.ispeedfx.order.row.OrderTitleRow
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SelectSettlementFragment : NGFragment() {

    /**
     * State kept here belongs to the process, not to one fragment instance. The nested
     * SelectSettlementOrderFragment holds no reference to its parent, so it reads order, rowItems,
     * the labels and the rates from these fields, and the parent writes them. onDestroy resets
     * only the two selection maps; the other fields keep their last values until they are
     * overwritten.
     */
    companion object {

        /**
         * Key in App.globalStore for the skip-confirmation switch. onViewCreated reads it with a
         * default of true, and every toggle writes it back.
         */
        val SELECT_SETTLEMENT_CONFIRM_OMIT_KEY = "SelectSettlementConfirmOmitKey"

        /**
         * Order currently shown and submitted. initOrder and segmentedChange replace it with a
         * fresh object each time they run, so a reference captured earlier (as onTapChartPriceSet
         * does) can be compared with it to detect a switch.
         */
        var order: Order? = null
        /**
         * Shared so that both fragments can attach listeners to it. confirmOmitSwitchChange
         * force-unwraps it, so it must be bound before that method runs.
         */
        var confirmOmitSwitch: SwitchCompat? = null
        /**
         * Confirm button of the OrderConfirmRow inside the nested list. onSetupRow sets it so that
         * switch toggles relabel it together with doneConfirmButton.
         */
        var orderRowConfirmButton: Button? = null
        var doneConfirmButton: Button? = null
        /**
         * The bid/ask labels live in the nested fragment's layout but the parent's rate handlers
         * write to them, so they are kept here. Both stay null until the nested view exists, and
         * every write goes through ?. calls.
         */
        var bidLabel: SimplePriceLabel? = null
        var askLabel: SimplePriceLabel? = null

        /**
         * Latest raw rates from the settle-order-data poll; NaN means no quote has arrived yet.
         * streamingSetRate and commonSetRate return early while either is NaN, and the streaming
         * enable check stays false.
         */
        var settlementBid = Double.NaN
        var settlementAsk = Double.NaN

        /**
         * Row types the nested list renders. numberOfRows, heightForRow, rowLayoutID and
         * onSetupRow all index into it, so it must be swapped before reloadData is called, as
         * segmentedChange does.
         */
        var rowItems = OrderDef.ORDER_ROWS[OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER] ?: emptyArray()

        /**
         * Selection keyed as App handed it over; onViewCreated fills only one of the two maps.
         * Several methods choose summary or list behaviour by checking which map has entries, and
         * they test the summary map first.
         */
        var selectPositionSummaryRows = mutableMapOf<Int, APIGetPositionSummary.Row>()
        var selectPositionListRows = mutableMapOf<Int, APIGetPositionList.Row>()
        /**
         * Invoke ID of the polled settle-order-data request; stopRateAPI stops it and resets it to
         * 0.
         */
        var rateInvokeID = 0

        /**
         * Sets the label of both confirm buttons from the switch state. Skipping confirmation uses
         * key MSG_1002; otherwise it uses key ConfirmOrder. On a demo login the DemoSuffix string
         * is appended. Example: switch on with a demo login gives getLocalized("MSG_1002") +
         * getLocalized("DemoSuffix").
         */
        private fun confirmOmitSwitchChange() {
            if (confirmOmitSwitch!!.isChecked) {
                if (App.isDemoLogin()) {
                    doneConfirmButton?.text = getLocalized("MSG_1002") + getLocalized("DemoSuffix")
                    orderRowConfirmButton?.text = getLocalized("MSG_1002") + getLocalized("DemoSuffix")
                } else {
                    doneConfirmButton?.text = getLocalized("MSG_1002")
                    orderRowConfirmButton?.text = getLocalized("MSG_1002")
                }
            } else if (App.isDemoLogin()) {
                doneConfirmButton?.text = getLocalized("ConfirmOrder") + getLocalized("DemoSuffix")
                orderRowConfirmButton?.text = getLocalized("ConfirmOrder") + getLocalized("DemoSuffix")
            } else {
                doneConfirmButton?.text = getLocalized("ConfirmOrder")
                orderRowConfirmButton?.text = getLocalized("ConfirmOrder")
            }
        }
    }
    /**
     * Aggregate of the positions to be closed for one currency pair and side. positionAmount sums
     * the raw amounts and quantity sums the orderable amounts. SelectSettlementOrder takes
     * positionAmount, while the streaming, leave and OCO orders take quantity.
     */
    data class SelectSettlementOrderItem(
        val currencyPairCode: Int,
        val buySellType: BuySellCode,
        val positionAmount: Int,
        val quantity: Int,
        val settlementPositionList: List<SettlementPosition>
    )

    /**
     * Order style chosen with the segmented control. The declaration order matches segment indices
     * 0 to 3 as segmentedChange handles them.
     */
    enum class SettlementOrderType {
        SELECT,
        STREAMING,
        LEAVE_ORDER,
        OCO;
    }

    /**
     * SINGLE_* means every selected row shares one currency pair and one side, which enables the
     * segmented order types. MULTI_* limits the screen to whole settlement. SUMMARY or LIST
     * follows the row type of the handed-over selection.
     */
    enum class DisplayType {
        SINGLE_SUMMARY,
        SINGLE_LIST,
        MULTI_SUMMARY,
        MULTI_LIST
    }

    // ********************
    // API
    // ********************
    var positionSummaryInvokeID = 0
    /**
     * Invoke IDs of running API calls. onReceiveResult routes each result by comparing the call's
     * invokeID with these fields, and stopPlAPI resets the first two to 0.
     */
    var positionListInvokeID = 0
    /**
     * One-shot position list fetched only for SINGLE_SUMMARY; in that mode its result is what
     * builds the order fragment.
     */
    var settlementOrderPositionListInvokeID = 0
    var multiBandInfoInvokeID = 0
    /**
     * Spread row that streamingSetRate finds for the current pair and order quantity; its bid and
     * ask spreads are added to the raw rates.
     */
    var multiBandRow: APIGetMultibandSetting.Row? = null

    // ********************
    // Data
    // ********************
    var plTotalTitleText: TextView? = null
    var plTotalText: TextView? = null
    var plTotalUnitText: TextView? = null
    var confirmOmitSwitchTitle: TextView? = null
    var settlementOrderTypeSegmented: SegmentedControl? = null
    var selectSettlementSubmitArea: ScrollView? = null

    // ********************
    // Internal Data
    // ********************
    var messageConfirmLabel: TextView? = null
    /**
     * Selects the submit builder that settlementSubmit uses. Only segmentedChange sets it, so
     * multi-selection screens keep SELECT.
     */
    var settlementOrderType: SettlementOrderType = SettlementOrderType.SELECT
    var displayType: DisplayType = DisplayType.SINGLE_SUMMARY
    /**
     * Starting segment, read from App.selectSettlementSegmentedIndex in onViewCreated and applied
     * once the order fragment exists.
     */
    var segmentedIndex: Int = 0
    /**
     * Nested list fragment. It stays null for MULTI types, and for SINGLE_SUMMARY until the
     * position list arrives, so callers reach it through ?. calls.
     */
    var orderFragment: SelectSettlementOrderFragment? = null
    /**
     * Latest multiband rows from the APIGetMultibandSetting result; the list is empty until the
     * first result arrives.
     */
    private var multiBandInfo: List<BaseRow> = ArrayList()
    var orderLayoutBase: LinearLayout? = null
    var rootView: View? = null

    /**
     * Marker event posted by the nested fragment's confirm paths; onEvent handles it by submitting
     * on the parent.
     */
    class SelectSettlementSubmitEvent


    /**
     * The setup order matters here. The button labels are set before the switch listener is
     * attached. The selection is consumed from App before any API starts. displayType is decided
     * before startPlAPI and getOrderInfoAPI, which both branch on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->
            val bindView = view

            orderLayoutBase = view.findViewById(R.id.select_settlement_order_layout_base)
            rootView = bindView
            plTotalTitleText = bindView.findViewById(R.id.pl_total_title_labe)
            plTotalText = bindView.findViewById(R.id.pl_total_value)
            plTotalUnitText = bindView.findViewById(R.id.pl_total_value_unit)
            confirmOmitSwitchTitle = bindView.findViewById(R.id.confirm_omit_switch_title_label)
            confirmOmitSwitch = bindView.findViewById(R.id.confirm_omit_switch)
            settlementOrderTypeSegmented = bindView.findViewById(R.id.settlement_order_type_segment)
            selectSettlementSubmitArea = bindView.findViewById(R.id.select_settlement_submit_area)
            doneConfirmButton = bindView.findViewById(R.id.done_confirm)
            messageConfirmLabel = bindView.findViewById(R.id.message_confirm)

            plTotalTitleText?.text = getLocalized("SelectSettlementPlTotalTitle")
            plTotalUnitText?.text = Def.BOOK_CCY_NAME
            confirmOmitSwitchTitle?.text = getLocalized("SelectSettlementConfirmOmitSwitchTitle")

            messageConfirmLabel?.text = getLocalized("SelectSettlementConfirm")

            // A default of true means confirmation is skipped unless the user turned the switch
            // off on an earlier visit.
            confirmOmitSwitch!!.isChecked = App.globalStore.boolean(SELECT_SETTLEMENT_CONFIRM_OMIT_KEY, true)
            confirmOmitSwitchChange()
            // Each toggle relabels the buttons and persists the state at once, so the choice
            // survives leaving the screen.
            confirmOmitSwitch!!.setOnCheckedChangeListener { _, _ ->
                confirmOmitSwitchChange()
                App.globalStore[SELECT_SETTLEMENT_CONFIRM_OMIT_KEY] = confirmOmitSwitch!!.isChecked
                App.saveRootStore()
            }

            // ヘッダー部分を一旦隠す
            orderLayoutBase?.visibility = View.GONE

            segmentedIndex = App.selectSettlementSegmentedIndex
            val selectSettlementTempData = App.getSelectSettlementTempData()
            // The temporary store is emptied as soon as it is read. Only the back paths and the
            // chart shortcut refill it, putting the current selection back for the previous screen
            // or for a later return.
            App.clearSelectSettlementTempData()
            // Only the first entry's type is inspected; the whole map is then cast to that row
            // type, so all entries are expected to share it.
            val firstKey = selectSettlementTempData.keys.firstOrNull() ?: run {
                // 何もないので、戻る
                finish()
                return
            }
            val data = selectSettlementTempData[firstKey] ?: return
            if (data is APIGetPositionSummary.Row) {
                selectPositionSummaryRows = selectSettlementTempData as MutableMap<Int, APIGetPositionSummary.Row>
            } else if (data is APIGetPositionList.Row) {
                selectPositionListRows = selectSettlementTempData as MutableMap<Int, APIGetPositionList.Row>
            }
            // Reselects the bottom tab recorded in App.beforeTab, when one was recorded.
            App.beforeTab?.let { beforeTab ->
                (App.context as MainActivity).selectTab(beforeTab)
            }
            // Example: summary rows for pair 1 BUY and pair 1 SELL give MULTI_SUMMARY. A single
            // row, or rows that all have pair 1 BUY, give SINGLE_SUMMARY.
            if (selectPositionSummaryRows.isNotEmpty()) {
                // 1通貨＆1売買区分か複数通貨 or 複数売買区分を判別
                displayType = if (isOneCurrencyPairAndOneBuySellSummary(selectPositionSummaryRows)) {
                    DisplayType.SINGLE_SUMMARY
                } else {
                    DisplayType.MULTI_SUMMARY
                }
            } else if (selectPositionListRows.isNotEmpty()) {
                // 1通貨＆1売買区分か複数通貨 or 複数売買区分を判別
                displayType = if (isOneCurrencyPairAndOneBuySellList(selectPositionListRows)) {
                    DisplayType.SINGLE_LIST
                } else {
                    DisplayType.MULTI_LIST
                }
            } else {
                // 何もないので、戻る
                finish()
            }

            // P/L polling starts for every display type; getOrderInfoAPI requests data only for
            // SINGLE_SUMMARY.
            startPlAPI(displayType)
            getOrderInfoAPI(displayType)

            when (displayType) {
                DisplayType.SINGLE_SUMMARY -> {
                    // 建玉一覧の取得後に注文画面を設定する
                }
                // A position-list selection already carries the rows the order needs. The nested
                // fragment, the segments and the rate poll therefore start at once, in the same
                // sequence onReceiveResult uses for SINGLE_SUMMARY.
                DisplayType.SINGLE_LIST -> {
                    orderFragment = setOrderFragment()
                    initOrder()
                    changeSettlementOrderType(orderFragment!!)
                    segmentedChange(segmentedIndex, orderFragment!!)
                    startRateAPI()
                }
                else -> {
                    // MULTI types get no nested fragment and no rate poll; the screen offers only
                    // whole settlement through the done button.
                    initOrder()
                    // 複数選択の場合は、セグメントの変更を不可にする
                    settlementOrderTypeSegmented?.visibility = View.GONE
                }
            }

            // With the switch on, the order is submitted at once. Otherwise the order is
            // serialised with toBundle and opened on the confirm screen through RelayActivity. A
            // null order shows a system error instead.
            doneConfirmButton?.setOnClickListener {
                if (confirmOmitSwitch!!.isChecked) {
                    settlementSubmit()
                } else {
                    val orderData = order?.toBundle() ?: run {
                        showSystemError(context)
                        return@setOnClickListener
                    }
                    val bundle = Bundle().apply {
                        putBundle(ArgumentKeys.ORDER, orderData)
                    }
                    startActivityForResult(
                            RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, bundle, "confirm"), 0)
                }
            }

            // 戻るボタン
            view.isFocusableInTouchMode = true
            view.requestFocus()
            // The back key is handled only on ACTION_DOWN, so one press acts once. The current
            // selection is handed back to App before finishing so the previous screen can restore
            // what was chosen. Other keys return false and pass on.
            view.setOnKeyListener { _, keyCode, event ->
                return@setOnKeyListener if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_DOWN)) {
                    if (selectPositionSummaryRows.isNotEmpty()) {
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                    } else if (selectPositionListRows.isNotEmpty()) {
                        App.setSelectSettlementTempData(selectPositionListRows)
                    }
                    finish()
                    true
                } else {
                    false
                }
            }
        }
    }


    /**
     * Restarts the polling that onPause stopped. Rate polling needs an order, so it is skipped
     * until one exists, for example while SINGLE_SUMMARY still waits for its position list.
     */
    override fun onResume() {
        super.onResume()
        startPlAPI(displayType)
        if (displayType == DisplayType.SINGLE_SUMMARY || displayType == DisplayType.SINGLE_LIST) {
            order ?: return
            startRateAPI()
        }
    }

    /**
     * Stops the P/L and rate polls while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopPlAPI()
        stopRateAPI()
    }

    /**
     * The selection maps live in the companion, so they are emptied here; a later instance then
     * starts without this screen's rows.
     */
    override fun onDestroy() {
        super.onDestroy()
        resetSelectPositionRows()
    }

    private fun resetSelectPositionRows() {
        selectPositionSummaryRows = mutableMapOf()
        selectPositionListRows = mutableMapOf()
    }

    /**
     * Shows the completion dialog. The title is the server message when one is given, otherwise
     * the MSG_1551 text. The click handler matches the four entries by position 0 to 3, so their
     * order must stay in step with that when block. Back-press cancel and outside-tap cancel are
     * both disabled.
     */
    private fun showCompletion(serverMessage: String? = null) {
        context?.let { context ->
            App.clearTransactionLineInfoDialog()

            val builder = AlertDialog.Builder(context)
            // Disabling the done button stops a second submit while the dialog is up.
            doneConfirmButton?.isEnabled = false
            builder.setTitle(serverMessage ?: getLocalized("MSG_1551"))
            val listViewArray: MutableList<CharSequence> = mutableListOf()
            listViewArray.add(getLocalized("ToOrderInquiry"))
            listViewArray.add(getLocalized("ToContractInquiry"))
            listViewArray.add(getLocalized("ToPositionInquiry"))
            listViewArray.add(getLocalized("ToSingleChart"))
            val adapter = OrderAfterDialogListAdapter(requireContext(), listViewArray)
            val listView = ListView(context)
            listView.adapter = adapter
            builder.setView(listView)
            val dialog = builder.create()
            // Each choice finishes this screen before opening the target view through Commander,
            // then closes the dialog.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> {
                        finish()
                        Commander.runCommand("open ${NGFXViews.orderInquiry}")
                    }
                    1 -> {
                        finish()
                        Commander.runCommand("open ${NGFXViews.contractInquiry}")
                    }
                    2 -> {
                        finish()
                        Commander.runCommand("open ${NGFXViews.positionInquiry}")
                    }
                    3 -> {
                        finish()
                        Commander.runCommand("open ${NGFXViews.singleChart}")
                    }
                }
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Replaces whatever is in the order container with a new list fragment tagged
     * SelectSettlementOrder, and registers a toolbar refresh to run once the transaction has been
     * applied. reloadData(true) is then called on the new fragment straight away.
     */
    private fun setOrderFragment(): SelectSettlementOrderFragment {
        val fragment = SelectSettlementOrderFragment()

        val fm = childFragmentManager
        val tr = fm.beginTransaction()
        tr.replace(R.id.select_settlement_order_layout_base, fragment, "SelectSettlementOrder")
        tr.commit()
        tr.runOnCommit {
            // ツールバー更新
            this.refreshToolBar()
        }
        fragment.reloadData(true)
        return fragment
    }

    /**
     * Builds a whole-settlement order for the current display type. For SINGLE_SUMMARY it reads
     * getPositionRowsBySummary, so it must run after the position list has arrived.
     */
    private fun initOrder() {
        when (displayType) {
            DisplayType.SINGLE_SUMMARY, DisplayType.MULTI_SUMMARY -> {
                val orderInfo = SelectSettlementOrder()
                setOrderClassPositionSummary(orderInfo)
            }
            DisplayType.SINGLE_LIST, DisplayType.MULTI_LIST -> {
                val orderInfo = SelectSettlementOrder()
                setOrderClassPositionList(orderInfo)
            }
        }
    }

    /**
     * Fills the given order from the summary selection and stores it as the shared order. For
     * SINGLE_SUMMARY and the segment orders, the positions come from the fetched position list;
     * for MULTI_SUMMARY, each selected summary row is wrapped instead. The closing tracking call
     * uses whatever order is shared at the end, even when no branch matched.
     */
    private fun setOrderClassPositionSummary(orderClass: Any) {
        if (orderClass is SelectSettlementOrder) {
            when (displayType) {
                DisplayType.SINGLE_SUMMARY -> {
                    val orderItem = getSummaryOrderItem()
                    orderClass.currencyPairCode = orderItem.currencyPairCode
                    orderClass.buySellValue = orderItem.buySellType
                    // Whole settlement takes the full position amount; the other order types below
                    // take the orderable amount.
                    orderClass.quantity = orderItem.positionAmount
                    orderClass.positions = orderItem.settlementPositionList
                    orderClass.isMulti = false
                    orderClass.settlementType = Order.SettlementType.SELECT_SUMMARY
                    SelectSettlementFragment.order = orderClass
                }
                // No single pair or side exists in this mode, so only positionsSummary, the multi
                // flag and the settlement type are set.
                DisplayType.MULTI_SUMMARY -> {
                    val settlementPositionSummaryList = arrayListOf<SettlementPositionSummary>()
                    selectPositionSummaryRows.forEach {
                        settlementPositionSummaryList.add(SettlementPositionSummary(it.value))
                    }
                    orderClass.positionsSummary = settlementPositionSummaryList
                    orderClass.isMulti = true
                    orderClass.settlementType = Order.SettlementType.SELECT_SUMMARY
                    SelectSettlementFragment.order = orderClass
                }
                else -> {
                }
            }
        } else if (orderClass is SettlementStreamingOrder) {
            val orderItem = getSummaryOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_SUMMARY
            SelectSettlementFragment.order = orderClass
        } else if (orderClass is SettlementLeaveOrder) {
            val orderItem = getSummaryOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_SUMMARY
            SelectSettlementFragment.order = orderClass
        } else if (orderClass is SettlementOCOOrder) {
            val orderItem = getSummaryOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_SUMMARY
            SelectSettlementFragment.order = orderClass
        }

        order?.siteCatalyst()?.let {
            SiteCatalyst.shared.track(it)
        }
    }

    /**
     * List-selection counterpart of setOrderClassPositionSummary. The positions come straight from
     * the selected rows, and isMulti records whether the display type is MULTI_LIST.
     */
    private fun setOrderClassPositionList(orderClass: Any) {
        if (orderClass is SelectSettlementOrder) {
            val orderItem = getListOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.positionAmount
            orderClass.positions = orderItem.settlementPositionList
            orderClass.isMulti = displayType == DisplayType.MULTI_LIST
            orderClass.settlementType = Order.SettlementType.SELECT_LIST
            SelectSettlementFragment.order = orderClass
        } else if (orderClass is SettlementStreamingOrder) {
            val orderItem = getListOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_LIST
            SelectSettlementFragment.order = orderClass
        } else if (orderClass is SettlementLeaveOrder) {
            val orderItem = getListOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_LIST
            SelectSettlementFragment.order = orderClass
        } else if (orderClass is SettlementOCOOrder) {
            val orderItem = getListOrderItem()
            orderClass.currencyPairCode = orderItem.currencyPairCode
            orderClass.buySellValue = orderItem.buySellType
            orderClass.quantity = orderItem.quantity
            orderClass.positions = orderItem.settlementPositionList
            orderClass.settlementType = Order.SettlementType.SELECT_LIST
            SelectSettlementFragment.order = orderClass
        }

        order?.siteCatalyst()?.let {
            SiteCatalyst.shared.track(it)
        }
    }

    /**
     * Position rows returned for the single summary selection, header rows included.
     * onReceiveResult writes them and getSummaryOrderItem reads them.
     */
    var getPositionRowsBySummary = mutableListOf<BaseRow>()

    /**
     * Sums over the fetched rows and skips header rows. The pair and side come from the last row;
     * the request already filtered the rows to one pair and side. Example: amounts 10000 and 5000
     * with orderable amounts 6000 and 5000 give positionAmount 15000 and quantity 11000, plus one
     * SettlementPosition per row holding its orderable amount. With no rows, it returns pair 0,
     * BUY and zeros.
     */
    private fun getSummaryOrderItem(): SelectSettlementOrderItem {
        var currencyPairCode = 0
        var buySellType = BuySellCode.BUY
        var positionAmount = 0
        var quantity = 0
        val settlementPositionList = mutableListOf<SettlementPosition>()
        this.getPositionRowsBySummary.forEach { row ->
            if (row is APIGetPositionList.HeaderRow) {
                // ヘッダー行は対象外
            } else if (row is APIGetPositionList.Row) {
                currencyPairCode = row.currencyPairCode
                buySellType = row.buySellType
                positionAmount += row.positionAmount
                quantity += row.getOrderableAmount()
                settlementPositionList.add(SettlementPosition(row, row.getOrderableAmount()))
            }
        }
        return SelectSettlementOrderItem(
            currencyPairCode,
            buySellType,
            positionAmount,
            quantity,
            settlementPositionList
        )
    }

    /**
     * Same aggregation over the selected list rows. The pair and side come from the last entry
     * iterated; with SINGLE_LIST, all entries share them.
     */
    private fun getListOrderItem(): SelectSettlementOrderItem {
        var currencyPairCode = 0
        var buySellType = BuySellCode.BUY
        var positionAmount = 0
        var quantity = 0
        val settlementPositionList = mutableListOf<SettlementPosition>()
        selectPositionListRows.forEach {
            currencyPairCode = it.value.currencyPairCode
            buySellType = it.value.buySellType
            positionAmount += it.value.positionAmount
            quantity += it.value.getOrderableAmount()
            settlementPositionList.add(SettlementPosition(it.value, it.value.getOrderableAmount()))
        }
        return SelectSettlementOrderItem(
            currencyPairCode,
            buySellType,
            positionAmount,
            quantity,
            settlementPositionList
        )
    }

    /**
     * Labels are in index order (whole settlement, streaming, leave order, OCO), matching
     * segmentedChange. The listener captures the given fragment, so a new fragment from
     * setOrderFragment needs this call again to rebind it.
     */
    private fun changeSettlementOrderType(orderFragment: SelectSettlementOrderFragment) {
        settlementOrderTypeSegmented?.let {
            it.items =
                listOf(
                    getLocalized("AllSettlement"),
                    getLocalized("OrderTypeStreaming"),
                    getLocalized("OrderTypeLeaveOrderL"),
                    getLocalized("OrderTypeOCO")
                )

            // Shows the starting segment; the matching order itself is built by the
            // segmentedChange call that follows in both setup paths.
            it.selectedIndex = segmentedIndex

            it.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    segmentedChange(segmented.selectedIndex, orderFragment)
                }
            }
        }
    }

    /**
     * Switches the order style. It sets settlementOrderType and rowItems, shows or hides the order
     * rows and the done button, builds a new order of the matching class, seeds its rate, and
     * reloads the list. Leave and OCO hide the done button and are submitted from the confirm row
     * in the list. For MULTI types each branch returns before reloadData. A null or unknown index
     * changes nothing but still reloads.
     */
    private fun segmentedChange(index: Int?, orderFragment: SelectSettlementOrderFragment) {
        when (index) {
            0 -> {
                settlementOrderType = SettlementOrderType.SELECT
                // Whole settlement reuses the streaming row set, but the order rows are hidden.
                rowItems = OrderDef.ORDER_ROWS[OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER] ?: emptyArray()

                orderLayoutBase?.visibility = View.GONE

                messageConfirmLabel?.visibility = View.VISIBLE
                doneConfirmButton?.visibility = View.VISIBLE

                doneConfirmButton?.isEnabled = true

                when (displayType) {
                    DisplayType.SINGLE_SUMMARY -> {
                        val orderInfo = SelectSettlementOrder()
                        setOrderClassPositionSummary(orderInfo)
                    }
                    DisplayType.SINGLE_LIST -> {
                        val orderInfo = SelectSettlementOrder()
                        setOrderClassPositionList(orderInfo)
                    }
                    else -> return
                }
            }
            1 -> {
                settlementOrderType = SettlementOrderType.STREAMING
                rowItems = OrderDef.ORDER_ROWS[OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER] ?: emptyArray()

                orderLayoutBase?.visibility = View.VISIBLE

                messageConfirmLabel?.visibility = View.GONE
                doneConfirmButton?.visibility = View.VISIBLE

                when (displayType) {
                    DisplayType.SINGLE_SUMMARY -> {
                        val orderInfo = SettlementStreamingOrder()
                        setOrderClassPositionSummary(orderInfo)
                    }
                    DisplayType.SINGLE_LIST -> {
                        val orderInfo = SettlementStreamingOrder()
                        setOrderClassPositionList(orderInfo)
                    }
                    else -> return
                }
                // The price is seeded from the last quote. The button is enabled only when the
                // positions have quantity and both rates are known.
                streamingSetRate()
                doneConfirmButton?.isEnabled = isStreamingDoneConfirmButtonEnable()
            }
            2 -> {
                settlementOrderType = SettlementOrderType.LEAVE_ORDER
                rowItems = OrderDef.ORDER_ROWS[OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER] ?: emptyArray()

                orderLayoutBase?.visibility = View.VISIBLE

                messageConfirmLabel?.visibility = View.GONE
                doneConfirmButton?.visibility = View.GONE

                // The hidden done button is left enabled because leaveOrderSubmit and ocoSubmit
                // check isEnabled before building their API.
                doneConfirmButton?.isEnabled = true

                when (displayType) {
                    DisplayType.SINGLE_SUMMARY -> {
                        val orderInfo = SettlementLeaveOrder()
                        setOrderClassPositionSummary(orderInfo)
                    }
                    DisplayType.SINGLE_LIST -> {
                        val orderInfo = SettlementLeaveOrder()
                        setOrderClassPositionList(orderInfo)
                    }
                    else -> return
                }
                // Leave and OCO orders get the raw rates with no spread, on the labels and on both
                // rate rows.
                commonSetRate()
            }
            3 -> {
                settlementOrderType = SettlementOrderType.OCO
                rowItems = OrderDef.ORDER_ROWS[OrderKind.SELECT_SETTLEMENT_OCO_ORDER] ?: emptyArray()

                orderLayoutBase?.visibility = View.VISIBLE

                messageConfirmLabel?.visibility = View.GONE
                doneConfirmButton?.visibility = View.GONE

                doneConfirmButton?.isEnabled = true

                when (displayType) {
                    DisplayType.SINGLE_SUMMARY -> {
                        val orderInfo = SettlementOCOOrder()
                        setOrderClassPositionSummary(orderInfo)
                    }
                    DisplayType.SINGLE_LIST -> {
                        val orderInfo = SettlementOCOOrder()
                        setOrderClassPositionList(orderInfo)
                    }
                    else -> return
                }
                commonSetRate()
            }
        }
        // Reloading rebuilds every row from the new rowItems and the new shared order.
        orderFragment.reloadData(true)
    }

    /**
     * Returns true when every row matches the first row's pair code and side, and also for an
     * empty map. Example: pair 1 BUY followed by pair 1 SELL returns false at the second row.
     */
    private fun isOneCurrencyPairAndOneBuySellSummary(itemList: MutableMap<Int, APIGetPositionSummary.Row>): Boolean {
        var tmpCurrencyPairCode = 0
        var tmpBuySellType: BuySellCode = BuySellCode.BUY
        var isFirst = true
        itemList.forEach {
            if (isFirst) {
                tmpCurrencyPairCode = it.value.currencyPairCode
                tmpBuySellType = it.value.buySellType
                isFirst = false
            } else {
                if (tmpCurrencyPairCode != it.value.currencyPairCode || tmpBuySellType != it.value.buySellType) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Same check over position rows instead of summary rows.
     */
    private fun isOneCurrencyPairAndOneBuySellList(itemList: MutableMap<Int, APIGetPositionList.Row>): Boolean {
        var tmpCurrencyPairCode = 0
        var tmpBuySellType: BuySellCode = BuySellCode.BUY
        var isFirst = true
        itemList.forEach {
            if (isFirst) {
                tmpCurrencyPairCode = it.value.currencyPairCode
                tmpBuySellType = it.value.buySellType
                isFirst = false
            } else {
                if (tmpCurrencyPairCode != it.value.currencyPairCode || tmpBuySellType != it.value.buySellType) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Sums the quantities of the streaming order's positions. Both callers reach it only while the
     * shared order is a SettlementStreamingOrder. Example: positions with 6000 and 0 give 6000,
     * which enables the button once both rates are known.
     */
    private fun isStreamingDoneConfirmButtonEnable(): Boolean {
        var quantity = 0
        order.let {
            val orderData = it as SettlementStreamingOrder
            orderData.positions?.forEach {
                quantity += it.quantity
            }
        }
        return quantity > 0 && !settlementBid.isNaN() && !settlementAsk.isNaN()
    }

    /**
     * Prices the streaming order. The spread found for the pair and order quantity is added to
     * each raw rate, the labels are updated, and the order rate takes the adjusted bid for a SELL
     * side and the adjusted ask otherwise. Example: raw bid 150.000 with bidSpread 0.003 gives
     * 150.003. It returns unchanged while either rate is NaN or when no spread row is found.
     */
    private fun streamingSetRate() {
        if (settlementBid.isNaN() || settlementAsk.isNaN()) {
            return
        }
        multiBandRow = MultiBand.getSpread(multiBandInfo, order!!.currencyPairCode!!, order!!.quantityValue) ?: return

        val bid: Double
        val ask: Double

        App.appLog("bid=$settlementBid ask=$settlementAsk bidPlusSpread=${multiBandRow!!.bidSpread} askPlusSpread=${multiBandRow!!.askSpread}")
        if (multiBandRow != null) {
            bid = settlementBid + multiBandRow!!.bidSpread
            ask = settlementAsk + multiBandRow!!.askSpread
        } else {
            bid = settlementBid
            ask = settlementAsk
        }

        bidLabel?.useAutoIndicator = true
        bidLabel?.setPrice(bid)
        askLabel?.useAutoIndicator = true
        askLabel?.setPrice(ask)

        if (SelectSettlementFragment.order?.buySellValue == BuySellCode.SELL) {
            (order as SettlementStreamingOrder).rate = bid
        } else {
            (order as SettlementStreamingOrder).rate = ask
        }
    }

    /**
     * Leave and OCO orders take the raw quotes. The rate rows are reached through orderFragment,
     * so they are not touched before the nested fragment exists.
     */
    private fun commonSetRate() {
        if (settlementBid.isNaN() || settlementAsk.isNaN()) {
            return
        }

        // レーティング１、２にそのまま生レートを適用
        bidLabel?.useAutoIndicator = true
        bidLabel?.setPrice(settlementBid)
        askLabel?.useAutoIndicator = true
        askLabel?.setPrice(settlementAsk)

        orderFragment?.orderRateRow1?.setRate(settlementBid, settlementAsk)
        orderFragment?.orderRateRow2?.setRate(settlementBid, settlementAsk)
    }

    /**
     * Stops any previous P/L poll first, so only one runs at a time. Summary types poll the
     * summary for all pairs and filter the result in onReceiveResult; list types poll the full
     * position list.
     */
    private fun startPlAPI(displayType: DisplayType) {
        stopPlAPI()
        when (displayType) {
            DisplayType.SINGLE_SUMMARY -> {
                val api = APIGetPositionSummary()
                api.isPollingAPI = true
                api.interval = 1.0
                positionSummaryInvokeID = invokeAPI(api)
            }
            DisplayType.SINGLE_LIST, DisplayType.MULTI_LIST -> {
                val api =
                    APIGetPositionList(null, null, null, null, null, Int.MAX_VALUE)
                api.isPollingAPI = true
                api.interval = 1.0
                positionListInvokeID = invokeAPI(api)
            }
            DisplayType.MULTI_SUMMARY -> {
                val api = APIGetPositionSummary()
                api.isPollingAPI = true
                api.interval = 1.0
                positionSummaryInvokeID = invokeAPI(api)
            }
        }
    }

    /**
     * Both IDs are stopped whichever one is running, then reset to 0.
     */
    private fun stopPlAPI() {
        stopAPI(positionSummaryInvokeID)
        positionSummaryInvokeID = 0
        stopAPI(positionListInvokeID)
        positionListInvokeID = 0
    }

    /**
     * Only SINGLE_SUMMARY needs this call. A summary row holds no individual positions, so the
     * position list for its pair and side is requested once, without polling, and the order is
     * built when it arrives. The first selected row supplies the pair and side, which all rows
     * share in this mode.
     */
    private fun getOrderInfoAPI(displayType: DisplayType) {
        when (displayType) {
            DisplayType.SINGLE_SUMMARY -> {
                val key = selectPositionSummaryRows.keys.first()
                val row = selectPositionSummaryRows[key] ?: return

                val api = APIGetPositionList(
                    row.currencyPairCode,
                    row.buySellType,
                    null,
                    null,
                    null,
                    Int.MAX_VALUE
                )
                settlementOrderPositionListInvokeID = invokeAPI(api)
            }
            else -> { /* nop */
            }
        }
    }

    /**
     * Starts the rate feed for a single-pair order: a multiband setting request for the pair, and
     * a polled settle-order-data request for the exec numbers of the order's positions. Nothing
     * starts without an order or a pair code, and the data request is skipped when the order type
     * carries no positions.
     */
    private fun startRateAPI() {
        if (displayType == DisplayType.MULTI_SUMMARY || displayType == DisplayType.MULTI_LIST) {
            return
        }

        stopRateAPI()
        order?.let {
            it.currencyPairCode?.let { currencyPairCode ->
                val multibandAPI = APIGetMultibandSetting(listOf(currencyPairCode))
                multibandAPI.interval = 1.0
                multiBandInfoInvokeID = invokeAPI(multibandAPI)

                val positions = when (it) {
                    is SelectSettlementOrder -> {
                        it.positions
                    }
                    is SettlementStreamingOrder -> {
                        it.positions
                    }
                    is SettlementLeaveOrder -> {
                        it.positions
                    }
                    is SettlementOCOOrder -> {
                        it.positions
                    }
                    else -> {
                        null
                    }
                }

                // Exec numbers identify the positions whose settlement rates are polled.
                val param = positions?.map { position ->
                    position.position.execNumber
                } ?: return
                val api = APIGetSettleOrderData(param)
                api.interval = 1.0
                api.isPollingAPI = true
                rateInvokeID = invokeAPI(api)
            }
        }
    }

    private fun stopRateAPI() {
        stopAPI(rateInvokeID)
        rateInvokeID = 0
    }

    /**
     * Routes each result by invoke ID, and only one branch applies per result.
     */
    override fun onReceiveResult(api: API, result: APIResult) {
        // Sums floatingPLBook over polled summary rows that match any selected pair and side.
        // Example: with pair 1 BUY selected, polled rows pair 1 BUY at 1200.0 and pair 1 SELL at
        // -300.0 give 1200.0. With no rows the total shows 0, and setPLColor colours it either
        // way.
        if (api.invokeID == positionSummaryInvokeID) {
            var total = 0.0
            result.rows?.let { rows ->
                rows.forEach { rowData ->
                    val data = rowData as APIGetPositionSummary.Row

                    selectPositionSummaryRows.forEach {
                        if ((data.currencyPairCode == it.value.currencyPairCode) &&
                            (data.buySellType == it.value.buySellType)
                        ) {
                            total += data.floatingPLBook
                        }
                    }
                }
            }
            plTotalText?.text = getComma(total)
            plTotalText?.setPLColor(total)
        } else if (api.invokeID == positionListInvokeID) {
            var total = 0.0
            result.rows.forEach { rowData ->
                if (rowData is APIGetPositionList.HeaderRow) {
                    // ここでは不要
                } else if (rowData is APIGetPositionList.Row) {
                    selectPositionListRows.forEach {
                        if ((rowData.execNumber == it.value.execNumber) &&
                            (rowData.execNumber == it.value.execNumber)
                        ) {
                            total += rowData.bookFloatingPL
                        }
                    }
                }
            }
            plTotalText?.text = getComma(total)
            plTotalText?.setPLColor(total)
        } else if (api.invokeID == settlementOrderPositionListInvokeID) {
            // The position list for SINGLE_SUMMARY has arrived. The order fragment, the segments
            // and the rate poll are set up in the same order as the SINGLE_LIST path in
            // onViewCreated.
            getPositionRowsBySummary = result.rows as MutableList<BaseRow>
            orderFragment = setOrderFragment()
            initOrder()
            changeSettlementOrderType(orderFragment!!)
            segmentedChange(segmentedIndex, orderFragment!!)
            startRateAPI()
        } else if (api.invokeID == rateInvokeID) {
            // Only the first row is read, and only when it is the header row carrying bid and ask.
            // A streaming order gets spread-adjusted prices and a fresh enable check; other orders
            // get the raw rates.
            result.rows.firstOrNull()?.let {
                if (it is APIGetSettleOrderData.HeaderRow) {
                    settlementBid = it.bidRate
                    settlementAsk = it.askRate

                    if (SelectSettlementFragment.order is SettlementStreamingOrder) {
                        streamingSetRate()
                        // 有効、無効の設定
                        doneConfirmButton?.isEnabled = isStreamingDoneConfirmButtonEnable()
                    } else {
                        commonSetRate()
                    }

                }
            }
        } else if (api.invokeID == multiBandInfoInvokeID) {
            // Cached for streamingSetRate and not applied at once, so the streaming price picks it
            // up on the next rate result.
            multiBandInfo = result.rows
        }
    }

    // *********************************
    // Error
    // *********************************
    override fun onError(api: API, errorResult: APIResult): Boolean {
        // Only error code 1239 is handled here. A non-cancellable dialog shows the server message,
        // and OK returns to the position summary or position inquiry view that matches the display
        // type. The method returns true for that code and false for all others.
        if (errorResult.errorCode == 1239) {
            val di = android.app.AlertDialog.Builder(context)
            di.setTitle(getLocalized("Error"))
            di.setMessage(errorResult.errorMessage())
            di.setCancelable(false)
            di.setPositiveButton(getLocalized("OK")) { _: DialogInterface, _: Int ->
                when (displayType) {
                    DisplayType.SINGLE_SUMMARY,
                    DisplayType.MULTI_SUMMARY -> backToTop("open ${NGFXViews.positionSummary}")
                    DisplayType.SINGLE_LIST,
                    DisplayType.MULTI_LIST -> backToTop("open ${NGFXViews.positionInquiry}")
                }
            }
            val dialog = di.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            return true
        }
        return false
    }

    /**
     * Applies the current skin colours to the root background and to the confirm message.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()
        rootView?.setBackgroundColor(Skin.basicBG)
        messageConfirmLabel?.setTextColor(Skin.basic)
    }

    /**
     * Bridges the nested fragment's confirm actions to the parent's submit.
     */
    @Subscribe
    fun onEvent(ev: SelectSettlementSubmitEvent) {
        settlementSubmit()
    }

    /**
     * Builds the settle API for the current order type; a null result from the builder aborts
     * before anything changes. Polling is stopped during the request and restarted on every
     * failure path; on success the completion dialog takes over. In offline mode the request is
     * skipped and completion shows after 1000 ms.
     */
    private fun settlementSubmit() {

        // While App.isVillage is set, submission is refused with the MSG_2100 text.
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        val api = when (settlementOrderType) {
            SettlementOrderType.SELECT -> {
                selectSubmit() ?: return
            }
            SettlementOrderType.STREAMING -> {
                streamingSubmit() ?: return
            }
            SettlementOrderType.LEAVE_ORDER -> {
                leaveOrderSubmit() ?: return
            }
            SettlementOrderType.OCO -> {
                ocoSubmit() ?: return
            }
        }

        stopPlAPI()
        stopRateAPI()
        App.showFullProgress(context)

        if (API.isOffline) {
            Handler().postDelayed({
                App.dismissFullProgress()
                showCompletion()
            }, 1000)
            return
        }

        // 0.3秒遅延
        Handler().postDelayed({
            api.invoke { api, result, message ->
                App.dismissFullProgress()
                val row = result?.rows?.firstOrNull()
                // A non-null message means the request failed. With no result, the message is
                // shown as is; a result whose first row is an FOK row goes to
                // App.handleOrderFailed; anything else shows the message. Both polls then restart.
                message?.let {
                    if (result == null) {
                        App.showErrorMessage(context, it)
                    } else if (row is APISettleOrderFOK.Row) {
                        App.handleOrderFailed(context ?: App.context, result)
                    } else {
                        App.showErrorMessage(context, it)
                    }

                    startPlAPI(displayType)
                    startRateAPI()

                    return@invoke
                }

                // An FOK row flagged FAILURE is a rejected order even without an error message.
                // Its own message is shown and polling resumes.
                if (row is APISettleOrderFOK.Row) {
                    if (row.resultFlag == OrderResultFlagCode.FAILURE) {
                        App.showMessage(context, "", row.message)
                        startPlAPI(displayType)
                        startRateAPI()
                        return@invoke
                    }
                }

                // Success path: counts the order, shows the dialog, posts OrderCompleteEvent on
                // the default EventBus and tracks the completion.
                App.countOrder()

                // Only streaming passes the server's row message as the dialog title; other types
                // get the default title.
                val message1 = if (settlementOrderType == SettlementOrderType.STREAMING) {
                    (result?.rows?.firstOrNull() as? APISettleOrderFOK.Row)?.message
                } else {
                    null
                }
                showCompletion(message1)
                val event = OrderCompleteEvent()
                EventBus.getDefault().post(event)
                siteCatalystComplete()
            }
        }, 300)

        return
    }

    /**
     * The summary selection is preferred and is sent as parallel lists of pair codes and sides,
     * one entry per selected row. Otherwise the selected exec numbers pass through a set, so
     * duplicates are sent once. Returns null with no selection, which aborts the submit.
     */
    private fun selectSubmit(): API? {
        return if (selectPositionSummaryRows.count() > 0) {
            val currencyPairCodes = arrayListOf<Int>()
            val buySellTypes = arrayListOf<BuySellCode>()
            selectPositionSummaryRows.forEach {
                currencyPairCodes.add(it.value.currencyPairCode)
                buySellTypes.add(it.value.buySellType)
            }
            APISettleOrderSummary(
                App.loginAccount!!.customerNo,
                currencyPairCodes.toList(),
                buySellTypes.toList()
            )
        } else if (selectPositionListRows.count() > 0) {
            val execNumbers = selectPositionListRows.values.mapTo(mutableSetOf()) { it.execNumber }
            APISettleOrderPosition(
                App.loginAccount!!.customerNo,
                execNumbers.toList()
            )
        } else {
            null
        }
    }

    /**
     * Each of the three order submits builds its API only while doneConfirmButton is enabled; for
     * streaming, that state reflects the quantity and rate check.
     */
    private fun streamingSubmit(): API? {
        val orderData = order as SettlementStreamingOrder

        return if (doneConfirmButton?.isEnabled == true) {
            orderData.createExecutionOrderAPI()
        } else {
            null
        }
    }

    private fun leaveOrderSubmit(): API? {
        val orderData = order as SettlementLeaveOrder

        return if (doneConfirmButton?.isEnabled == true) {
            orderData.createExecutionOrderAPI()
        } else {
            null
        }
    }

    private fun ocoSubmit(): API? {
        val orderData = order as SettlementOCOOrder

        return if (doneConfirmButton?.isEnabled == true) {
            orderData.createExecutionOrderAPI()
        } else {
            null
        }
    }

    /**
     * Picks the completion tracking event from the order kind, the settlement type and, for whole
     * settlement, the multi flag. Example: a single list selection settled whole tracks
     * inquiry:position:list:close:all:complete. Unexpected combinations are only logged. The
     * instrument is the pair code as a string, empty when unknown.
     */
    private fun siteCatalystComplete() {
        val instrument = order?.currencyPairCode?.toString() ?: ""
        val buySell = order?.buySellValue?.codeString ?: ""

        when (order?.orderKind) {
            OrderKind.SELECT_SETTLEMENT_ORDER -> {
                val orderData = order as SelectSettlementOrder
                when (orderData.settlementType) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        if (orderData.isMulti) {
                            SiteCatalyst.shared.track(
                                "inquiry:position:close:complete",
                                "inquiry",
                                mapOf(
                                    "r4" to instrument,
                                    "r5" to buySell
                                )
                            )
                        } else {
                            SiteCatalyst.shared.track(
                                "inquiry:position:close:all:complete",
                                "inquiry",
                                mapOf(
                                    "r4" to instrument,
                                    "r5" to buySell
                                )
                            )
                        }
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        if (orderData.isMulti) {
                            SiteCatalyst.shared.track(
                                "inquiry:position:list:close:complete",
                                "inquiry",
                                mapOf(
                                    "r4" to instrument,
                                    "r5" to buySell
                                )
                            )
                        } else {
                            SiteCatalyst.shared.track(
                                "inquiry:position:list:close:all:complete",
                                "inquiry",
                                mapOf(
                                    "r4" to instrument,
                                    "r5" to buySell
                                )
                            )
                        }
                    }
                    else -> {
                        App.appLog("Error SiteCatalyst orderKind name = ${orderData.orderKind}")
                    }
                }
            }
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER -> {
                val orderData = order as SettlementStreamingOrder
                when (orderData.settlementType) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:close:streaming:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:list:close:streaming:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    else -> {
                        App.appLog("Error SiteCatalyst orderKind name = ${orderData.orderKind}")
                    }
                }
            }
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER -> {
                val orderData = order as SettlementLeaveOrder
                when (orderData.settlementType) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:close:leave:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:list:close:leave:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    else -> {
                        App.appLog("Error SiteCatalyst orderKind name = ${orderData.orderKind}")
                    }
                }
            }
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                val orderData = order as SettlementOCOOrder
                when (orderData.settlementType) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:close:oco:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track(
                            "inquiry:position:list:close:oco:complete",
                            "inquiry",
                            mapOf(
                                "r4" to instrument,
                                "r5" to buySell
                            )
                        )
                    }
                    else -> {
                        App.appLog("Error SiteCatalyst orderKind name = ${orderData.orderKind}")
                    }
                }
            }
            else -> {
                App.appLog("Error SiteCatalyst orderKind name = ${order?.orderKind}")
            }

        }
    }

    /**
     * List of order rows shown under the segmented control for single-pair orders. It holds no
     * reference to the parent. It reads and writes the companion state, edits the shared order as
     * rows change, and sends submits to the parent through SelectSettlementSubmitEvent.
     */
    class SelectSettlementOrderFragment : NGListFragment(), OrderRow.OrderRowListener {

        // ********************
        // Data
        // ********************
        var orderRateRow1: OrderRateRow? = null
        var orderRateRow2: OrderRateRow? = null

        // ********************
        // Internal Data
        // ********************
        private var validateMessage: String? = null
        /**
         * Shows the current validation message, which is blank while the order validates.
         */
        var validateText: TextView? = null

        /**
         * Binds the price labels into the shared fields so the parent's rate handlers update them.
         * The shared order must already have a pair code when this view is created, because the
         * symbol lookup is force-unwrapped.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val currencyPairText = view.findViewById<TextView>(R.id.select_settlement_order_currency_pair)
            bidLabel = view.findViewById(R.id.select_settlement_order_bid)
            askLabel = view.findViewById(R.id.select_settlement_order_ask)
            validateText = view.findViewById(R.id.select_settlement_order_validate)

            val pairSymbol: Symbol = order?.currencyPairCode?.let { symbol(it) }!!

            currencyPairText?.text = pairSymbol.name
            currencyPairText?.setTextColor(Skin.basic)
            bidLabel?.decimalDigits = pairSymbol.decimalDigits
            bidLabel?.setPrice(settlementBid)
            askLabel?.decimalDigits = pairSymbol.decimalDigits
            askLabel?.setPrice(settlementAsk)

            // 初期状態では空白
            validateText?.text = ""
            validateText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.OrderValidationMessage))
            // These listeners replace the ones the parent set on the same shared views. From here
            // on, the done button submits through the event rather than calling settlementSubmit
            // directly.
            confirmOmitSwitch!!.setOnCheckedChangeListener { _, _ ->
                confirmOmitSwitchChange()
                App.globalStore[SELECT_SETTLEMENT_CONFIRM_OMIT_KEY] = confirmOmitSwitch!!.isChecked
                App.saveRootStore()
            }
            doneConfirmButton?.setOnClickListener {
                if (confirmOmitSwitch!!.isChecked) {
                    // submitButton を押した的な処理
                    EventBus.getDefault().post(SelectSettlementSubmitEvent())
                } else {
                    val orderData = order?.toBundle() ?: run {
                        showSystemError(context)
                        return@setOnClickListener
                    }
                    val bundle = Bundle().apply {
                        putBundle(ArgumentKeys.ORDER, orderData)
                    }
                    startActivityForResult(
                            RelayActivity.createIntent(
                                    requireContext(),
                                    RelayTarget.ORDER_CONFIRM,
                                    bundle,
                                    "confirm"
                            ), 0
                    )
                }
            }
        }

        override val layoutID: Int get() {
            return R.layout.fragment_select_settlement_order
        }

        /**
         * The row count follows rowItems, which segmentedChange swaps before each reload.
         */
        override fun numberOfRows(): Int {
            return rowItems.size
        }

        /**
         * Rate rows get the taller height that leaves room for the estimated P/L.
         */
        override fun heightForRow(index: Int): Int {
            return when (rowItems[index]) {
                OrderItemType.RATE1, OrderItemType.RATE2 -> {
                    OrderItemType.RATE_WITH_PL_HEIGHT
                }
                else -> {
                    OrderItemType.getRowHeight(rowItems[index])
                }
            }
        }

        /**
         * Each row's layout is looked up from its item type.
         */
        override fun rowLayoutID(index: Int): Int {
            return OrderItemType.getLayout(rowItems[index])
        }

        /**
         * Pushes the shared order's values into each row as it is bound. Every OrderRow first gets
         * the side, its item type and this fragment as listener, and the order then configures it.
         * Specific row types receive their own fields afterwards.
         */
        override fun onSetupRow(row: NGListRow, index: Int) {
            val itemType = rowItems[index]

            val buySell = order?.buySellValue
            (row as? OrderRow)?.let {
                it.buySellMark = buySell
                it.itemType = itemType
                it.orderRowListener = this
                order?.onSetupOrderRow(it, itemType)
            }

            when (itemType) {
                OrderItemType.BUY_SELL_LABEL -> {
                    (row as? OrderBuySellLabelRow)?.buySell = order?.buySellValue
                }
                OrderItemType.EXECUTION_CONDITION1 -> {
                    (row as? OrderExecutionConditionRow)?.executionCondition = order?.executionCondition1Value
                }
                OrderItemType.EXECUTION_CONDITION2 -> {
                    (row as? OrderExecutionConditionRow)?.executionCondition = order?.executionCondition2Value
                }
                OrderItemType.TITLE1 -> {
                    (row as? OrderTitleRow)?.title = order?.title1
                }
                OrderItemType.TITLE2 -> {
                    (row as? OrderTitleRow)?.title = order?.title2
                }
                OrderItemType.ORDER_PARAMETER1 -> {
                    (row as? OrderParameterRow)?.expiration = order?.expiration1Value
                    (row as? OrderParameterRow)?.isOCO = order?.isOCOOrderParameter(itemType)
                }
                OrderItemType.SLIPPAGE -> {
                    (row as? OrderSlippageRow)?.slippage = order?.slippageValue
                }
                else -> {
                }
            }

            (row as? OrderRateRow)?.let {
                // 通貨ペアが変わっていたらヒントレートをリセットする
                if (it.currencyPairCode != order?.currencyPairCode) {
                    it.hintRate = null
                    it.currencyPairCode = order?.currencyPairCode
                }
                it.executionCondition = order?.executionCondition(itemType)

                when (itemType) {
                    OrderItemType.RATE1 -> {
                        it.setRate(order?.rate1Value ?: Double.NaN)
                        // The row is remembered so commonSetRate can push fresh quotes to it.
                        orderRateRow1 = it
                    }
                    OrderItemType.RATE2 -> {
                        it.setRate(order?.rate2Value ?: Double.NaN)
                        orderRateRow2 = it
                    }
                    else -> {
                    }
                }
                // refreshParts runs before the quote is passed in. The estimated P/L is set only
                // when the order has an estimated rate for this item, and cleared otherwise.
                it.refreshParts(true)
                // 取得済みのBid/Askを渡しておく
                it.setRate(settlementBid, settlementAsk)
                if (order?.hasEstimatedRate(itemType) == true) {
                    it.estimatePL = order?.estimatedPL(itemType)
                } else {
                    it.estimatePL = null
                }
            }

            (row as? OrderChartPriceSetRow)?.let {
                // Starts disabled; validate enables it when a position still has an orderable
                // amount and the condition is not TRAIL.
                it.isEnabledChartPriceSetButton = false
            }

            (row as? OrderConfirmRow)?.let {
                // Capturing the button lets confirmOmitSwitchChange relabel it. The button is
                // enabled only while no validation message is set, and validate refreshes that
                // state right away.
                orderRowConfirmButton = it.confirmButton
                it.isEnabledConfirmButton = validateMessage == null
                it.buySellMark = null
                confirmOmitSwitchChange()
                validate()
            }
        }

        /**
         * Writes the edited rate into the matching order field, then revalidates and recomputes
         * the estimated P/L.
         */
        override fun onChangeRate(row: OrderRateRow) {
            order ?: return
            when (row.itemType) {
                OrderItemType.RATE1 -> {
                    order?.rate1Value = row.getRate()
                }
                OrderItemType.RATE2 -> {
                    order?.rate2Value = row.getRate()
                }
                else -> {
                }
            }

            validate()
            refreshEstimatedPL()
        }

        override fun onChangeSlippage(row: OrderSlippageRow) {
            // Slippage goes straight into the order, then the order is revalidated.
            order?.slippageValue = row.slippage
            validate()
        }

        /**
         * Stores the new condition in the order field that matches the row, then revalidates.
         */
        override fun onChangeExecutionCondition(row: OrderExecutionConditionRow) {
            order ?: return
            when (row.itemType) {
                OrderItemType.EXECUTION_CONDITION1 -> {
                    order?.executionCondition1Value = row.executionCondition
                }
                OrderItemType.EXECUTION_CONDITION2 -> {
                    order?.executionCondition2Value = row.executionCondition
                }
                else -> {
                }
            }

            validate()

            // The whole list is reloaded because onSetupRow reads the order's execution conditions
            // into the condition and rate rows.
            reloadData()
        }

        override fun onChangeOrderParameter(row: OrderParameterRow) {
            order ?: return
            when (row.itemType) {
                OrderItemType.ORDER_PARAMETER1 -> {
                    order?.expiration1Value = row.expiration
                }
                else -> {
                }
            }

            validate()
        }

        override fun onChangeOCOPattern(row: OrderOCOPatternRow) {
            // Not Support
        }

        /**
         * Opens the chart for this pair with period and side preset. The order and the selection
         * are kept in App so the screen can be rebuilt afterwards.
         */
        override fun onTapChartPriceSet(row: OrderChartPriceSetRow) {
            val order = SelectSettlementFragment.order
            val code = order?.currencyPairCode
            val model = activity?.run { ViewModelProviders.of(this).get(SingleChartModel::class.java) }
            // A TICK period is replaced by M1, and M1 is also used when no chart model is
            // available.
            val period = model?.period?.let { if (it == Period.TICK) Period.M1.toString() else it.toString() } ?: Period.M1.toString()
            // A BUY side, or no order at all, opens the ASK chart; a SELL side opens BID.
            val bidAsk = if ((order?.buySellValue ?: BuySellCode.BUY) == BuySellCode.BUY) BidAsk.ASK else BidAsk.BID

            App.showFullProgress(App.context, 200) {
                // If the shared order was replaced while the progress showed, for example by a
                // segment change, the jump is abandoned.
                if (order != SelectSettlementFragment.order) {
                    App.safeDismissFullProgress()
                } else {
                    App.setOrderData(order)
                    App.setBeforeTab()
                    if (selectPositionSummaryRows.isNotEmpty()) {
                        App.setSelectSettlementTempData(selectPositionSummaryRows)
                    } else if (selectPositionListRows.isNotEmpty()) {
                        App.setSelectSettlementTempData(selectPositionListRows)
                    }
                    Commander.runCommand("open ${NGFXViews.singleChart} $code $period $bidAsk")
                    finish()
                }
            }
        }

        override fun onChangeQuantity(row: OrderQuantityRow) {
            // Quantity入力欄なし。
        }

        /**
         * Same branch as the parent's done button, reached from the confirm row of leave and OCO
         * orders.
         */
        override fun onTapConfirm(row: OrderConfirmRow) {
            if (confirmOmitSwitch!!.isChecked) {
                // submitButton を押した的な処理
                EventBus.getDefault().post(SelectSettlementSubmitEvent())
            } else {
                val orderData = order?.toBundle() ?: run {
                    showSystemError(context)
                    return
                }
                val bundle = Bundle().apply {
                    putBundle(ArgumentKeys.ORDER, orderData)
                }
                startActivityForResult(
                        RelayActivity.createIntent(requireContext(), RelayTarget.ORDER_CONFIRM, bundle, "confirm"), 0)
            }
        }

        override fun onTapAllSettlementOrder(row: OrderRow) {
            // Not Support
        }

        override fun onTapStreamingOrder(row: OrderRow, buySell: BuySellCode, rate: Double) {
            // Not Support
        }

        override fun onTapStreamingOrderLock(row: OrderStreamingOrderLockRow) {
            // Not Support
        }

        override fun onChangeStreamingOCO(row: OrderRow) {
            // Not Support
        }

        override fun onChangeBuySell(row: OrderBuySellRow) {
            // Not Support
        }

        // ********************
        // Internal Method
        // ********************
        private fun validate() {
            // Validation comes from the order itself, and the confirm rows follow its result. The
            // chart price button is enabled when a position still has an orderable amount, unless
            // execution condition 1 is TRAIL. When no such position exists, the button keeps the
            // state onSetupRow gave it.
            setValidateMessage(order?.validate())
            val children = allRowViews()
            children.forEach {
                val child = it.value
                if (child is OrderConfirmRow) {
                    child.isEnabledConfirmButton = validateMessage == null
                } else if (child is OrderChartPriceSetRow) {
                    order?.positionsValue?.forEach {
                        if (it.position.getOrderableAmount() != 0) {
                            if (order?.executionCondition1Value != ExecutionConditionCode.TRAIL) {
                                child.isEnabledChartPriceSetButton = true
                            } else {
                                child.isEnabledChartPriceSetButton = false
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only leave and OCO orders recompute their estimated P/L across all positions. Rows are
         * fetched by index, and only rate rows are updated.
         */
        private fun refreshEstimatedPL() {
            order ?: return
            val count = numberOfRows()
            for (i in 0 until count) {
                val child = rowView(i)
                if (child is OrderRateRow) {
                    if (order is SettlementLeaveOrder) {
                        child.estimatePL = (order as SettlementLeaveOrder).estimatedPLMulti(child.itemType)
                    } else if (order is SettlementOCOOrder) {
                        child.estimatePL = (order as SettlementOCOOrder).estimatedPLMulti(child.itemType)
                    }
                }
            }
        }

        /**
         * Stores the message that the confirm rows check and shows it in the validation text.
         */
        private fun setValidateMessage(value: String?) {
            validateMessage = value
            validateText?.text = validateMessage
        }
    }


    // *********************************
    // NGToolbar
    // *********************************
    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        return getLocalized("SettlementOrderTitle")
    }

    /**
     * Only a back button is offered. Its tap handler below behaves like the hardware back key: it
     * hands the selection back to App before finishing.
     */
    override fun leftBarButtons(): List<BarButtonDefinition> {
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.BACK))
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if (selectPositionSummaryRows.isNotEmpty()) {
            App.setSelectSettlementTempData(selectPositionSummaryRows)
        } else if (selectPositionListRows.isNotEmpty()) {
            App.setSelectSettlementTempData(selectPositionListRows)
        }
        finish()
    }

    /**
     * Layout holding the order container, the segmented control and the done button.
     */
    override val layoutID: Int get() {
        return R.layout.fragment_select_settlement
    }

}
