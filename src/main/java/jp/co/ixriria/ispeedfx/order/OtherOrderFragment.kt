/*
 * Runs an order-entry screen for new, settlement and correction orders, drawn as a list of typed
 * rows. The current Order model decides the order kind. resetOrder looks that kind up in
 * OrderDef.ORDER_ROWS to get rowItems, and onSetupRow fills each row from the order. The
 * OrderRowListener callbacks write the user's edits back into the order, then revalidate and
 * either reload the rows or refresh the estimated P/L. While the fragment is started, startAPI and
 * stopAPI keep polling requests running for prices, multiband settings, settlement data, position
 * P/L and mini-chart bars, and onReceiveResult routes each result to the rows by its invoke ID.
 * Period, bid/ask and currency-pair changes arrive as EventBus events and either restart polling
 * or rebuild the order.
 */
package jp.co.ixriria.ispeedfx.order

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.AccountInfoEvent
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.OrderLockEvent
import jp.co.ixriria.ispeedfx.OrderUnlockEvent
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.def.OrderDef
import jp.co.ixriria.ispeedfx.dialogs.OrderAttentionDialog
import jp.co.ixriria.ispeedfx.dialogs.PeriodSelectDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIASStreamingOrder
import jp.co.ixriria.ispeedfx.fxapi.APIAllSettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetMarketInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPosition
import jp.co.ixriria.ispeedfx.fxapi.APIGetSettleOrderData
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.order.OrderItemType.*
import jp.co.ixriria.ispeedfx.order.model.ASStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFOOrder
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.NewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.order.row.OrderASStreamingRow
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellLabelRow
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellRow
import jp.co.ixriria.ispeedfx.order.row.OrderChartPriceSetRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderLabelRow
import jp.co.ixriria.ispeedfx.order.row.OrderOCOPatternRow
import jp.co.ixriria.ispeedfx.order.row.OrderParameterRow
import jp.co.ixriria.ispeedfx.order.row.OrderPositionRow
import jp.co.ixriria.ispeedfx.order.row.OrderQuantityRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.order.row.OrderSettlementHeaderRow
import jp.co.ixriria.ispeedfx.order.row.OrderSlippageRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingOCORow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingOCORowV2
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingOrderLockRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingRow
import jp.co.ixriria.ispeedfx.order.row.OrderTitleRow
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every OrderRow set up in onSetupRow gets this fragment as its orderRowListener, so all row edits
 * come back through the on… callbacks below.
 */
class OtherOrderFragment : NGListFragment(), OrderRow.OrderRowListener {
    /**
     * Created in startAPI only for AS streaming orders. onReceiveResult offers each result to it
     * first and stops there when the result carries one of its invoke IDs.
     */
    private var streamingAPI: StreamingAPI? = null
    var messageLabel: TextView? = null
    var orderKindSegmented: SegmentedControl? = null
    var orderPowerLabel: TextView? = null
    var orderPowerTitleLabel: TextView? = null
    var orderPowerUnitLabel: TextView? = null
    /**
     * Invoke ID of the polling price request, which is NGAPIGetPrice or APIGetMarketInfo. Zero
     * means nothing is running, and onStart starts polling only when it is zero.
     */
    private var invokeID: Int = 0
    /**
     * Invoke ID of the APIGetSettleOrderData polling, which runs only for settlement orders that
     * are neither leave nor OCO orders. stopAPI resets it to zero.
     */
    private var streamingSettlementInvokeID = 0
    /**
     * Null until setupOrderKindSegmented assigns items. True means the selector holds the five
     * new-order kinds and false means the three settlement kinds. While it is null,
     * onChangeOrderTypeSegmented ignores the selected index.
     */
    private var isSegmentedForNewOrder: Boolean? = null
    /**
     * Null while the order passes validate(). The setter copies every new value into messageLabel,
     * so the label always shows the latest validation result.
     */
    private var validateMessage: String? = null
        set(value) {
            field = value
            messageLabel?.text = value
        }
    private var needAnimation = false
    var isStandalone = false
    private var isSettlementMode = false   // 新規建の場合はfalse, 決済注文の場合はtrue
    /**
     * Cleared after the over-quantity warning has been shown once, or after a settlement FOK order
     * completes. Once cleared, checkSettlementQuantity stays silent and onError drops
     * APIGetSettleOrderData errors.
     */
    private var settlementCheckFlag = true
    /**
     * Margin for the current pair, taken from Symbols.getMargin on each price row and passed to
     * calculateOrderableQuantity. It stays 0.0 until the first price row arrives.
     */
    private var margin = 0.0
    /**
     * Invoke ID of the APIGetPosition polling, started only in settlement mode. onReceiveResult
     * uses it to route floating P/L to the settlement header.
     */
    private var plInvokeID = 0
    /**
     * Invoke ID of the APIGetMultibandSetting request for the streaming kinds. Its result rows
     * replace multiBandInfo.
     */
    var multiBandInfoInvokeID = 0
    private var chartDataAPI: NGAPIGetChartData? = null
    private var chartInvokeID = 0
    private var chartDataManager: ChartDataManager? = null
    private var isShowOrderDisplayMiniChart = false
    /**
     * Wraps the mini-chart view. Its visibility also depends on periodButton and bidAskButton,
     * which exist only after a settlement header row has been set up.
     */
    private var miniChart:MiniChart? = null
    var periodButton: Button? = null
    var bidAskButton: Button? = null
    /**
     * NaN means no price yet. resetOrder sets both back to NaN. onChangeQuantity skips the rate
     * panel updates while either value is NaN or 0.0.
     */
    private var bid = Double.NaN
    private var ask = Double.NaN
    /**
     * Rows from the multiband settings result. They are passed with every price update to the
     * streaming and AS streaming rows.
     */
    var multiBandInfo: List<BaseRow> = ArrayList()

    /**
     * Taken from the arguments, from the correction history, or from a TargetEvent.
     * onChangeOrderTypeSegmented copies it into each new order instance.
     */
    var currencyPairCode = 0
    /**
     * True between onStart and onStop. onTapChartPriceSet checks it after its progress delay
     * before it navigates away.
     */
    var isOtherOrderView: Boolean = true
    /**
     * Copy of order.orderKind taken in resetOrder. Several checks read this copy, so it only
     * follows a replaced order once resetOrder has run.
     */
    var orderKind: OrderKind? = null
    var positions: List<SettlementPosition>? = null
    var order: Order? = null
    private var asSpeedModel: ASSpeedModel? = null
    var orderGroupNumber: String? = null
    /**
     * Item type of each list index. numberOfRows, rowLayoutID, heightForRow and onSetupRow all
     * index into this array.
     */
    var rowItems: Array<OrderItemType> = emptyArray()
    var bidAsk = BidAsk.BID

    //region Fragment Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ASSpeedModel is created only while App has none. It is scoped to the hosting
        // activity and stored in App, and every later access goes through App.asSpeedModel.
        super.onCreate(savedInstanceState)

        if ( App.asSpeedModel == null ) {
            asSpeedModel = ViewModelProviders.of(this.requireActivity()).get(ASSpeedModel::class.java)
            App.asSpeedModel = asSpeedModel
        }

