/*
 * Shows the confirmation list for an order or a cancellation, sends the order when the execute
 * button is tapped, and then offers navigation choices in a modal dialog. onCreate builds the
 * Order either from a bundle or, for cancellations, from the order history fetched by group
 * number. setupRowInfo flattens the order's sections into rowInfos, which rowLayoutID, onSetupRow
 * and heightForRow read by entry type. For non-multi settlement orders, startAPI polls multiband
 * spread settings and settlement rates, and onReceiveResult writes spread-adjusted rates into the
 * order. Polling stops while an order is being sent and in onStop. Results are tracked with
 * SiteCatalyst, and completed orders are announced through an OrderCompleteEvent.
 */
package jp.co.ixriria.ispeedfx.order

import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelStore
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APICancelOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetSettleOrderData
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.CancelOrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmExecuteRow
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmSectionHeaderRow
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.track
import org.greenrobot.eventbus.EventBus

/**
 * Marks the execute row in rowInfos; a plain Object compares by identity, so no section index or
 * IndexPath can match it.
 */
private val EXECUTE_ROW = Object()

class OrderConfirmFragment : NGListFragment() {
    companion object {
        const val TAG = "OrderConfirmFragment"

        /**
         * Shared by all instances through the companion object, and cleared when a confirm
         * fragment is removed.
         */
        val viewModelLife = ViewModelStore()
    }

    private var order: Order? = null
    // True when the fragment was opened with a cancel group number; it selects the cancel
    // sections, rows, API and title.
    private var isCancelOrder = false

    // Flattened row model: an Int is a section header, an IndexPath is an info row, and
    // EXECUTE_ROW is the final button row.
    private val rowInfos = mutableListOf<Any>()

    // Invoke IDs of the two polling APIs, where 0 means not running; onReceiveResult routes
    // results by comparing against them.
    var multiBandInfoInvokeID: Int = 0
    var rateInvokeID: Int = 0

    // Latest multiband setting rows, used for the spread lookup when settlement rate data arrives.
    private var multiBandInfo: List<BaseRow> = mutableListOf()
    // Last spread row found for the order's pair and quantity.
    var multiBandRow: APIGetMultibandSetting.Row? = null

    // Returns 0 for an index outside rowInfos or for an unrecognised entry.
    override fun rowLayoutID(index: Int): Int {
        val row = rowInfos.getOrNull(index) ?: return 0
        return when (row) {
            EXECUTE_ROW -> R.layout.row_order_confirm_execute
            is IndexPath -> R.layout.row_order_confirm_info
            is Int -> R.layout.row_order_confirm_section_header
            else -> 0
        }
    }

    // Does nothing until an order exists; each branch checks the entry type before using it, so
    // the row class and the rowInfos entry must agree.
    override fun onSetupRow(row: NGListRow, index: Int) {
        val order = this.order ?: return
        val ri = rowInfos.getOrNull(index) ?: return

        when (row) {
            is OrderConfirmSectionHeaderRow -> if (ri is Int) {
                row.titleLabel?.text = order.title(ri)
                // Only the background of the section color set is used, as the header's mark
                // color.
                order.sectionHeaderColorSet(ri)?.let {
                    row.markColor = it.background
                }
            }

            is OrderConfirmInfoRow -> if (ri is IndexPath) {
                if (isCancelOrder) {
                    order.setupConfirmCancelRow(row, ri)
                } else {
                    order.setupConfirmRow(row, ri)
                }
            }

            is OrderConfirmExecuteRow -> {
                row.isCancel = isCancelOrder
                // The label uses cancel or execute wording, with the DemoSuffix text appended for
                // a demo login.
                var title = getLocalized(if (isCancelOrder) "ExecuteCancelOrder" else "ExecuteOrder")
                if (App.isDemoLogin()) {
                    title += getLocalized("DemoSuffix")
                }
                row.executeButton?.apply {
                    text = title
                    // Each setup replaces the listener, so a reused row always calls execute on
                    // this fragment.
                    setOnClickListener { execute() }
                }
            }
        }
    }