        val args = arguments
        if (args != null) {
            if (args.containsKey(ArgumentKeys.CURRENCY_PAIR_CODE)) {
                currencyPairCode = args.getInt(ArgumentKeys.CURRENCY_PAIR_CODE)
            }

            // A bundled ORDER restores a prepared order and makes the screen standalone. If
            // decoding yields null, a system error is shown and finish runs after it, but the
            // flags below are still set with a null order.
            if (args.containsKey(ArgumentKeys.ORDER)) {
                val bundle = args.getBundle(ArgumentKeys.ORDER)
                val order = Order.fromBundle(bundle)
                if (order == null) {
                    showSystemError(context) { this@OtherOrderFragment.finish() }
                }
                isStandalone = true
                isSettlementMode = order?.isSettlementOrder ?: false
                this@OtherOrderFragment.order = order
            } else if (args.containsKey(ArgumentKeys.ORDER_GROUP_NUMBER)) {
                isStandalone = true
                orderGroupNumber = args.getString(ArgumentKeys.ORDER_GROUP_NUMBER)
                order = null
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orderKindSegmented = view.findViewById<SegmentedControl>(R.id.segmented)
        val orderPowerArea: LinearLayout? = view.findViewById<LinearLayout>(R.id.order_power_area)
        view.findViewById<TextView>(R.id.order_power_unit)?.text = Def.BOOK_CCY_NAME

        // Collects mini-chart results in onReceiveResult. A new instance is made on each view
        // creation, so bars from an earlier view are not kept.
        chartDataManager = ChartDataManager()
        val miniChartView = this.requireView().findViewById<View>(R.id.order_display_mini_chart) as MiniChartView
        miniChart = MiniChart(miniChartView,App.asSpeedModel)
        // The visibility flag is persisted in the global store. periodButton and bidAskButton are
        // normally still null here, so the settlement header row applies visibility again once it
        // creates them.
        isShowOrderDisplayMiniChart = App.globalStore.boolean(StoreKeys.IS_SHOW_ORDER_DISPLAY_MINI_CHART,false)
        miniChart?.miniChartVisibility(isShowOrderDisplayMiniChart, this.parentFragment, periodButton, bidAskButton)

        reloadRows()
        updateTarget()

        val order = this.order
        // A new streaming order has no kind selector and no order-power area. resetOrder builds
        // its rows and starts polling, and the early return skips the restore of the previous tab
        // at the end.
        if (order is NewStreamingOrder) {
            orderKindSegmented?.removeFromParent()
            orderKindSegmented = null
            orderPowerArea?.removeFromParent()
            resetOrder()

            order.siteCatalyst()?.let {
                SiteCatalyst.shared.track(it)
            }
            return
        } else {
            orderKindSegmented?.let { orderKindSegmented ->
                orderKindSegmented.listener = (object : SegmentedControl.Listener {
                    override fun onChangeSegmented(sender: SegmentedControl) {
                        this@OtherOrderFragment.onChangeOrderTypeSegmented()
                    }
                })

                if (order != null) {
                    // The indices follow the item lists in setupOrderKindSegmented. New kinds map
                    // to 0–4 (AS streaming, leave, IFD, OCO, IFO) and settlement kinds to 0–2
                    // (streaming, leave, OCO). Any other kind gives null, so nothing is selected.
                    val id = when (order) {
                        is ASStreamingOrder -> 0
                        is NewLeaveOrder -> 1
                        is NewIFDOrder -> 2
                        is NewOCOOrder -> 3
                        is NewIFOOrder -> 4
                        is SettlementStreamingOrder -> 0
                        is SettlementLeaveOrder -> 1
                        is SettlementOCOOrder -> 2
                        else -> null
                    }

                    orderKindSegmented.selectedIndex = id
                    order.siteCatalyst()?.let {
                        SiteCatalyst.shared.track(it)
                    }
                }
            }

            if (orderPowerArea != null) {
                messageLabel = orderPowerArea.findViewById<TextView>(androidx.biometric.R.id.message)
                orderPowerLabel = orderPowerArea.findViewById<TextView>(R.id.order_power)
                orderPowerTitleLabel = orderPowerArea.findViewById<TextView>(R.id.order_power_title)
                orderPowerTitleLabel?.text = "OrderPower".localized
                orderPowerUnitLabel = orderPowerArea.findViewById<TextView>(R.id.order_power_unit)
            }
            // Calls the account-info handler directly, so the order-power label is filled before
            // any event arrives.
            this.onEvent(AccountInfoEvent())

            // For a correction that already has an order, only the selector and rows need setting
            // up. Without an order, the order history is fetched first.
            if (orderGroupNumber != null) {
                // 訂正注文の場合
                if (order != null) {
                    setupCorrectOrderKindSegmented()
                    return
                } else {
                    startForCorrectOrder()
                }
            } else {
                setupOrderKindSegmented()

                // With no order given, the kind chosen last time (App.newOrderType) picks both the
                // order and the selector index. Anything not matched falls back to AS streaming at
                // index 0.
                if (this.order == null) {
                    val newOrderType = App.newOrderType
                    if (NGFXViews.newLO == newOrderType) {
                        orderKindSegmented?.selectedIndex = 1
                        this.order = NewLeaveOrder()
                    } else if (NGFXViews.newIFD == newOrderType) {
                        orderKindSegmented?.selectedIndex = 2
                        this.order = NewIFDOrder()
                    } else if (NGFXViews.newOCO == newOrderType) {
                        orderKindSegmented?.selectedIndex = 3
                        this.order = NewOCOOrder()
                    } else if (NGFXViews.newIFO == newOrderType) {
                        orderKindSegmented?.selectedIndex = 4
                        this.order = NewIFOOrder()
                    } else {
                        orderKindSegmented?.selectedIndex = 0
                        this.order = ASStreamingOrder()
                    }
                    this.order?.currencyPairCode = currencyPairCode
                    this.order?.siteCatalyst()?.let {
                        SiteCatalyst.shared.track(it)
                    }
                }

                // resetOrder builds rowItems, starts polling, sets the selector items and reloads
                // the list.
                resetOrder()
            }
        }

        // When App holds a tab saved before leaving for the chart, MainActivity switches to it.
        // onTapChartPriceSet saves that tab with App.setBeforeTab.
        App.getBeforeTab()?.also {
            (App.context as MainActivity).selectTab(it)
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        view?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.OrderBackgroundColor))
        messageLabel?.setTextColor(ContextCompat.getColor(requireContext(), R.color.OrderValidationMessage))
        orderPowerLabel?.setTextColor(Skin.basic)
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerUnitLabel?.setTextColor(Skin.basic)
    }

    //endregion

    //region BarButtonDelegate

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        // The button order here must match onTapLeftBarButton. Settlement and correction screens
        // put back at index 0 and the mini-chart config at index 1 when the chart is shown. New
        // orders show only the config button or no button.
        return when {
            isSettlementOrder || isCorrectOrder ->
                if(isShowOrderDisplayMiniChart)
                    listOf(
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK),
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config))
                else
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK))
            else ->
                if(isShowOrderDisplayMiniChart)
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config))
                else
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.NONE))
        }
    }

    /**
     * New-order kinds get a trading-chart button followed by the mini-chart toggle. Other kinds
     * get only the toggle, whose on or off image follows isShowMiniChart.
     */
    private fun rightBarButtonsRS(isShowMiniChart: Boolean) : List<NGFragment.BarButtonDefinition> {
        return  if (isShowMiniChart) {
            return when(orderKind) {
                OrderKind.NEW_STREAMING_ORDER,
                OrderKind.AS_STREAMING_ORDER,
                OrderKind.NEW_LEAVE_ORDER,
                OrderKind.NEW_IFD,
                OrderKind.NEW_OCO,
                OrderKind.NEW_IFO ->
                    listOf(
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_trading_chart),
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_rs))
                else ->
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_rs))
            }
        } else {
            return when(orderKind) {
                OrderKind.NEW_STREAMING_ORDER,
                OrderKind.AS_STREAMING_ORDER,
                OrderKind.NEW_LEAVE_ORDER,
                OrderKind.NEW_IFD,
                OrderKind.NEW_OCO,
                OrderKind.NEW_IFO ->
                    listOf(
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_trading_chart),
                        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off))
                else ->
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off))
            }
        }
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>? {
        // The subject is the literal "hk", so the "hk" branch decides the result. That branch
        // picks the toggle image by app language: zh-CN, zh-TW, and English for any other
        // language.
        return when("hk") {
            "rs" -> rightBarButtonsRS(isShowOrderDisplayMiniChart)
            "rb" -> {
                if(isShowOrderDisplayMiniChart)
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_rb))
                else
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off))
            }
            "hk" -> {
                val language = App.preferences.language
                if(isShowOrderDisplayMiniChart) {
                    when (language) {
                        "zh-CN" -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_cn))
                        "zh-TW" -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_tw))
                        else -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_en))
                    }
                } else {
                    when (language) {
                        "zh-CN" -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off_cn))
                        "zh-TW" -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off_tw))
                        else -> listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off_en))
                    }

                }
            }
            else -> {
                if(isShowOrderDisplayMiniChart)
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_on_rs))
                else
                    listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.ORIGIN_IMAGE, R.drawable.order_mini_chart_off))
            }
        }
    }

    /**
     * Index meanings follow leftBarButtons. On settlement or correction screens 0 closes the
     * screen and 1 opens the mini-chart config. With the chart hidden, any tap closes. On
     * new-order screens any index opens the config while the chart is shown.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if(isSettlementOrder || isCorrectOrder) {
            if (isShowOrderDisplayMiniChart) {
                when (index) {
                    0 -> this.finish()
                    1 -> {
                        this.miniChart?.syncOrderDisplayMiniChartConfig(App.asSpeedModel)
                        val intent = this.miniChart?.gotoOrderDisplayMiniChartConfig(context)
                        if (intent != null) {
                            // The config result comes back through onRelayResult with the
                            // CHART_ITEM_CONFIG target.
                            startActivityForResult(intent, 0)
                        }
                    }
                }
            } else {
                this.finish()
            }
        } else {
            if (isShowOrderDisplayMiniChart) {
                this.miniChart?.syncOrderDisplayMiniChartConfig(App.asSpeedModel)
                val intent = this.miniChart?.gotoOrderDisplayMiniChartConfig(context)
                if (intent != null) {
                    startActivityForResult(intent, 0)
                }
            }
            return
        }
    }

    /**
     * Every right-bar index toggles the mini chart.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        onTapMiniChartButton()
    }

    /**
     * Rows are reloaded because the settlement header row reinstalls the period and bid/ask
     * buttons. Both this toolbar and the parent OrderFragment toolbar are refreshed, since their
     * bar buttons depend on the flag. The new state is then persisted.
     */
    private fun onTapMiniChartButton() {
        isShowOrderDisplayMiniChart=!isShowOrderDisplayMiniChart
        miniChart?.miniChartVisibility(isShowOrderDisplayMiniChart, this.parentFragment, periodButton, bidAskButton)
        reloadRows()

        val fragment = this.parentFragment as? OrderFragment
        fragment?.refreshToolBar()
        refreshToolBar()

        App.globalStore.set(StoreKeys.IS_SHOW_ORDER_DISPLAY_MINI_CHART,isShowOrderDisplayMiniChart)
        App.saveRootStore()
    }

    //endregion

    //region OrderType Segmented Bar

    // region Order Type change

    private fun onChangeOrderTypeSegmented() {
        // Turns the selected index into a fresh order of the matching kind. An index with no
        // match, or a null isSegmentedForNewOrder, leaves order null, and the return below makes
        // the change a no-op.
        orderKindSegmented?.selectedIndex?.let { selectedIndex ->
            var order: Order? = null
            // For new orders, App.newOrderType records the chosen kind, and onViewCreated reads it
            // to preselect that kind next time. Picking AS streaming also shows its attention
            // dialog.
            if (isSegmentedForNewOrder == true) {
                when (selectedIndex) {
                    0 -> {
                        App.showOrderAttentionDialog(context, OrderAttentionDialog.OrderAttentionDialogType.AS_STREAMING)
                        App.newOrderType = NGFXViews.asStreaming
                        order = ASStreamingOrder()
                    }
                    1 -> {
                        App.newOrderType = NGFXViews.newLO
                        order = NewLeaveOrder()
                    }
                    2 -> {
                        App.newOrderType = NGFXViews.newIFD
                        order = NewIFDOrder()
                    }
                    3 -> {
                        App.newOrderType = NGFXViews.newOCO
                        order = NewOCOOrder()
                    }
                    4 -> {
                        App.newOrderType = NGFXViews.newIFO
                        order = NewIFOOrder()
                    }
                }
            } else if (isSegmentedForNewOrder == false) {
                when (selectedIndex) {
                    0 -> order = SettlementStreamingOrder()
                    1 -> order = SettlementLeaveOrder()
                    2 -> order = SettlementOCOOrder()
                }
            }
            // A fresh order instance starts from its own defaults. Only the pair, the positions
            // and, in settlement mode, the lot mode and quantity carry over from the old order.
            val newOrder = order ?: return@let
            newOrder.siteCatalyst()?.let {
                SiteCatalyst.shared.track(it)
            }

            val oldOrder = this.order
            // The customer parameters are used only as the last quantity fallback below.
            val cp = custParameter(currencyPairCode)
            newOrder.currencyPairCode = currencyPairCode
            newOrder.positionsValue = positions

            // 決済注文の場合、紐づいた建玉 & 約定番号はクリアする必要はない
            if (oldOrder != null && isSettlementMode) {
                // The quantity falls back from old to new default to customer parameter. For
                // example, an old settlement order with 30000 hands 30000 to the newly chosen
                // settlement kind.
                newOrder.is1000 = oldOrder.is1000
                newOrder.quantityValue = oldOrder.quantityValue ?: newOrder.quantityValue ?: cp!!.quantity
            }
            this.order = newOrder

            // resetOrder must follow the assignment, since it reads this.order to rebuild the rows
            // and restart polling.
            resetOrder()
        }
    }

    // endregion

    override fun onStart() {
        // onStop always runs stopAPI, which sets invokeID back to 0, so each start restarts
        // polling. The AS streaming attention dialog is shown again on each start.
        super.onStart()
        isOtherOrderView = true
        if (this.invokeID == 0) {
            startAPI()
        }

        if (isASStreaming) {
            App.showOrderAttentionDialog(context, OrderAttentionDialog.OrderAttentionDialogType.AS_STREAMING)
        }
        val handler = Handler()
        // Refreshes the order power again 500 ms after start, independent of any AccountInfoEvent
        // being posted.
        handler.postDelayed({
            this@OtherOrderFragment.onEvent(AccountInfoEvent())
        }, 500)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Stops every polling request and the streaming API, so nothing polls while the screen is not
     * visible.
     */
    override fun onStop() {
        super.onStop()
        isOtherOrderView = false
        stopAPI()
    }

    //region Correct Order

    private fun startForCorrectOrder() {
        // The kind selector is disabled while the order is being corrected. A request error shows
        // the message and closes the screen. A missing or non-history first row shows a system
        // error and closes.
        val orderGroupNumber = this.orderGroupNumber ?: return
        orderKindSegmented?.isEnabled = false
        val api = APIGetOrderHistory(orderGroupNumber = orderGroupNumber)
        showProgress()
        api.invoke { api, result, error ->
            this.dismissProgress()
            if (error != null) {
                showErrorMessage(context, error) { finish() }
                return@invoke
            }

            val rows = result?.rows
            var row: APIGetOrderHistory.Row? = null
            if (rows != null) {
                row = rows.firstOrNull() as? APIGetOrderHistory.Row
            }
            if (rows == null || row == null) {
                showSystemError(context) { finish() }
                return@invoke
            }
            // The pair comes from the first history row, while Order.fromRows rebuilds the order
            // from all history rows.
            currencyPairCode = row.currencyPairCode
            val order = Order.fromRows(rows.filterIsInstance<APIGetOrderHistory.Row>())
            if (order == null) {
                showSystemError(context) { finish() }
                return@invoke
            }
            this.order = order
            // Setting up the selector also calls resetOrder, which builds rows and starts polling.
            // The toolbar is refreshed because titleText uses the loaded order kind's label.
            setupCorrectOrderKindSegmented()
            refreshToolBar()
            order.siteCatalyst()?.let {
                SiteCatalyst.shared.track(it)
            }
        }
    }

    /**
     * resetOrder runs first so rows and selector items exist. Correction kinds reuse the new and
     * settlement indices, and IFD or IFO "of first execution" share index 2 or 4 with plain IFD or
     * IFO.
     */
    private fun setupCorrectOrderKindSegmented() {
        resetOrder()

        orderKindSegmented?.selectedIndex = when (order?.orderKind) {
            OrderKind.CORRECT_NEW_LEAVE_ORDER -> 1
            OrderKind.CORRECT_NEW_IFD, OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> 2
            OrderKind.CORRECT_NEW_OCO -> 3
            OrderKind.CORRECT_NEW_IFO, OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> 4
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER -> 1
            OrderKind.CORRECT_SETTLEMENT_OCO -> 2
            else -> null
        }
    }

    //endregion

    //endregion

    // region Order Rows

    override fun onSetupRow(row: NGListRow, index: Int) {
        // Without an order no row is filled. App.clearOrderData is called once for each row being
        // set up, not once per reload.
        val order = this.order ?: return
        val itemType = rowItems[index]
        val buySellMark = order.buySellMark(itemType)
        App.clearOrderData()

        // The shared OrderRow fields and the order's own onSetupOrderRow hook run before the
        // type-specific filling below, so the cases below can overwrite what the hook set.
        if (row is OrderRow) {
            row.buySellMark = buySellMark
            row.itemType = itemType
            row.orderRowListener = this
            order.onSetupOrderRow(row, itemType)
        }

        when (itemType) {
            CURRENCY_PAIR -> {
                val _row = row as? OrderLabelRow
                val symbol = order.currencyPairCode?.let { symbol(it) }
                _row?.setText("Symbol".localized, symbol?.name)
            }
            BUY_SELL -> {
                val _row = row as? OrderBuySellRow
                _row?.buySell = order.buySellValue
            }
            BUY_SELL_LABEL -> {
                val buySell = order.buySellValue
                (row as? OrderBuySellLabelRow)?.buySell = buySell
            }
            // Editable rate rows are filled in the OrderRateRow block further down, which handles
            // all three rate types together.
            RATE1, RATE2, RATE3 -> {
            }
            // The label is set only when the condition, the rate and the symbol are all known. The
            // rate is formatted with the symbol's price format.
            RATE1_LABEL -> {
                val _row = row as? OrderLabelRow
                val executionCondition = order.executionCondition1Value
                val rateValue = order.rate1Value
                val symbol = order.currencyPairCode?.let { symbol(it) }
                if (executionCondition != null && rateValue != null && symbol != null) {
                    val rateString = symbol.formatPrice(rateValue)
                    _row?.setText(executionCondition.labelString, rateString)
                }
            }
            QUANTITY -> {
                val _row = row as? OrderQuantityRow
                if (_row != null) {
                    // The test is on two equal literals, so pipCostMode is on for new orders and
                    // off in settlement mode.
                    if ("hk" == "hk") {
                        _row.pipCostMode = !isSettlementMode
                    }
                    val quantity = order.quantityValue ?: 0
                    // When is1000 is unset, it is inferred from the quantity and stored on the
                    // order. For example, 25000 % 10000 = 5000 gives true, while 20000 and 0 give
                    // false.
                    val is1000 = order.is1000 ?: (quantity % 10000 != 0).also {
                        order.is1000 = it
                    }
                    _row.set1000(is1000)
                    _row.quantity = quantity
                    _row.maximumQuantity = order.maximumQuantity

                    // For a settlement streaming order with a position, both the orderable and the
                    // maximum quantity equal the position amount, so holding 30000 caps the order
                    // at 30000. Every other case uses the margin-based orderable quantity.
                    val position = order.positionsValue?.firstOrNull()
                    if (position != null && order.orderKind == OrderKind.SETTLEMENT_STREAMING_ORDER) {
                        val positionAmount = position.position.positionAmount
                        _row.orderableQuantity = positionAmount.toLong()
                        _row.maximumQuantity = positionAmount
                    } else {
                        _row.orderableQuantity = order.calculateOrderableQuantity(margin)
                    }
                    // Requires the order's currency pair to be set before its quantity row is
                    // shown.
                    _row.updatePipCost(order.currencyPairCode!!)

                    // initMrMode follows the cached orderKind field, not order.orderKind.
                    when (orderKind) {
                        OrderKind.NEW_STREAMING_ORDER -> {
                            _row.initMrMode = true
                        }

                        OrderKind.AS_STREAMING_ORDER -> {
                            _row.initMrMode = true
                        }
                        else -> {
                            _row.initMrMode = false
                        }
                    }
                }
            }
            QUANTITY_LABEL -> {
                val _row = row as? OrderLabelRow
                val quantity = order.quantityValue
                val quantityString = quantity?.comma
                _row?.setText("Quantity".localized, quantityString)
            }
            EXECUTION_CONDITION1 -> {
                (row as? OrderExecutionConditionRow)?.executionCondition = order.executionCondition1Value
            }
            EXECUTION_CONDITION2 -> {
                (row as? OrderExecutionConditionRow)?.executionCondition = order.executionCondition2Value
            }
            EXECUTION_CONDITION3 -> {
                (row as? OrderExecutionConditionRow)?.executionCondition = order.executionCondition3Value
            }
            EXECUTION_CONDITION1_LABEL -> {
                val _row = row as? OrderLabelRow
                _row?.setText("OrderType".localized, order.executionCondition1Value?.labelString)
            }
            EXECUTION_CONDITION2_LABEL -> {
                val _row = row as? OrderLabelRow
                _row?.setText("OrderType".localized, order.executionCondition2Value?.labelString)
            }
            EXECUTION_CONDITION3_LABEL -> {
                val _row = row as? OrderLabelRow
                _row?.setText("OrderType".localized, order.executionCondition3Value?.labelString)
            }
            TITLE1 -> {
                val _row = row as? OrderTitleRow
                _row?.title = order.title1
            }
            TITLE2 -> {
                val _row = row as? OrderTitleRow
                _row?.title = order.title2
            }
            TITLE3 -> {
                val _row = row as? OrderTitleRow
                _row?.title = order.title3
            }
            // Each parameter row asks the order whether it belongs to an OCO leg, so the expiry
            // row can behave differently for OCO legs.
            ORDER_PARAMETER1 -> {
                val _row = row as? OrderParameterRow
                _row?.expiration = order.expiration1Value
                if (_row != null) {
                    val isOCOOrderParameter = order.isOCOOrderParameter(itemType)
                    _row.isOCO = isOCOOrderParameter
                }
            }
            ORDER_PARAMETER2 -> {
                val _row = row as? OrderParameterRow
                _row?.expiration = order.expiration2Value
                if (_row != null) {
                    val isOCOOrderParameter = order.isOCOOrderParameter(itemType)
                    _row.isOCO = isOCOOrderParameter
                }
            }
            ORDER_PARAMETER1_LABEL -> {
                val _row = row as? OrderLabelRow
                _row?.setText("OrderExpiration".localized, order.expiration1Value?.labelString)
            }
            OCO_PATTERN_LABEL -> {
                val _row = row as? OrderLabelRow
                _row?.setText("OrderPattern".localized, order.ocoPatternValue?.labelString())
            }
            OCO_PATTERN -> {
                val _row = row as? OrderOCOPatternRow
                _row?.ocoPattern = order.ocoPatternValue
            }
            SLIPPAGE -> {
                (row as? OrderSlippageRow)?.slippage = order.slippageValue
            }
            // The pair, take-profit and stop-loss settings, expiry and quantity are all assigned
            // before setupListener is called.
            STREAMING_OCO -> {
                val _row = row as? OrderStreamingOCORow
                _row?.currencyPairCode = order.currencyPairCode?.toInt() ?: 0
                _row?.profitEnabled = order.profitEnabledValue == true
                _row?.lossEnabled = order.lossEnabledValue == true
                _row?.profitWidth = order.profitWidthValue
                _row?.lossWidth = order.lossWidthValue
                _row?.expiration = order.expiration1Value
                val quantity = order.quantityValue ?: 0
                _row?.quantity = quantity.toInt()
                _row?.setupListener()
            }
            // The row is filled only when the order is a NewStreamingOrder. The V2 row also
            // carries the stop-loss execution condition and trail.
            STREAMING_OCO_V2 -> {
                // Only for NEW streaming order
                val _row = row as? OrderStreamingOCORowV2
                val order1 = order as? NewStreamingOrder
                if (_row != null && order1 != null) {
                    _row.currencyPairCode = order1.currencyPairCode?.toInt()?:0
                    _row.profitEnabled = order1.profitEnabledValue == true
                    _row.lossEnabled = order1.lossEnabledValue == true
                    _row.profitWidth = order1.profitWidthValue
                    _row.lossExecutionCondition = order1.lossExecutionCondition
                    _row.lossWidth = order1.lossWidthValue
                    _row.lossTrail = order1.lossTrail
                    _row.expiration = order1.expiration1Value
                    val quantity = order1.quantityValue ?: 0
                    _row.quantity = quantity
                    _row.setupListener()
                }
            }
            POSITION -> {
                val _row = row as? OrderPositionRow
                val position = order.positionsValue?.let { it.firstOrNull() }?.position // 1つ目のポジションのみ表示
                _row?.position = position
            }
            // The header row owns the period and bid/ask buttons. They are looked up again on each
            // setup and get click handlers. Mini-chart visibility and button labels are then
            // applied again, since both need these buttons.
            SETTLEMENT_HEADER -> {
                val _row = row as? OrderSettlementHeaderRow
                if (_row != null) {
                    _row.isCorrectOrder = order.isCorrectOrder
                    order.currencyPairCode?.let {
                        _row.setData(it, bid, ask)
                    }
                    periodButton = this.requireView().findViewById<Button>(R.id.row_order_settlement_header_period)
                    periodButton?.setOnClickListener {
                        PeriodSelectDialog.newInstance(App.asSpeedModel?.period ?: Period.DAY)
                            .show(this.childFragmentManager, "PeriodSelectDialog")
                    }
                    bidAskButton = this.requireView().findViewById<Button>(R.id.row_order_settlement_header_bid_ask)
                    bidAskButton?.setOnClickListener() {
                        this@OtherOrderFragment.switchBidAsk()
                    }
                    miniChart?.miniChartVisibility(isShowOrderDisplayMiniChart, this.parentFragment, periodButton, bidAskButton)
                    updateTarget()
                }
            }
            else -> {
            }
        }
        (row as? OrderOCOPatternRow)?.ocoPattern = order.ocoPatternValue

        (row as? OrderASStreamingRow)?.apply {
            // The price panel is filled only when APIInvoker already has a current price for the
            // pair. Otherwise it waits for the next price result in onReceiveResult.
            val quantity = order.quantityValue ?: 0
            this.quantity = quantity.toInt()
            currencyPairCode = order.currencyPairCode?.toInt() ?: 0
            val priceRow = APIInvoker.shared.currentPriceRow(currencyPairCode)
            if (priceRow != null) {
                (row as OrderASStreamingRow).setPriceRow(priceRow, order.quantityValue?.toInt() ?: 0, multiBandInfo)
            }
        }

        (row as? OrderRateRow)?.apply {
            // When the row's pair differs from the order's, the old hint rate is cleared so a
            // price from another pair is not offered. A missing order rate is passed as NaN.
            if (currencyPairCode != order.currencyPairCode) {
                hintRate = null
                currencyPairCode = order.currencyPairCode
            }
            executionCondition = order.executionCondition(itemType)
            when (itemType) {
                RATE1 -> (row as OrderRateRow).setRate(order.rate1Value ?: Double.NaN)
                RATE2 -> (row as OrderRateRow).setRate(order.rate2Value ?: Double.NaN)
                RATE3 -> (row as OrderRateRow).setRate(order.rate3Value ?: Double.NaN)
                else -> {}
            }
            refreshParts(true)
            setRate(this@OtherOrderFragment.bid, this@OtherOrderFragment.ask)
            if (order.hasEstimatedRate(itemType)) {
                estimatePL = order.estimatedPL(itemType)
            } else {
                estimatePL = null
            }

            // For IFD/IFO kinds, the second and third legs get the first rate as a forced hint. An
            // entry at 150.00 hints 150.00 on RATE2 and RATE3, and onChangeRate keeps those hints
            // in sync.
            val hint = if (useForceHintRate() && (itemType == RATE2 || itemType == RATE3)) {
                order.rate1Value
            } else {
                null
            }
            (row as OrderRateRow).forceHintRate = hint
        }

        (row as? OrderStreamingRow)?.apply {
            // With a position, the button side is the opposite of the position's side: a BUY
            // position is closed by SELL, and a SELL position by BUY. Without a position, buySell
            // is null.
            currencyPairCode = order.currencyPairCode
            setCurrentRate(this@OtherOrderFragment.bid, this@OtherOrderFragment.ask, order.quantityValue?.toInt() ?: 0, multiBandInfo)
            val position = order.positionsValue?.let { it.firstOrNull() }
            if (position != null) {
                val buySell = when (position.position.buySellType) {
                    BuySellCode.BUY -> BuySellCode.SELL
                    BuySellCode.SELL -> BuySellCode.BUY
                }
                this.buySell = buySell
            } else {
                buySell = null
            }
        }

        (row as? OrderChartPriceSetRow)?.apply {
            // Only settlement orders enable the button here. validate() then sets the final state
            // for every chart-price row in view.
            if (order.isSettlementOrder) {
                isEnabledChartPriceSetButton = true
            }
        }

        (row as? OrderConfirmRow)?.apply {
            // Uses the last validation message first. validate() then recomputes it and updates
            // every confirm, header and chart-price row.
            isEnabledConfirmButton = this@OtherOrderFragment.validateMessage == null
            this@OtherOrderFragment.validate()
        }

        // The lock row is linked only to streaming and AS streaming rows that are already in
        // allRowViews when it is set up.
        if (row is OrderStreamingOrderLockRow) {
            for ((_, value) in allRowViews()) {
                val asStreamingRow = value as? OrderASStreamingRow
                if (asStreamingRow != null) {
                    asStreamingRow.orderLockRow = row
                } else {
                    val streamingRow = value as? OrderStreamingRow
                    streamingRow?.orderLockRow = row
                }
            }
        }
    }

    /**
     * Reads the cached orderKind. In these kinds the first leg's rate serves as a hint for the
     * later legs.
     */
    private fun useForceHintRate(): Boolean {
        return orderKind == OrderKind.NEW_IFD
                || orderKind == OrderKind.NEW_IFO
                || orderKind == OrderKind.CORRECT_NEW_IFD
                || orderKind == OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION
                || orderKind == OrderKind.CORRECT_NEW_IFO
                || orderKind == OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION
    }

    private fun validate() {
        val order = this.order
        // One message covers the whole order. Confirm buttons are enabled only when it is null,
        // and the settlement header shows the text.
        this.validateMessage = order?.validate()
        for ((_, row) in allRowViews()) {
            if (row is OrderConfirmRow) {
                row.isEnabledConfirmButton = validateMessage == null
            } else {
                val _row = row as? OrderSettlementHeaderRow
                if (_row != null) {
                    val validatorLabel = _row.getValidatorLabel()
                    validatorLabel?.text = this.validateMessage
                } else {
                    val _row = row as? OrderChartPriceSetRow
                    if (_row != null) {
                        // The chart-price button needs a side or an OCO pattern, and a first
                        // condition other than TRAIL. A settlement order with quantity 0 is
                        // disabled even when a side is set.
                        val enabled = (this.order?.buySellValue != null || order?.ocoPatternValue != null) && (order?.executionCondition1Value != ExecutionConditionCode.TRAIL)
                        _row.isEnabledChartPriceSetButton = enabled
                        val quantity = this.order?.quantityValue ?: 0
                        if (order?.isSettlementOrder == true && quantity == 0) {
                            _row.isEnabledChartPriceSetButton = false
                        }
                    }
                }
            }
        }
    }

    private fun refreshEstimatedPL() {
        // Walks the rows by index through rowView. Position rows need quantityValue to be set, and
        // V2 OCO rows only take the current quantity.
        val order = this.order ?: return
        val numberOfRows = this.numberOfRows()
        for (i in 0 until numberOfRows) {
            val row = rowView(i)
            val _row = row as? OrderRateRow
            if (_row != null) {
                val estimatedPL = order.estimatedPL(_row.itemType)
                _row.estimatePL = estimatedPL
            } else {
                val _row = row as? OrderPositionRow
                if (_row != null) {
                    val quantity = order.quantityValue
                    _row.updateExpectedPL(quantity!!, this.bid, this.ask)
                } else {
                    val _row = row as? OrderStreamingOCORowV2
                    if (_row != null) {
                        val quantity = order.quantityValue ?: 0
                        _row.quantity = quantity
                    }
                }
            }
        }
    }

    private fun checkSettlementQuantity() {
        // Warns at most once while settlementCheckFlag is set, and only in settlement mode with
        // the confirmSettlementOrder preference on. For example, with 10000 available and 20000
        // entered, the warning shows and the flag is cleared.
        if (this.settlementCheckFlag && this.isSettlementMode && App.preferences.confirmSettlementOrder) {
            val available = this.order?.calculateOrderableQuantity(this.margin) ?: 0L
            val quantity = this.order?.quantityValue ?: 0
            if (available < quantity) {
                App.showMessage(context, "WarningTitle".localized, "MSG_1540".localized)
                this.settlementCheckFlag = false
            }
        }
    }

    private fun reloadRows() {
        reloadData()
    }
    ///endregion Order Items

    override fun onChangeBuySell(row: OrderBuySellRow) {
        // Only the BUY_SELL row writes the side. The rows are then reloaded because each row's
        // buy/sell mark is derived from the side.
        val order = this.order ?: return
        if (row.itemType == BUY_SELL) {
            order.buySellValue = row.buySell
        }
        this.validate()
        this.reloadRows()
    }

    /**
     * A RATE1 change also pushes the new rate into the RATE2/RATE3 forced hints for IFD/IFO kinds.
     * Rows are not reloaded; only validation and the estimated P/L run.
     */
    override fun onChangeRate(row: OrderRateRow) {
        val order = this.order ?: return

        when (row.itemType) {
            RATE1 -> {
                order.rate1Value = row.getRate()
                if (this.useForceHintRate()) {
                    for ((_, value) in allRowViews()) {
                        val _row = value as? OrderRateRow
                        if (_row != null && (_row.itemType == RATE2 || _row.itemType == RATE3)) {
                            _row.forceHintRate = row.getRate()
                        }
                    }
                }
            }
            RATE2 -> order.rate2Value = row.getRate()
            RATE3 -> order.rate3Value = row.getRate()
            else -> { }
        }
        this.validate()
        this.refreshEstimatedPL()
    }

    override fun onChangeSlippage(row: OrderSlippageRow) {
        val order = this.order ?: return
        if (row.itemType == SLIPPAGE) {
            order.slippageValue = row.slippage
        }

        // 組み合わせ保持
        if (order.isSharedQuantityOrder) {
            // Shared-quantity orders keep the slippage in App.orderParams. If the entry is
            // missing, it is created with the order's current quantity and lot mode.
            row.slippage?.also { slippage ->
                if (App.orderParams.containsKey("")) {
                    App.orderParams[""]?.slippage = slippage.toDouble()
                } else {
                    App.orderParams[""] = App.Companion.OrderParam(order.quantityValue?.toInt()?:0, order.is1000 == true, slippage.toDouble())
                }
            }
        }
        this.validate()
    }

    override fun onChangeExecutionCondition(row: OrderExecutionConditionRow) {
        // The rows are reloaded after storing the condition, because the rate labels, hints and
        // estimated P/L rows depend on it.
        val order = this.order ?: return
        when (row.itemType) {
            EXECUTION_CONDITION1 -> order.executionCondition1Value = row.executionCondition
            EXECUTION_CONDITION2 -> order.executionCondition2Value = row.executionCondition
            EXECUTION_CONDITION3 -> order.executionCondition3Value = row.executionCondition
            else -> { }
        }
        this.validate()
        this.reloadRows()
    }

    override fun onChangeQuantity(row: OrderQuantityRow) {
        val order = this.order ?: return
        if (row.itemType == QUANTITY) {
            // The new quantity is stored before any check, so everything below reads the value the
            // user just entered.
            val oldQuantity = order.quantityValue
            val newQuantity = row.quantity
            order.quantityValue = newQuantity
            // The settlement check runs only when the quantity grows, after the new value is
            // stored, so it weighs the new quantity and lowering the quantity never warns.
            if (oldQuantity != null && newQuantity != null && oldQuantity < newQuantity) {
                checkSettlementQuantity()
            }
            // The lot mode is taken from the row on every quantity edit. The pip cost is
            // recalculated only when the order has a pair.
            order.is1000 = row.is1000()
            order.currencyPairCode?.also {
                row.updatePipCost(it)
            }

            // 組み合わせ保持
            if (order.isSharedQuantityOrder && newQuantity != null) {
                // Shared-quantity orders write quantity and lot mode into App.orderParams. A new
                // entry takes its slippage from the order, then from the customer parameters, then
                // 0.0.
                val quantity = newQuantity.toInt()
                if (App.orderParams.containsKey("")) {
                    App.orderParams[""]?.is1000 = row.is1000() == true
                    App.orderParams[""]?.quantity = quantity
                } else {
                    App.orderParams[""] = App.Companion.OrderParam(quantity, row.is1000() == true, order.slippageValue ?: order.currencyPairCode?.let { custParameter(it) }?.slippage ?: 0.0)
                }
            }

            // ストリーミングOCO行にも数量を反映
            for ((_, value) in this.allRowViews()) {
                // Streaming OCO rows get the row's quantity, or 0 when it is null.
                val _row = (value as? OrderStreamingOCORow) ?: continue
                _row.quantity = row.quantity ?: 0
            }

            // Without a usable price the method returns here. Validation and the estimated P/L are
            // then not rerun for this edit.
            if (bid == 0.0 || bid.isNaN() || ask == 0.0 || ask.isNaN()) return
            val numberOfRows = this.numberOfRows()
            // Pushes the new quantity with the current price into the AS streaming and streaming
            // rows, so their panels match the amount.
            for (i in 0..(numberOfRows - 1)) {
                val row = rowView(i)

                val _row = row as? OrderASStreamingRow
                if (_row != null) {
                    _row.setPanelRate(bid,ask,currencyPairCode,order.quantityValue?.toInt() ?: 0, multiBandInfo)
                } else {
                    val _row = row as? OrderStreamingRow
                    _row?.setCurrentRate(bid, ask, order.quantityValue?.toInt() ?: 0, multiBandInfo)
                }
            }

            this.validate()
            this.refreshEstimatedPL()
        } else {
            // Any other row type sending a quantity change only triggers validation and the
            // estimated P/L refresh.
            this.validate()
            this.refreshEstimatedPL()
        }
    }

    override fun onChangeOrderParameter(row: OrderParameterRow) {
        // Writes the expiry of the matching leg. The rows are not reloaded, only validated.
        val order = this.order ?: return
        when (row.itemType) {
            ORDER_PARAMETER1 -> order.expiration1Value = row.expiration
            ORDER_PARAMETER2 -> order.expiration2Value = row.expiration
            else -> { }
        }
        this.validate()
    }

    override fun onChangeOCOPattern(row: OrderOCOPatternRow) {
        // The rows are reloaded before validation, because the rows' buy/sell marks and conditions
        // depend on the OCO pattern.
        val order = this.order ?: return
        order.ocoPatternValue = row.ocoPattern
        this.reloadRows()
        this.validate()
    }

    override fun onChangeStreamingOCO(row: OrderRow) {
        // Applies only to NewStreamingOrder. The values go into both the order and
        // App.savedOrderForm, and the V2 row adds the stop-loss condition and trail.
        val order = this.order as? NewStreamingOrder ?: return
        val _row = row as? OrderStreamingOCORow
        if (_row != null) {
            order.profitEnabledValue = _row.profitEnabled
            order.profitWidthValue = _row.profitWidth
            order.lossEnabledValue = _row.lossEnabled
            order.lossWidthValue = _row.lossWidth
            order.expiration1Value = _row.expiration
            App.savedOrderForm.profitEnabled = _row.profitEnabled
            App.savedOrderForm.profitWidth = _row.profitWidth
            App.savedOrderForm.lossEnabled = _row.lossEnabled
            App.savedOrderForm.lossWidth = _row.lossWidth
            App.savedOrderForm.expiration = _row.expiration
        } else {
            val _row = row as? OrderStreamingOCORowV2
            if (_row != null) {
                order.profitEnabledValue = _row.profitEnabled
                order.profitWidthValue = _row.profitWidth
                order.lossEnabledValue = _row.lossEnabled
                order.lossExecutionCondition = _row.lossExecutionCondition
                order.lossWidthValue = _row.lossWidth
                order.lossTrail = _row.lossTrail
                order.expiration1Value = _row.expiration
                App.savedOrderForm.profitEnabled = _row.profitEnabled
                App.savedOrderForm.profitWidth = _row.profitWidth
                App.savedOrderForm.lossEnabled = _row.lossEnabled
                App.savedOrderForm.lossExecutionCondition = _row.lossExecutionCondition
                App.savedOrderForm.lossWidth = _row.lossWidth
                App.savedOrderForm.lossTrail = _row.lossTrail
                App.savedOrderForm.expiration = _row.expiration
            }
        }
    }

    /**
     * New orders use the fragment's pair and other orders use the order's pair. The chart period
     * comes from SingleChartModel, with TICK mapped to M1 and M1 used when no activity is
     * attached.
     */
    override fun onTapChartPriceSet(row: OrderChartPriceSetRow) {
        val order = this.order
        val isNewOrder = order?.isNewOrder ?: false
        val _currencyPairCodeBy = if (isNewOrder) {this.currencyPairCode} else {order?.currencyPairCode}
        val activity = this.activity
        val model = if (activity != null)ViewModelProviders.of(activity).get(SingleChartModel::class.java) else null
        val _periodType = if (model != null) model.period.let { period -> if (period == Period.TICK) {Period.M1.toString()} else {period.toString()} } else Period.M1.toString()
        var buySellValue = order?.buySellValue
        if (buySellValue == null) buySellValue = BuySellCode.BUY
        // BUY or no side maps to ASK and SELL to BID. The OCO patterns SELL_SELL, LIMIT_SELL_BUY
        // and STOP_SELL_BUY force BID, and BUY_BUY forces ASK.
        var _bidAsk = if (buySellValue == BuySellCode.BUY) BidAsk.ASK else BidAsk.BID
        when (order?.ocoPatternValue) {
            OCOPattern.SELL_SELL, OCOPattern.LIMIT_SELL_BUY, OCOPattern.STOP_SELL_BUY -> _bidAsk = BidAsk.BID
            OCOPattern.BUY_BUY -> _bidAsk = BidAsk.ASK
            else -> {}
        }
        // After the 200 ms progress, the command "open <singleChart> <pair> <period> <bidAsk>"
        // runs only if the order is unchanged and the screen is still started. Otherwise the
        // progress is dismissed. Settlement orders also close this screen.
        App.showFullProgress(App.context, 200L) {
            if (order == this@OtherOrderFragment.order && this@OtherOrderFragment.isOtherOrderView) {
                App.setOrderData(order)
                App.setBeforeTab()
                Commander.runCommand("open ${NGFXViews.singleChart} $_currencyPairCodeBy $_periodType $_bidAsk")
                if (order?.isSettlementOrder == true) {
                    this.finish()
                }
            } else {
                App.safeDismissFullProgress()
            }
        }
    }

    override fun onTapConfirm(row: OrderConfirmRow) {
        // The order is serialized into a bundle; a null bundle shows a system error. The
        // confirmation screen is opened through RelayActivity, and any command it returns arrives
        // in onRelayResult.
        val context = this.context ?: return
        val orderArgs = this.order?.toBundle() ?: let {
            showSystemError(context)
            return
        }
        val args = Bundle()
        args.putBundle(ArgumentKeys.ORDER, orderArgs)
        startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, args, "confirm"), 0)
    }

    /**
     * The tapped side and rate are stored on the order before any check. A quantity of exactly 0
     * shows an error, and a failing validate() does nothing.
     */
    override fun onTapStreamingOrder(row: OrderRow, buySell: BuySellCode, rate: Double) {
        val order = this.order ?: return
        order.buySellValue = buySell
        order.rate1Value = rate
        if (order is SettlementStreamingOrder && buySell != order.buySellValue) return

        if (order.quantityValue != null && order.quantityValue == 0) {
            App.showErrorMessage(this.context, "MSG_1504".localized)
        } else if (order.validate() == null) {
            val api = this.order?.createExecutionOrderAPI()

            // In village mode an error is shown before any sound or request is made.
            if( App.isVillage ) {
                showErrorMessage(this.context, "MSG_2100".localized)
                return
            }

            App.instance.playSound()
            if (api != null) {
                App.showFullProgress(this.context)
                // OrderCompleteEvent is posted for every outcome, including errors. An error that
                // comes with a result goes to App.handleOrderFailed; one without a result shows
                // only the error text.
                api.invoke { api, result, error ->
                    EventBus.getDefault().post(OrderCompleteEvent())
                    App.dismissFullProgress()
                    if (error != null) {
                        if (result == null) {
                            App.showErrorMessage(this.context, error)
                        } else {
                            App.handleOrderFailed(this.context ?: App.context, result)
                        }
                        return@invoke
                    }
                    val row = result?.rows?.firstOrNull()
                    if (row == null) {
                        showSystemError(this.context)
                        return@invoke
                    }
                    App.countOrder()

                    // For AS streaming, the server message is shown and the completion is tracked.
                    // No follow-up menu is shown.
                    if (row is APIASStreamingOrder.Row) {
                        App.showMessage(this.context, "", row.message)
                        val _currencyPairCode = this.order?.currencyPairCode?.toString() ?: ""
                        val _buySell = this.order?.buySellValue?.codeString ?: ""
                        SiteCatalyst.shared.track("order:open:as-streaming:complete", "order", mapOf(
                            "r4" to _currencyPairCode, "r5" to _buySell
                        ))
                    } else if (row is APINewOrderFOK.Row || row is APISettleOrderFOK.Row) {
                        // FOK results with the FAILURE flag show only the message. On success, a
                        // non-cancelable menu offers order, contract and position inquiry and the
                        // single chart, and new orders add an OK item.
                        val _context = this.context ?: return@invoke
                        val isError: Boolean
                        val message: String
                        if (row is APINewOrderFOK.Row) {
                            isError = row.resultFlag == OrderResultFlagCode.FAILURE
                            message = row.message
                        } else if (row is APISettleOrderFOK.Row) {
                            isError = row.resultFlag == OrderResultFlagCode.FAILURE
                            message = row.message
                        } else {
                            isError = false
                            message = ""
                        }
                        if (isError) {
                            App.showMessage(_context, "", message)
                            return@invoke
                        }
                        App.clearTransactionLineInfoDialog()
                        val alertDialogBuilder = AlertDialog.Builder(_context)
                        val items = mutableListOf<CharSequence>(
                            "ToOrderInquiry".localized,
                            "ToContractInquiry".localized,
                            "ToPositionInquiry".localized,
                            "ToSingleChart".localized
                        )
                        val isNewOrder = row is APINewOrderFOK.Row
                        if (isNewOrder) {
                            items.add("OK".localized)

                            val _currencyPairCode = this.order?.currencyPairCode?.toString() ?: ""
                            val _buySell = this.order?.buySellValue?.codeString ?: ""
                            SiteCatalyst.shared.track("order:open:streaming:complete", "order", mapOf(
                                "r4" to _currencyPairCode, "r5" to _buySell
                            ))
                        } else {
                            // After a successful settlement FOK order, the over-quantity warning
                            // and settlement-data errors are silenced for this screen.
                            this.settlementCheckFlag = false

                            val _currencyPairCode = this.order?.currencyPairCode?.toString() ?: ""
                            val _buySell = this.order?.buySellValue?.codeString ?: ""
                            SiteCatalyst.shared.track("order:close:streaming:complete", "order", mapOf(
                                "r4" to _currencyPairCode, "r5" to _buySell
                            ))
                        }
                        val customListAdapter = OrderAfterDialogListAdapter(this.requireContext(), items)
                        val listView = ListView(this.context)
                        listView.setAdapter(customListAdapter)
                        alertDialogBuilder.setTitle(message)
                        alertDialogBuilder.setView(listView)

                        val alert = alertDialogBuilder.create()
                        listView.setOnItemClickListener { parent, view, position, id ->
                            var url: String? = null
                            // Positions 0–3 open the matching screens, and position 4 (OK, new
                            // orders only) just dismisses. From MainActivity the command runs
                            // directly; otherwise backToTop carries it.
                            when (position) {
                                0 -> url = "open ${NGFXViews.orderInquiry}"
                                1 -> url = "open ${NGFXViews.contractInquiry}"
                                2 -> url = "open ${NGFXViews.positionInquiry}"
                                3 -> url = "open ${NGFXViews.singleChart}"
                            }
                            if (url != null) {
                                if (_context is MainActivity) {
                                    Commander.runCommand(url)
                                } else {
                                    this.backToTop(url)
                                }
                            }
                            alert.dismiss()
                        }
                        alert.setCancelable(false)
                        alert.setCanceledOnTouchOutside(false)
                        alert.show()
                    }
                }
            }
        }
    }

    override fun onTapStreamingOrderLock(row: OrderStreamingOrderLockRow) {
        // The fragment does not change the lock state itself. It posts the event opposite to the
        // current App.isOrderLocked.
        if (App.isOrderLocked) {
            EventBus.getDefault().post(OrderUnlockEvent())
        } else {
            EventBus.getDefault().post(OrderLockEvent())
        }
    }

    override fun onTapAllSettlementOrder(row: OrderRow) {
        // Settles all positions of the fragment's pair. The completion is tracked before the error
        // check, so failures are tracked too.
        val api = APIAllSettleOrder(currencyPairCode = currencyPairCode)
        App.showFullProgress(context)
        api.invoke { api, result, error ->
            val _currencyPairCode = this.order?.currencyPairCode?.toString() ?: ""
            SiteCatalyst.shared.track("order:open:as-streaming:close:all:complete", "order", mapOf(
                "events" to "event8", "products" to "as-chart:height:close:all", "r4" to _currencyPairCode
            ))
            App.dismissFullProgress()
            if (error != null) {
                App.showErrorMessage(this.context, error)
                return@invoke
            } else {
                App.countOrder()
                App.showMessage(context, "", "MSG_1552".localized)
            }
        }
    }

    //endregion

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        // A chart-config result is applied to the mini chart and saved to the global store. Any
        // other target runs the returned command when it is non-empty.
        if (target == RelayTarget.CHART_ITEM_CONFIG) {
            if( result == null ) return
            val jsonString = result.getString(ArgumentKeys.DATA) ?: return
            val config = ChartItemConfigFragment.Config.fromJSONString(jsonString)
            miniChart?.reflectOrderDisplayMiniChartConfig(config)
            miniChart?.saveToGlobalStore(StoreKeys.ORDER_DISPLAY_MINI_CHART_CONFIG)
        } else {
            val command = result?.getString(ArgumentKeys.COMMAND)
            if (command != null && command.length > 0) {
                Commander.runCommand(command)
            }
        }
    }

    //region Fragment Override

    override val layoutID: Int get() {
        // A standalone screen uses the layout with its own toolbar, except for new streaming
        // orders, which use the layout without it.
        if (this.isStandalone && order !is NewStreamingOrder) {
            return R.layout.fragment_other_order
        } else {
            return R.layout.fragment_other_order_wo_toolbar
        }
    }

    override val noStripeColors: Boolean get() {
        return true
    }

    /**
     * Row count, layouts and heights all come from rowItems, so a reload after resetOrder reflects
     * the new kind.
     */
    override fun numberOfRows(): Int {
        return rowItems.size
    }

    override fun rowLayoutID(index: Int): Int {
        return OrderItemType.getLayout(rowItems[index])
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    /**
     * Corrections show the order kind's label, or an empty string when there is none. All other
     * orders show the SettlementOrder title, new orders included.
     */
    override fun titleText(): String? {
        if (isCorrectOrder) {
            val label = this.order?.orderKind?.labelString()
            if (label != null) {
                return label
            }
            return ""
        }
        return "SettlementOrder".localized
    }

    /**
     * Rows that carry an estimated P/L use the taller fixed height; all other rows use their item
     * type's own height.
     */
    override fun heightForRow(index: Int): Int {
        val itemType = rowItems[index]
        return if (this.order?.hasEstimatedRate(itemType) == true) {
            OrderItemType.RATE_WITH_PL_HEIGHT
        } else {
            OrderItemType.getRowHeight(rowItems[index])
        }
    }

    override fun enableBackNavigation(): Boolean {
        return false
    }

    //endregion

    //region Buy/Sell Mode Segmented Bar

    private fun setupOrderKindSegmented() {
        // New and AS streaming orders get five items and settlement orders three; other orders get
        // null and no items. Items are replaced only when the category changes, so switching from
        // leave to IFD keeps the selection.
        val segmented = this.orderKindSegmented ?: return
        val forNewOrder: Boolean?
        val items: List<String>

        if (this.order?.isNewOrder == true || this.isASStreaming) {
            forNewOrder = true
            items = listOf(
                "OrderTypeASStreamingS".localized,
                "OrderTypeLeaveOrder".localized,
                "OrderTypeIFD".localized,
                "OrderTypeOCO".localized,
                "OrderTypeIFO".localized
            )
        } else if (this.order?.isSettlementOrder == true) {
            forNewOrder = false
            items = listOf("OrderTypeStreaming".localized, "OrderTypeLeaveOrderL".localized, "OrderTypeOCO".localized)
        } else {
            forNewOrder = null
            items = emptyList()
        }

        val _isSegmentedForNewOrder = this.isSegmentedForNewOrder
        if (_isSegmentedForNewOrder == null || _isSegmentedForNewOrder != forNewOrder) {
            segmented.items = items
            this.isSegmentedForNewOrder = forNewOrder
        }
    }

    //endregion

    //region APIs

    private fun startAPI() {
        // Everything is stopped first, so calling this again never leaves a second set of polls
        // running. Without a pair and a kind, nothing starts after the stop.
        stopAPI()
        val currencyPairCode = order?.currencyPairCode
        val orderKind = order?.orderKind
        if (currencyPairCode != null && orderKind != null) {
            when (orderKind) {
                OrderKind.NEW_STREAMING_ORDER, OrderKind.AS_STREAMING_ORDER, OrderKind.SETTLEMENT_STREAMING_ORDER -> {
                    // Multiband settings are fetched only for the three streaming kinds, with an
                    // interval of 1.0.
                    APIGetMultibandSetting(listOf(currencyPairCode)).also {
                        val p = "currencyPairCode=$currencyPairCode"
                        it.interval = 1.0
                        multiBandInfoInvokeID = this.invokeAPI(it)
                    }
                }
                else -> {}
            }

            // A price already cached in APIInvoker is pushed to the parent at once, before the
            // first poll result arrives.
            val currentPrice = APIInvoker.shared.currentPrice(currencyPairCode)
            if (currentPrice != null) {
                this.bid = currentPrice.bid
                this.ask = currentPrice.ask
                updateRate(bid, ask)
            }

            // Settlement modes other than leave and OCO poll settlement data for all position exec
            // numbers, and add price polling only at high speed. Other orders poll NGAPIGetPrice
            // at high speed and APIGetMarketInfo otherwise.
            if (isSettlementMode && orderKind != OrderKind.SETTLEMENT_LEAVE_ORDER && orderKind != OrderKind.SETTLEMENT_OCO) {
                val execNumbers = mutableListOf<String>()
                order?.positionsValue?.forEach {
                    val p = it.position
                    execNumbers.add(p.execNumber)
                }
                APIGetSettleOrderData(execNumbers).also {
                    it.interval = 1.0
                    it.isPollingAPI = true
                    streamingSettlementInvokeID = this.invokeAPI(it)
                }

                if (isHighSpeedRate()) {
                    NGAPIGetPrice(currencyPairCode).also {
                        it.interval = 1.0
                        it.isPollingAPI = true
                        this.invokeID = invokeAPI(it)
                    }
                }
            } else {
                if (isHighSpeedRate()) {
                    NGAPIGetPrice(currencyPairCode).also {
                        it.interval = 1.0
                        it.isPollingAPI = true
                        this.invokeID = invokeAPI(it)
                    }
                } else {
                    APIGetMarketInfo(currencyPairCode).also {
                        it.interval = 1.0
                        it.isPollingAPI = true
                        this.invokeID = invokeAPI(it)
                    }
                }
            }

            // Position P/L polling uses the first entry of the positions field, which resetOrder
            // copies from the order.
            if (isSettlementMode) {
                val execNumber = positions?.firstOrNull()?.position?.execNumber
                if (execNumber != null) {
                    APIGetPosition(execNumber = execNumber).also {
                        it.isPollingAPI = true
                        val updateInterval = if (App.isMemberLogin()) App.preferences.updateInterval else App.preferences.demoUpdateInterval
                        // Below the high-speed border the configured interval is used: 5 gives
                        // 5.0, and 0 gives Int.MAX_VALUE (2147483647.0). At or above the border
                        // the interval is 1.0.
                        it.interval = if (updateInterval < NG.HIGH_SPEED_INTERVAL_VALUE_BORDER) {
                            if (updateInterval == 0) Int.MAX_VALUE.toDouble() else updateInterval.toDouble()
                        } else {
                            1.0
                        }
                        plInvokeID = this.invokeAPI(it)
                    }
                }
            }

            // as-streaming behavior
            if (isASStreaming) {
                // AS streaming gets a fresh StreamingAPI keyed by listenerID for the current pair.
                streamingAPI?.stop()
                streamingAPI = StreamingAPI(listenerID)
                streamingAPI?.start(currencyPairCode)
            }

            // Mini Chart for OrderFragment
            run{
                // Requests one mini-chart series for the model's period (DAY by default), with the
                // bar count read from Env.
                val chartDataAPIParams: MutableList<NGAPIGetChartData.NGAPIGetChartDataParam> = mutableListOf()
                val period = App.asSpeedModel?.period ?: Period.DAY
                NGAPIGetChartData.NGAPIGetChartDataParam(
                    currencyPairCode,
                    period.toHayabusaPeriodCode(),
                    Env.int_("NumberOfMiniChartRequestBars"))
                    .also {
                        chartDataAPIParams.add(it)
                    }
                chartDataAPI = NGAPIGetChartData(chartDataAPIParams).also {
                    chartInvokeID = invokeAPI(it)
                }
            }
        }
    }

    /**
     * True for a live login with an interval at or above the border, or for an interval of exactly
     * 1 regardless of login status.
     */
    private fun isHighSpeedRate(): Boolean {
        return (App.loginStatus == LoginStatus.LIVE && App.preferences.updateInterval >= NG.HIGH_SPEED_INTERVAL_VALUE_BORDER)
                || (App.preferences.updateInterval == 1)
    }

    /**
     * Every ID is reset to 0 after stopping. onStart relies on invokeID being 0 to restart
     * polling.
     */
    private fun stopAPI() {
        this.streamingAPI?.stop()
        this.streamingAPI = null

        this.stopAPI(invokeID)
        invokeID = 0
        this.stopAPI(streamingSettlementInvokeID)
        streamingSettlementInvokeID = 0
        this.stopAPI(plInvokeID)
        plInvokeID = 0
        this.stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0
        chartDataAPI?.stop()
        this.chartDataAPI = null
        this.stopAPI(this.chartInvokeID)
        this.chartInvokeID = 0
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)
        // A code that Period.init rejects leaves the period unchanged, but the target is still
        // saved. The TargetEvent carries only the period, and its handler restarts polling when a
        // period is present.
        if (tag == "PeriodSelectDialog") {
            if( result == null ) return
            val periodCode = result.getInt("result")
            val period = Period.init(periodCode)
            if (period != null) {
                App.asSpeedModel?.period = period
            }
            App.asSpeedModel?.saveTarget()

            updateTarget()
            val event = OrderFragment.TargetEvent()
            event.period = App.asSpeedModel?.period
            EventBus.getDefault().post(event)
        }
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)

        // Results are routed in this order: the streaming API, position P/L, multiband settings,
        // then chart data. Only the chart data branch falls through to the settlement and price
        // handling below.
        if (this.streamingAPI != null && this.streamingAPI!!.isCallingAPI(api.invokeID)) {
            this.streamingAPI!!.onReceiveResult(api, result)
            for (r in this.allRowViews().values) {
                (r as? OrderASStreamingRow)?.setPositionInfo(this.streamingAPI!!)
            }
            return
        } else if (api.invokeID == plInvokeID) {
            // Compares the cached orderKind, and the literal test is always true. For settlement
            // streaming the P/L result is dropped, and handleSettleOrderData computes the header
            // P/L instead.
            if ("hk" == "hk" && orderKind == OrderKind.SETTLEMENT_STREAMING_ORDER) {
                return
            }
            val position = result.rows.firstOrNull() as? APIGetPosition.Row
            val pl = position?.floatingPLYen ?: 0.0
            // Floating P/L (0.0 when missing) goes only to the first settlement header row, and
            // never on correction orders.
            if (this.order != null && this.order?.isCorrectOrder == false) {
                for (i in 0 until numberOfRows()) {
                    val headerRow = (rowView(i) as? OrderSettlementHeaderRow) ?: continue
                    headerRow.setPL(pl)
                    break
                }
            }
            return
        } else if (api.invokeID == multiBandInfoInvokeID) {
            multiBandInfo = result.rows
            return
        } else if (api.invokeID == chartInvokeID) {
            val chartDataManager = this.chartDataManager ?: return
            chartDataManager.appendResult(result)
            miniChart?.updateMiniChart(chartDataManager,App.asSpeedModel)
        }
        if (api is APIGetSettleOrderData) {
            handleSettleOrderData(result)
        } else {
            // A price row updates bid, ask and margin and passes them to the parent. Rows then get
            // the new rates, and orderable quantity is recomputed with the new margin.
            val row = (result.rows.firstOrNull() as? NGAPIGetPrice.Row)
            if (row != null) {
                bid = row.bidClose
                ask = row.askClose
                margin = Symbols.getMargin(row.currencyPairCode)
                updateRate(bid, ask)
            }
            if (row != null) {
                val orderableQuantity = this.order?.calculateOrderableQuantity(Symbols.getMargin(row.currencyPairCode))
                for (i in 0 until numberOfRows()) {
                    val r = rowView(i)
                    if (r is OrderRateRow) {
                        r.setRate(bid, ask)
                        if ("hk" == "hk") {
                            r.refreshPL()
                        }
                    } else if (r is OrderASStreamingRow) {
                        r.setPriceRow(row, this.order?.quantityValue?.toInt()?:0, multiBandInfo)
                    } else if (r is OrderStreamingRow) {
                        r.setCurrentRate(bid, ask, this.order?.quantityValue?.toInt()?:0, multiBandInfo)
                    } else if (r is OrderQuantityRow) {
                        // Settlement streaming orders keep their position-based quantity limit, so
                        // the price update leaves it unchanged.
                        if (this.order?.orderKind != OrderKind.SETTLEMENT_STREAMING_ORDER) {
                            r.orderableQuantity = orderableQuantity
                        }
                        this.order?.currencyPairCode?.also {
                            r.updatePipCost(it)
                        }
                    } else if (r is OrderSettlementHeaderRow) {
                        this.order?.currencyPairCode?.also {
                            r.setData(it, bid, ask)
                        }
                    }
                }
            }
        }
    }

    override fun onError(api: API, error: String) {
        // Settlement-data errors are shown only while the warning is still armed and the
        // confirmSettlementOrder preference is on. Every other API error is shown.
        if (api is APIGetSettleOrderData && !(this.settlementCheckFlag && App.preferences.confirmSettlementOrder)) {
            return
        }
        this.showErrorMessage(error)
    }

    private fun updateRate(bid: Double, ask: Double) {
        // New streaming orders do not pass rates to the parent OrderFragment.
        if (this.order is NewStreamingOrder) return
        val fragment = this.parentFragment as? OrderFragment
        fragment?.setRate(bid, ask)
    }

    @Subscribe
    fun onEvent(ev: AccountInfoEvent) {
        // The label shows the order power with thousands separators, or illegalValueString when it
        // is unknown. Only correction orders pass the raw value (NaN when unknown) to their header
        // rows.
        val orderPower = App.accountMarginInfo?.orderPower?.comma
        this.orderPowerLabel?.text = orderPower ?: illegalValueString

        val order = this.order ?: return
        if (order.isCorrectOrder) {
            val orderPower = App.accountMarginInfo?.orderPower ?: Double.NaN
            for ((_, row) in allRowViews()) {
                (row as? OrderSettlementHeaderRow)?.setOrderPower(orderPower)
            }
        }
    }

    private fun handleSettleOrderData(result: APIResult) {
        // Needs an order with a first position. Body rows write amounts into that position object,
        // which the order's positions list refers to.
        val order = this.order ?: return
        val position = order.positionsValue?.firstOrNull() ?: return
        val pos = position.position ?: return

        for (row in result.rows) {
            if (row is APIGetSettleOrderData.HeaderRow) {
                // Header rates are used only when not at high speed, because at high speed the
                // NGAPIGetPrice polling supplies bid and ask.
                if (!isHighSpeedRate()) {
                    this.bid = row.bidRate
                    this.ask = row.askRate
                }
            } else if (row is APIGetSettleOrderData.BodyRow) {
                pos.orderAmount = row.orderAmount
                pos.positionAmount = row.positionAmount
            }
        }
        // For settlement streaming, the limit q is the held amount, so 50000 held gives 50000.
        // Other kinds use the margin-based orderable quantity.
        val orderableQuantity = this.order?.calculateOrderableQuantity(this.margin) ?: 0L
        val orderKind = this.orderKind
        val quantity = this.order?.positionsValue?.firstOrNull()

        val q = if (orderKind != null && quantity != null) { // 決済注文の注文数量上限は現在登録されている建玉
            if (orderKind == OrderKind.SETTLEMENT_STREAMING_ORDER) {
                quantity.position.positionAmount.toLong()
            } else {
                orderableQuantity
            }
        } else {
            orderableQuantity
        }
        for ((_, row) in allRowViews()) {
            if (row is OrderRateRow) {
                if (!isHighSpeedRate()) {
                    row.setRate(this.bid, this.ask)
                }
            } else if (row is OrderStreamingRow) {
                if (!isHighSpeedRate()) {
                    row.setCurrentRate(this.bid, this.ask, this.order?.quantityValue ?: 0, multiBandInfo)
                }
            } else if (row is OrderQuantityRow) row.orderableQuantity = q
            else if (row is OrderSettlementHeaderRow) {
                this.order?.currencyPairCode?.let {
                    if (!isHighSpeedRate()) {
                        row.setData(it, bid, ask)
                    }

                    if ("hk" == "hk") {
                        // BUY is (bid − openRate) × amount and SELL is (openRate − ask) × amount.
                        // A BUY of 10000 opened at 150.00 with bid 150.25 gives 2500 before
                        // BL.calcExpectedPL converts it.
                        val pl = when (pos.buySellType) {
                            BuySellCode.BUY -> (this.bid - pos.openRate) * pos.positionAmount
                            BuySellCode.SELL -> (pos.openRate - this.ask) * pos.positionAmount
                        }
                        val expectedPL = BL.calcExpectedPL(it, pl)
                        if (expectedPL != null) {
                            row.setPL(expectedPL.toDouble())
                        }
                    }
                }
            } else if (row is OrderPositionRow) {
                // Position rows need both the order and its quantityValue to be set.
                row.updateExpectedPL(this.order!!.quantityValue!!, bid, ask)
                row.position = this.order!!.positionsValue?.firstOrNull()?.position
            }
        }
        // Runs the over-quantity check after the amounts have been refreshed from the server.
        this.checkSettlementQuantity()
    }
    //endregion

    //region Order Rows

    fun resetOrder() {
        // The order of steps matters. The kind and positions are cached first, because startAPI
        // and the row setup read them. Prices are cleared before polling restarts so stale rates
        // are not shown, and the full reload comes before validation so the confirm rows exist.
        val order = this.order ?: return
        this.orderKind = order.orderKind
        this.positions = order.positionsValue
        this.rowItems = OrderDef.ORDER_ROWS[this.orderKind] ?: emptyArray()
        this.bid = Double.NaN
        this.ask = Double.NaN
        this.startAPI()
        this.setupOrderKindSegmented()
        this.reloadData(true)
        this.validate()
        // AS streaming rows get the quantity and pair directly, on top of what onSetupRow set.
        if (this.isASStreaming) {
            val numberOfRows = this.numberOfRows()
            for (i in 0 until numberOfRows) {
                val _row = (this.rowView(i) as? OrderASStreamingRow) ?: continue
                _row.quantity = order.quantityValue?.toInt() ?: 0
                _row.currencyPairCode = order.currencyPairCode?.toInt() ?: 0
            }
        }
    }

    //endregion

    //region Period and B/A change

    private fun updateTarget() {
        periodButton?.text = ""
        // Labels come from the shared model, for example "<period label> ▼". bidAsk falls back to
        // BID when the model has no value.
        val _period = App.asSpeedModel?.period
        periodButton?.text = "${_period?.labelString} ▼"
        bidAskButton?.text = ""
        val _bidAsk = (App.asSpeedModel?.bidAsk)
        bidAskButton?.text = _bidAsk?.labelString.toString()
        bidAsk = _bidAsk ?: BidAsk.BID
    }

    private fun switchBidAsk() {
        // The flipped value is stored in the model, saved, and broadcast as a TargetEvent. Because
        // the event carries a bidAsk, its handler restarts polling.
        bidAsk = bidAsk.switch()
        App.asSpeedModel?.bidAsk = this.bidAsk
        bidAskButton?.text = bidAsk.labelString
        App.asSpeedModel?.saveTarget()
        updateTarget()

        val event = OrderFragment.TargetEvent()
        event.bidAsk = App.asSpeedModel?.bidAsk
        EventBus.getDefault().post(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderFragment.TargetEvent) {
        // A pair change gives a new streaming order the new pair and resets it. Any other order is
        // rebuilt as a fresh order of the selected kind, and only in settlement mode are the
        // quantity and lot mode carried over.
        ev.currencyPairCode?.also {
            val currencyPairCode = it.toInt()
            val order = this@OtherOrderFragment.order
            if (order is NewStreamingOrder) {
                order.currencyPairCode = currencyPairCode
                this@OtherOrderFragment.resetOrder()
            } else {
                this@OtherOrderFragment.currencyPairCode = currencyPairCode
                this@OtherOrderFragment.onChangeOrderTypeSegmented()
            }
        }

        // A period or a bid/ask in the event each restart polling. When both are set, startAPI
        // runs twice.
        if (ev.period != null) {
            startAPI()
        }

        if (ev.bidAsk != null) {
            startAPI()
        }
    }

    //endregion

    val isASStreaming: Boolean
        get() = order?.orderKind == OrderKind.AS_STREAMING_ORDER
    /**
     * Includes the correction settlement kinds, which makes leftBarButtons show a back button for
     * them.
     */
    val isSettlementOrder: Boolean
        get() {
            val kind = order?.orderKind ?: return false
            return kind == OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER || kind == OrderKind.CORRECT_SETTLEMENT_OCO || kind == OrderKind.SETTLEMENT_STREAMING_ORDER || kind == OrderKind.SETTLEMENT_LEAVE_ORDER || kind == OrderKind.SETTLEMENT_OCO
        }
    /**
     * Based only on orderGroupNumber, so it is true even before startForCorrectOrder has loaded
     * the order.
     */
    val isCorrectOrder: Boolean
        get() = orderGroupNumber != null
}