    // Sends the API built by createAPI. It is blocked with MSG_2100 when App.isVillage is set. A
    // null API shows the order's validation message (or "-") as a toast, followed by a system
    // error.
    private fun execute() {
        val order = this.order ?: return
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }
        val api = createAPI()
        if (api == null) {
            NG.toast(order.validate() ?: "-")
            showSystemError()
            return
        }

        // Polling stops first so that rate updates cannot change the order while it is being sent;
        // each failure path below restarts it with startAPI.
        stopAPI()
        showProgress()
        api.invoke { invokedApi, r, e ->
            dismissProgress()
            val row = r?.rows?.firstOrNull()

            // With an error, a settlement FOK row goes to App.handleOrderFailed with the full
            // result, and any other case shows the error text.
            if (e != null) {
                if (r == null) {
                    App.showErrorMessage(context, e)
                } else if (row is APISettleOrderFOK.Row) {
                    App.handleOrderFailed(context ?: App.context, r)
                } else {
                    App.showErrorMessage(context, e)
                }
                startAPI()
                return@invoke
            }

            // A settlement FOK that returns no error but has a FAILURE flag shows the server
            // message and stays on this screen with polling restarted.
            if (row is APISettleOrderFOK.Row) {
                if (row.resultFlag == OrderResultFlagCode.FAILURE) {
                    App.showMessage(context, "", row.message)
                    startAPI()
                    return@invoke
                }
            }
            onOrderResult(invokedApi, r, e)
        }
    }

    // Tracks first: by cancel type for cancellations, by order kind for selection settlements
    // (orderKind must be non-null there), and by API name otherwise.
    private fun onOrderResult(api: API, result: APIResult?, error: String?) {
        App.safeDismissFullProgress()
        // Returns silently when the fragment is detached or has no order; the full-screen progress
        // has already been dismissed by then.
        val context = context ?: return
        val order = order ?: return

        if (error != null) {
            App.showErrorMessage(context, error)
            return
        }

        val cancelOrder = api as? APICancelOrder
        val cancelOrderType = cancelOrder?.cancelOrderType
        if (cancelOrder != null && cancelOrderType != null) {
            track(cancelOrderType)
        } else if (order.isSelectSettlementOrder) {
            track(order.orderKind!!)
        } else {
            track(api.name())
        }

        // The dialog title defaults to MSG_1551, and a settlement FOK row replaces it with the
        // server message.
        var title: String? = getLocalized("MSG_1551")
        val row = result?.rows?.firstOrNull()
        // A failed new-order FOK shows the message and finishes the activity, skipping the
        // completion event and the order count below.
        if (row is APINewOrderFOK.Row) {
            if (row.resultFlag == OrderResultFlagCode.FAILURE) {
                App.showMessage(context, "", row.message) {
                    activity?.finish()
                }
                return
            }
        } else if (row is APISettleOrderFOK.Row) {
            title = row.message
        }

        // Subscribers hear only about results that passed the checks above.
        EventBus.getDefault().post(OrderCompleteEvent())

        App.countOrder()

        /* Order成功したら前回 TransactionLineInfoDialogを次回起動時に表示させない */
        App.clearTransactionLineInfoDialog()

        val builder = AlertDialog.Builder(context)
        // These four entries map to positions 0 to 3 in the click handler, so their order must
        // match it.
        val items = mutableListOf<CharSequence>(
            getLocalized("ToOrderInquiry"),
            getLocalized("ToContractInquiry"),
            getLocalized("ToPositionInquiry"),
            getLocalized("ToSingleChart")
        )

        // Only these four new-order APIs get a fifth OK entry, which has no action and just
        // finishes the fragment.
        when (api.name()) {
            "APINewOrderLO",
            "APINewOrderIFD",
            "APINewOrderOCO",
            "APINewOrderIFDOCO" -> items.add(getLocalized("OK"))
        }

        val adapter = OrderAfterDialogListAdapter(requireContext(), items)

        val listView = ListView(context)
        listView.adapter = adapter

        builder.apply {
            setTitle(title)
            setView(listView)
        }

        val dialog = builder.create()
        // Positions 0 to 3 go back to the top and open the matching inquiry or chart view; any
        // other position, meaning the OK entry, finishes this fragment. The dialog is dismissed in
        // both cases.
        listView.setOnItemClickListener { _, _, position, _ ->
            val action = when (position) {
                0 -> "open ${NGFXViews.orderInquiry}"
                1 -> "open ${NGFXViews.contractInquiry}"
                2 -> "open ${NGFXViews.positionInquiry}"
                3 -> "open ${NGFXViews.singleChart}"
                else -> null
            }
            action?.let {
                this@OrderConfirmFragment.backToTop(it)
            }
            if (action.isNullOrEmpty()) {
                this@OrderConfirmFragment.finish()
            }
            dialog.dismiss()
        }

        // ダイアログ外枠直接タップして閉じてしまうケースに対応として、一旦モーダル状態とし、
        // 外側をタップしてもダイアログが閉じないようにします。
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    // Maps an API name to a SiteCatalyst event: new orders send event5, amendments event7 and
    // settlements event6. Pair and buy/sell fall back to empty strings, and the OCO entries send
    // no r5 value. Unknown names are not tracked.
    private fun track(apiName: String) {
        when (apiName) {
            "APINewOrderLO" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:open:leave:complete", "order", mapOf("events" to "event5", "products" to "open:leave", "r4" to currencyPair, "r5" to buysell))
            }
            "APINewOrderIFD" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:open:ifd:complete", "order", mapOf("events" to "event5", "products" to "open:ifd", "r4" to currencyPair, "r5" to buysell))
            }
            "APINewOrderIFDOCO" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:open:ifdoco:complete", "order", mapOf("events" to "event5", "products" to "open:ifdoco", "r4" to currencyPair, "r5" to buysell))
            }
            "APINewOrderOCO" -> {
                val currencyPair = order?.currencyPairCode.toString()
                SiteCatalyst.shared.track("order:open:oco:complete", "order", mapOf("events" to "event5", "products" to "open:oco", "r4" to currencyPair))
            }
            "APIAmendOrder" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:change:leave:complete", "order", mapOf("events" to "event7", "products" to "change:leave", "r4" to currencyPair, "r5" to buysell))
            }
            "APIAmendOrderIFD" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:change:ifd:complete", "order", mapOf("events" to "event7", "products" to "change:ifd", "r4" to currencyPair, "r5" to buysell))
            }
            "APIAmendOrderOCO" -> {
                val currencyPair = order?.currencyPairCode.toString()
                SiteCatalyst.shared.track("order:change:oco:complete", "order", mapOf("events" to "event7", "products" to "change:oco", "r4" to currencyPair))
            }
            "APIAmendOrderIFDOCO" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:change:ifdoco:complete", "order", mapOf("events" to "event7", "products" to "change:ifdoco", "r4" to currencyPair, "r5" to buysell))
            }
            "APISettleOrder" -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:close:leave:complete", "order", mapOf("events" to "event6", "products" to "close:leave", "r4" to currencyPair, "r5" to buysell))
            }
            "APISettleOrderOCO" -> {
                val currencyPair = order?.currencyPairCode.toString()
                SiteCatalyst.shared.track("order:close:oco:complete", "order", mapOf("events" to "event6", "products" to "close:oco", "r4" to currencyPair))
            }
            else -> Unit
        }
    }

    // Tracks selection settlements by kind and settlement type. Each branch casts order to the
    // class matching its kind, so kind and class must agree. For SELECT_SETTLEMENT_ORDER, isMulti
    // picks the close page name and its absence picks close:all.
    private fun track(orderKind: OrderKind){
        val currencyPair = order?.currencyPairCode?.toString() ?: ""
        val buysell = order?.buySellValue?.codeString ?: ""

        when (orderKind) {
            OrderKind.SELECT_SETTLEMENT_ORDER -> {
                val order = order as SelectSettlementOrder
                when {
                    order.settlementType == Order.SettlementType.SELECT_SUMMARY -> {
                        if (order.isMulti) {
                            SiteCatalyst.shared.track("inquiry:position:close:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                        } else {
                            SiteCatalyst.shared.track("inquiry:position:close:all:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                        }
                    }
                    order.settlementType == Order.SettlementType.SELECT_LIST -> {
                        if (order.isMulti) {
                            SiteCatalyst.shared.track("inquiry:position:list:close:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                        } else {
                            SiteCatalyst.shared.track("inquiry:position:list:close:all:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                        }
                    }
                    else -> Unit
                }
            }
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER -> {
                val type = (order as SettlementStreamingOrder).settlementType
                when (type) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track("inquiry:position:close:streaming:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track("inquiry:position:list:close:streaming:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    else -> Unit
                }
            }
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER -> {
                val type = (order as SettlementLeaveOrder).settlementType
                when (type) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track("inquiry:position:close:leave:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track("inquiry:position:list:close:leave:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    else -> Unit
                }
            }
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                val type = (order as SettlementOCOOrder).settlementType
                when (type) {
                    Order.SettlementType.SELECT_SUMMARY -> {
                        SiteCatalyst.shared.track("inquiry:position:close:oco:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    Order.SettlementType.SELECT_LIST -> {
                        SiteCatalyst.shared.track("inquiry:position:list:close:oco:complete", "inquiry", mapOf("r4" to currencyPair, "r5" to buysell))
                    }
                    else -> Unit
                }
            }
            else -> Unit
        }
    }

    // Cancel events carry a products value but no events entry, and the OCO branch omits buy/sell.
    private fun track(orderType: CancelOrderTypeCode){
        when (orderType) {
            CancelOrderTypeCode.LEAVE -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:cancel:leave:complete", "order", mapOf("products" to "cancel:leave", "r4" to currencyPair, "r5" to buysell))
            }
            CancelOrderTypeCode.OCO -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                SiteCatalyst.shared.track("order:cancel:oco:complete", "order", mapOf("products" to "cancel:oco", "r4" to currencyPair))
            }
            CancelOrderTypeCode.IFD -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:cancel:ifd:complete", "order", mapOf("products" to "cancel:ifd", "r4" to currencyPair, "r5" to buysell))
            }
            CancelOrderTypeCode.IFDOCO -> {
                val currencyPair = order?.currencyPairCode?.toString() ?: ""
                val buysell = order?.buySellValue?.codeString ?: ""
                SiteCatalyst.shared.track("order:cancel:ifdoco:complete", "order", mapOf("products" to "cancel:ifdoco", "r4" to currencyPair, "r5" to buysell))
            }
        }
    }

    // Polls only for settlement orders of type SELECT_SUMMARY or SELECT_LIST that are not multi;
    // every other order polls nothing.
    private fun startAPI() {
        // ポジションとレートストリーミングAPIを起動
        val orderType = order?.settlementType
        val settle = orderType == Order.SettlementType.SELECT_SUMMARY || orderType == Order.SettlementType.SELECT_LIST

        /* 全銘柄決済 */
        val isMulti = (this.order as? SelectSettlementOrder)?.isMulti == true

        if (settle && !isMulti) {
            // 決済注文でレートが必要なので、レートストリーミング用パラメータを取得
            stopAPI()
            // Existing polls were stopped just before this, because startAPI runs from onCreate,
            // onResume and each failed execution.
            order?.currencyPairCode?.also {
                // Multiband settings are polled for the order's pair with an interval of 1.0.
                multiBandInfoInvokeID = invokeAPI(APIGetMultibandSetting(listOf(it)).also { it.interval = 1.0 })

                // Settlement rate data is polled for the exec numbers of the order's positions,
                // and only when there is at least one; with no positions the rate ID stays 0.
                order?.positionsValue?.mapTo(mutableListOf()) {
                    it.position.execNumber
                }?.run {
                    if (size > 0) {
                        rateInvokeID = invokeAPI(APIGetSettleOrderData(this).also { it.interval = 1.0; it.isPollingAPI = true })
                    }
                }
            }
        }
    }

    // Both IDs are reset to 0 so that later results from the stopped calls no longer match them in
    // onReceiveResult.
    private fun stopAPI() {
        stopAPI(rateInvokeID)
        rateInvokeID = 0

        stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0
    }

    // Handles only error code 1239 and returns true for it; any other error returns false. The
    // full-screen progress is dismissed in both cases.
    override fun onError(api: API, errorResult: APIResult): Boolean {
        // エラーコード1239の場合、エラーダイアログを閉じた後にポジション画面へ遷移させる。
        App.dismissFullProgress()
        if (errorResult.errorCode == 1239) {
            android.app.AlertDialog.Builder(context).apply {
                setTitle(getLocalized("Error"))
                setMessage(errorResult.errorMessage())
                setCancelable(false)
                // OK goes back to the position summary or the position inquiry depending on the
                // settlement type; other types just close the dialog.
                setPositiveButton(getLocalized("OK")) { _, _ ->
                    when (order?.settlementType) {
                        Order.SettlementType.SELECT_SUMMARY -> {
                            this@OrderConfirmFragment.backToTop("open ${NGFXViews.positionSummary}")
                        }
                        Order.SettlementType.SELECT_LIST -> {
                            this@OrderConfirmFragment.backToTop("open ${NGFXViews.positionInquiry}")
                        }
                        else -> Unit
                    }
                }
            }.create().apply {
                setCanceledOnTouchOutside(false)
                show()
            }
            return true
        }
        return false
    }

    override fun numberOfRows(): Int {
        return rowInfos.size
    }

    // A section header gets height 0 when the order has no title for that section, which hides it.
    // In a multi selection settlement, an info row with row index 2 in any section is 150dp; other
    // info rows are 30dp and the execute row is 60dp.
    override fun heightForRow(index: Int): Int {
        val ri = rowInfos.getOrNull(index)
        return when (ri) {
            is Int -> {
                if (order?.title(ri) == null) 0 else NGSectionHeaderRow.rowHeight
            }
            is IndexPath -> {
                when {
                    /* 全銘柄決済の場合、row 2 の高さを広げる */
                    (order as? SelectSettlementOrder)?.isMulti == true && ri.row == 2 -> dpToPx(150)
                    else -> dpToPx(30)
                }
            }
            EXECUTE_ROW -> dpToPx(60)
            else -> 0
        }
    }

    override val layoutID: Int
        get() = R.layout.fragment_generic_list

    override val noStripeColors: Boolean = true

    // Without arguments nothing is set up, and the list stays empty.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments ?: return
        when {
            // In the cancel flow the order comes from the order history for the group number,
            // loaded asynchronously, so rows appear only after the callback runs.
            arguments.containsKey(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER) -> {
                val groupNumber = arguments.getString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER)
                APIGetOrderHistory(orderGroupNumber = groupNumber).also {
                    showProgress()
                    it.invoke { _, result, error ->
                        dismissProgress()
                        error?.apply {
                            App.showErrorMessage(context, this) {
                                this@OrderConfirmFragment.finish()
                            }
                            return@invoke
                        }

                        // A null order shows a system error and then finishes. The code below
                        // still runs, but setupRowInfo returns early, so no rows are built.
                        val order = Order.fromRows((result?.rows as? List<APIGetOrderHistory.Row>)).also {
                            if (it == null) {
                                showSystemError {
                                    this@OrderConfirmFragment.finish()
                                }
                            }
                        }
                        // isCancelOrder is set before refreshToolBar and setupRowInfo so the title
                        // and sections use the cancel layout; polling is not started for
                        // cancellations.
                        isCancelOrder = true
                        refreshToolBar()
                        this@OrderConfirmFragment.order = order
                        setupRowInfo()
                        reloadData(true)

                        order?.confirmCancelSiteCatalyst()?.track()
                    }
                }
            }

            else -> {
                // In the normal flow the order is rebuilt from the bundle under
                // ArgumentKeys.ORDER; a missing or unreadable bundle shows a system error and
                // leaves the list empty.
                val bundle = arguments.getBundle(ArgumentKeys.ORDER)
                if (bundle == null) {
                    showSystemError()
                    return
                }
                this.order = Order.fromBundle(bundle)
                if (this.order  == null) {
                    showSystemError()
                    return
                }

                // Polling starts here and again in onResume, and startAPI stops running polls
                // first, so they are not doubled.
                startAPI()

                this.order?.confirmSiteCatalyst()?.track()
                setupRowInfo()
            }
        }
    }

    // Routes results by invoke ID. Rate data is used only for a SettlementStreamingOrder: its
    // first row must be a HeaderRow, and when MultiBand.getSpread finds a row for the pair and
    // quantity, the spreads are added to the rates. For example, a bid of 100.000 with a bidSpread
    // of 0.002 gives 100.002. A SELL order takes the adjusted bid and any other side the adjusted
    // ask; with no spread row the rate stays unchanged.
    override fun onReceiveResult(api: API, result: APIResult) {
        when (api.invokeID) {
            // APIGetSettleOrderData(決済注文レート取得用)
            rateInvokeID -> {
                if (order !is SettlementStreamingOrder) {
                    return
                }
                (result.rows.firstOrNull() as APIGetSettleOrderData.HeaderRow).apply {
                    val order = this@OrderConfirmFragment.order as SettlementStreamingOrder

                    MultiBand.getSpread(multiBandInfo, order.currencyPairCode!!, order.quantityValue)?.also {
                        multiBandRow = it

                        val newrate: Pair<Double, Double> = if (multiBandRow != null) {
                            val bidRate = bidRate + multiBandRow!!.bidSpread
                            val askRate = askRate + multiBandRow!!.askSpread
                            Pair(bidRate, askRate)
                        } else {
                            Pair(bidRate, askRate)
                        }

                        if (order.buySellValue == BuySellCode.SELL) {
                            order.rate = newrate.first
                        } else {
                            order.rate = newrate.second
                        }
                    }
                }
            }
            // APIGetMultibandSetting
            multiBandInfoInvokeID -> {
                // Stored for the next rate result; nothing is redrawn here.
                multiBandInfo = result.rows

            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Cancel orders never poll.
        if (!isCancelOrder) {
            startAPI()
        }
    }

    // Polling runs only while the fragment is started and restarts in onResume.
    override fun onStop() {
        super.onStop()
        stopAPI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when the fragment is being removed, not on a configuration change.
        if (isRemoving) {
            viewModelLife.clear()
        }
    }

    // Rebuilds rowInfos from scratch; for example, sections with 2 and 1 rows give [0, (0,0),
    // (0,1), 1, (1,0), EXECUTE_ROW], which is six rows. Every section gets a header entry, even
    // one with no rows.
    private fun setupRowInfo() {
        if (order == null) {
            return
        }
        rowInfos.clear()

        for (s in 0 until numberOfConfirmSections()) {
            val n = numberOfConfirmRows(s)
            rowInfos.add(s)
            repeat(n) { i ->
                rowInfos.add(IndexPath(s, i))
            }
        }
        rowInfos.add(EXECUTE_ROW)
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    // Without an order kind, the title begins with a space before the Confirm text.
    override fun titleText(): String {
        return if (isCancelOrder) {
            getLocalized("CancelOrder")
        } else {
            "${order?.orderKind?.labelString() ?: ""} ${getLocalized("Confirm")}"
        }
    }

    /**
     * @return セクション数
     */
    private fun numberOfConfirmSections(): Int {
        // Cancel and normal orders have different section layouts, and the count is 0 without an
        // order.
        return if (isCancelOrder)
            order?.numberOfConfirmCancelSections() ?: 0
        else
            order?.numberOfConfirmSections() ?: 0
    }

    private fun numberOfConfirmRows(section: Int): Int {
        return if (isCancelOrder)
            order?.numberOfConfirmCancelRows(section) ?: 0
        else
            order?.numberOfConfirmRows(section) ?: 0
    }

    // Returns null when there is no order or the order cannot build its API; execute treats null
    // as invalid input.
    private fun createAPI(): API? {
        return if (isCancelOrder) {
            order?.createCancelOrderAPI()
        } else {
            order?.createExecutionOrderAPI()
        }
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }
}
