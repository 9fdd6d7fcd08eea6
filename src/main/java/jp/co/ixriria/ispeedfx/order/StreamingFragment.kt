/*
 * Runs the streaming order screen for one currency pair. It polls a quote, a spread table and
 * mini-chart bars, shows bid, ask and spread on two streaming panels, and orders when a panel side
 * is tapped or, in confirm mode, through a confirm screen. Each edit funnels into refresh(), which
 * resets visibility, revalidates through checkOrder(), then runs refreshValue() to sync the rate
 * and pips fields and refreshPL() for expected profit or loss. Per-pair choices live in the
 * companion localState and in App.orderParams, and modes and pip widths reach App.preferences in
 * onStop. Polling runs only between onStart and onStop.
 */
package jp.co.ixriria.ispeedfx.order

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.AccountInfoEvent
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMarketInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MultiBand.Companion.getSpread
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.StreamingPanel
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellRow
import jp.co.ixriria.ispeedfx.order.row.OrderChartPriceSetRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderInputTypeRow
import jp.co.ixriria.ispeedfx.order.row.OrderOCOPatternRow
import jp.co.ixriria.ispeedfx.order.row.OrderParameterRow
import jp.co.ixriria.ispeedfx.order.row.OrderQuantityRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.order.row.OrderSlippageRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingOrderLockRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingRow
import jp.co.ixriria.ispeedfx.order.row.OrderUsableMarginRow

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "StreamingFragment"

class StreamingFragment : NGFragment() {

    /**
     * Per-pair form state that outlives the view. Rates start as NaN, meaning unset, trailPips is
     * seeded from preferences, and the condition defaults to STOP with TODAY expiry. A new
     * instance replaces the old one whenever the currency pair changes, which resets every field.
     */
    private class LocalState(val currencyPairCode: Int) {
        // 売or買
        var buySell: BuySellCode? = null

        // 利益確定
        var limitCheck = false

        // 逆指値
        var stopCheck = false

        // 利益確定レート
        var limitRate = Double.NaN

        // 逆指値レート
        var stopRate = Double.NaN

        // 逆指値値幅
        var stopPips = -0.0

        // トレール値幅
        var trailPips = App.preferences.streamingTrailPips

        // 執行条件
        var executionCondition = ExecutionConditionCode.STOP

        // 有効期限
        var expiration = ExpirationCode.TODAY

    }

    companion object {
        /**
         * Held in the companion, so it is shared by every StreamingFragment instance and survives
         * view recreation. onViewCreated replaces it only on a fresh start with arguments.
         */
        private var localState = LocalState(0)
    }

    override val layoutID: Int = R.layout.fragment_streaming

    /**
     * Simple versus advanced layout. It is read once from preferences and written back in onStop.
     */
    private var advancedMode = App.preferences.streamingAdvancedMode
    /**
     * Latest raw quote. It stays NaN until the first price row for the current pair arrives and is
     * reset to NaN on a pair change. While NaN, the confirm button stays disabled and refreshValue
     * and refreshByPips return early.
     */
    private var bid = Double.NaN
    private var ask = Double.NaN
    /**
     * Rows from APIGetMultibandSetting, replaced wholesale on each result. They are passed to
     * getSpread together with the pair and the quantity.
     */
    var multiBandInfo: List<BaseRow> = ArrayList()
    /**
     * Invocation IDs of the active polls. onReceiveResult drops any result whose ID matches none
     * of them, and unsubscribe resets them to 0.
     */
    var multiBandInfoInvokeID = 0
    private var invokeID = 0
    var bidAsk = BidAsk.BID
    lateinit var quantityRow: OrderQuantityRow
    lateinit var slippageRow: OrderSlippageRow
    lateinit var streamingRow: OrderStreamingRow
    lateinit var buySellRow: OrderBuySellRow
    lateinit var inputTypeRow: OrderInputTypeRow
    lateinit var executionConditionRow: OrderExecutionConditionRow
    lateinit var expireRow: OrderParameterRow
    lateinit var limit_check: CheckBox
    lateinit var grp_limit: LinearLayout
    lateinit var stop_check: CheckBox
    lateinit var grp_stop: LinearLayout
    lateinit var confirm_switch: SwitchCompat
    lateinit var confirm_row: OrderConfirmRow
    lateinit var confirm: Button
    lateinit var streaming_panel: StreamingPanel
    lateinit var streaming_panel_advanced: StreamingPanel
    lateinit var btn_switch: Button
    lateinit var order_power: TextView
    lateinit var grp_simplify: LinearLayout
    lateinit var grp_advanced: LinearLayout
    lateinit var usablemargin_row: OrderUsableMarginRow
    lateinit var area: LinearLayout
    lateinit var main_title: TextView
    lateinit var grp_limit_rate_input: NumericInput
    lateinit var grp_limit_rate_text: TextView
    lateinit var grp_limit_pips_input: NumericInput
    lateinit var grp_limit_pips_text: AppCompatTextView
    lateinit var grp_limit_pl_text: TextView
    lateinit var grp_limit_pl_unit: TextView
    lateinit var grp_stop_rate_input: NumericInput
    lateinit var grp_stop_rate_text: TextView
    lateinit var grp_stop_pips_input: NumericInput
    lateinit var grp_stop_pips_text: AppCompatTextView
    lateinit var grp_stop_pl_text: TextView
    lateinit var grp_stop_pl_unit: TextView
    lateinit var usablemargin_row_message: TextView
    lateinit var confirm_row_confirm: Button

    // mini chart
    private var chartDataManager: ChartDataManager? = null
    private var miniChart: MiniChart? = null
    /**
     * Mini-chart on/off flag. It is loaded from the global store, saved there on each right
     * toolbar tap, and decides which toolbar buttons appear.
     */
    private var isShowOrderDisplayMiniChart = false
    private var chartInvokeID = 0


    private var chartDataAPI: NGAPIGetChartData? = null

    /**
     * Binds every view and wires listeners, then loads the current pair through
     * onEvent(TargetEvent), which restores per-pair state and starts polling. The pips inputs are
     * seeded from preferences only after that load, and the condition is forced back to STOP last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        quantityRow = view.findViewById<OrderQuantityRow>(R.id.quantity_row)
        slippageRow = view.findViewById<OrderSlippageRow>(R.id.slippage_row)
        streamingRow = view.findViewById<OrderStreamingRow>(R.id.streaming_row)
        buySellRow = view.findViewById<OrderBuySellRow>(R.id.buysell_row)
        inputTypeRow = view.findViewById<OrderInputTypeRow>(R.id.inputtype_row)
        executionConditionRow = view.findViewById<OrderExecutionConditionRow>(R.id.condition_segment_row)
        executionConditionRow.onInitRow()
        expireRow = view.findViewById<OrderParameterRow>(R.id.expire_row)
        limit_check = view.findViewById<CheckBox>(R.id.limit_check)
        grp_limit = view.findViewById<LinearLayout>(R.id.grp_limit)
        stop_check = view.findViewById<CheckBox>(R.id.stop_check)
        grp_stop = view.findViewById<LinearLayout>(R.id.grp_stop)
        confirm_switch = view.findViewById<SwitchCompat>(R.id.confirm_switch)
        confirm_row = view.findViewById<OrderConfirmRow>(R.id.confirm_row)
        confirm = view.findViewById<Button>(R.id.confirm)
        streaming_panel = view.findViewById<StreamingPanel>(R.id.streaming_panel)
        streaming_panel_advanced = view.findViewById<StreamingPanel>(R.id.streaming_panel_advanced)
        btn_switch = view.findViewById<Button>(R.id.btn_switch)
        order_power = view.findViewById<TextView>(R.id.order_power)
        grp_simplify = view.findViewById<LinearLayout>(R.id.grp_simplify)
        grp_advanced = view.findViewById<LinearLayout>(R.id.grp_advanced)
        usablemargin_row = view.findViewById<OrderUsableMarginRow>(R.id.usablemargin_row)
        area = view.findViewById<LinearLayout>(R.id.area)
        main_title = executionConditionRow.findViewById<TextView>(R.id.main_title)
        grp_limit_rate_input = grp_limit.findViewById<NumericInput>(R.id.rate_input)
        grp_limit_rate_text = grp_limit.findViewById<TextView>(R.id.rate_text)
        grp_limit_pips_input = grp_limit.findViewById<NumericInput>(R.id.pips_input)
        grp_limit_pips_text = grp_limit.findViewById<AppCompatTextView>(R.id.pips_text)
        grp_limit_pl_text = grp_limit.findViewById<TextView>(R.id.pl_text)
        grp_limit_pl_unit = grp_limit.findViewById<TextView>(R.id.pl_unit)
        grp_stop_rate_input = grp_stop.findViewById<NumericInput>(R.id.rate_input)
        grp_stop_rate_text = grp_stop.findViewById<TextView>(R.id.rate_text)
        grp_stop_pips_input = grp_stop.findViewById<NumericInput>(R.id.pips_input)
        grp_stop_pips_text = grp_stop.findViewById<AppCompatTextView>(R.id.pips_text)
        grp_stop_pl_text = grp_stop.findViewById<TextView>(R.id.pl_text)
        grp_stop_pl_unit = grp_stop.findViewById<TextView>(R.id.pl_unit)
        usablemargin_row_message = usablemargin_row.findViewById<TextView>(R.id.message)
        confirm_row_confirm = confirm_row.findViewById<Button>(R.id.confirm)



        /* mini chart view */
        this.chartDataManager = ChartDataManager()
        val miniChartFrame: MiniChartView = this.requireView().findViewById(R.id.hk_order_display_mini_chart)
        this.miniChart = MiniChart(miniChartFrame, App.asSpeedModel)
        this.isShowOrderDisplayMiniChart =
            App.globalStore.boolean(StoreKeys.IS_SHOW_ORDER_DISPLAY_MINI_CHART, false)
        this.miniChart?.miniChartVisibility(this.isShowOrderDisplayMiniChart, this.parentFragment, null, null)

        // Puts the condition row in its OCO-close form; the title inside it is hidden just below.
        this.executionConditionRow.setupForOCOClose()


        main_title.visibility = View.GONE

        quantityRow.onInitRow()
        // The quantity row shows pip cost, which refreshValue later updates with updatePipCost for
        // the current pair.
        quantityRow.pipCostMode = true
        quantityRow.onUpdateSkin()
        quantityRow.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.orderrow_bg))
        quantityRow.orderRowListener = orderRowListener
        slippageRow.onInitRow()
        slippageRow.onUpdateSkin()
        slippageRow.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.orderrow_bg))
        slippageRow.orderRowListener = orderRowListener

        streamingRow.onInitRow()
        streamingRow.onUpdateSkin()
        streamingRow.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.orderrow_bg))
        streamingRow.orderRowListener = orderRowListener

        buySellRow.onInitRow()
        buySellRow.onUpdateSkin()
        buySellRow.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.orderrow_bg))
        buySellRow.orderRowListener = orderRowListener

        // Restores the Rate/Pips choice. refresh() treats segment index 1 as pips mode, while
        // other methods compare the "Rate" and "Pips" codes.
        inputTypeRow.set(App.preferences.streamingInputType)

        // Switching input type first carries pip values between the stop and trail slots in
        // selectInputType, then redraws.
        inputTypeRow.segmented.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                selectInputType()
                refresh()
            }
        }

        // Condition changes go through selectExecutionCondition before refresh, so the stored stop
        // and trail widths are swapped in before values are recomputed.
        executionConditionRow.segmented.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                selectExecutionCondition()
                refresh()
            }
        }

        expireRow.onInitRow()
        expireRow.onUpdateSkin()
        expireRow.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.orderrow_bg))
        expireRow.orderRowListener = orderRowListener

        // Checkbox states come from localState and are restored again per pair in
        // changeCurrencyPairCode.
        limit_check.setChecked(localState.limitCheck)

        limit_check.setOnCheckedChangeListener { buttonView, isChecked ->
            refresh()
        }

        // Rate edits mirror the entered text into the read-only label used in pips mode, then
        // recompute pips and P/L.
        grp_limit_rate_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                grp_limit_rate_text.text = sender.valueButton?.text
                this@StreamingFragment.refreshValue()

            }
        }

        grp_limit_pips_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                grp_limit_pips_text.text = sender.valueButton?.text
                this@StreamingFragment.refreshValue()
            }
        }

        grp_limit_pl_unit.text = Def.BOOK_CCY_NAME

        stop_check.setChecked(localState.stopCheck)

        stop_check.setOnCheckedChangeListener { buttonView, isChecked ->
            refresh()
        }

        grp_stop_rate_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                grp_stop_rate_text.text = sender.valueButton?.text
                this@StreamingFragment.refreshValue()
            }
        }

        // The stop pips field serves both STOP and TRAIL. Each edit is stored in the slot for the
        // current condition, and getInputValue replaces out-of-range values with that slot's
        // previous value.
        grp_stop_pips_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                when (executionConditionRow.executionCondition) {
                    ExecutionConditionCode.STOP ->
                        localState.stopPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.STOP)
                    ExecutionConditionCode.TRAIL -> {
                        localState.trailPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.TRAIL)
                        // The trail width is persisted immediately here, whereas stop pips reach
                        // preferences only in onStop.
                        App.preferences.streamingTrailPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.TRAIL)
                        App.preferences.saveStreamingMode()
                    }
                    else -> {
                    }
                }
                grp_stop_pips_text.text = sender.valueButton?.text
                refreshValue()
            }
        }

        grp_stop_pl_unit.text = Def.BOOK_CCY_NAME

        confirm_switch.setChecked(App.preferences.streamingConfirmMode)

        confirm_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            toggleConfirmMode()
        }

        confirm_row.onInitRow()

        // Tapping confirm goes through doOrderConfirm, which does nothing until a side is chosen.
        confirm.setOnClickListener { doOrderConfirm() }

        streaming_panel.isVisibleOrderLockHK = true

        // The advanced panel hides its quantity and all-settlement controls. It is the only panel
        // given streamingPanelListener here, so its taps honour the order locks set in refresh().
        streaming_panel_advanced.isVisibleQuantity = false
        streaming_panel_advanced.isVisibleAllSettlement = false
        streaming_panel_advanced.listener = streamingPanelListener



        btn_switch.setOnClickListener { toggleAdvancedMode() }

        val arg = arguments
        // Only a fresh creation with arguments resets localState. On recreation the companion
        // state is kept, so the previous pair and choices come back. Without the argument key the
        // pair defaults to 1.
        if (savedInstanceState == null && arg != null) {
            localState = LocalState(
                arg.getInt(
                    ArgumentKeys.CURRENCY_PAIR_CODE,
                    1
                )
            )
        }

        // Reuses the TargetEvent handler to load the pair synchronously, so restore and
        // subscription follow the same path as a pair change coming from outside.
        val ev = OrderFragment.TargetEvent()
        ev.currencyPairCode = localState.currencyPairCode
        onEvent(ev)

        // The labels are copied by hand from each input's button text, matching what the input
        // listeners do on edits.
        grp_limit_pips_input.setValue(App.preferences.streamingLimitPips,false)
        grp_limit_pips_text.text = grp_limit_pips_input.valueButton?.text
        grp_stop_pips_input.setValue(App.preferences.streamingStopPips, false)
        grp_stop_pips_text.text = grp_stop_pips_input.valueButton?.text
        // Forced to STOP after the load, overriding the condition that changeCurrencyPairCode
        // restored from localState.
        executionConditionRow.executionCondition = ExecutionConditionCode.STOP
    }

    /**
     * Input rules are refreshed before polling restarts. subscribe() stops earlier polls first, so
     * this second start after onViewCreated still leaves only one set running.
     */
    override fun onStart() {
        super.onStart()
        refreshInputRule()
        subscribe()
    }

    /**
     * Stops polling, then saves modes and pip widths to preferences. It also copies the form into
     * App.orderParams and localState so the next view restores them.
     */
    override fun onStop() {
        super.onStop()
        unsubscribe()
        App.preferences.streamingAdvancedMode = advancedMode
        App.preferences.streamingConfirmMode = confirm_switch.isChecked
        App.preferences.streamingInputType = inputTypeRow.get()
        App.preferences.streamingLimitPips = grp_limit_pips_input.value
        App.preferences.streamingStopPips = localState.stopPips
        App.preferences.streamingTrailPips = localState.trailPips
        App.preferences.saveStreamingMode()

        val quantity = quantityRow.quantity
        val is1000 = quantityRow.is1000()
        val slippage = slippageRow.slippage

        // A missing quantity, 1000-unit flag or slippage falls back to 10000, false and 0.0.
        // changeCurrencyPairCode reads this entry back and removes it when the pair changes.
        App.orderParams.put("", App.Companion.OrderParam(quantity ?: 10000, is1000 ?: false, slippage ?: 0.0))
        localState.buySell = buySellRow.buySell
        localState.limitCheck = limit_check.isChecked
        localState.limitRate = grp_limit_rate_input.value

        localState.stopCheck = stop_check.isChecked
        localState.stopRate = grp_stop_rate_input.value
        // A null expiration keeps the previously stored value.
        localState.expiration = expireRow.expiration ?: localState.expiration
    }

    /**
     * @suppress
     */
    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        // A config button appears on the left only while the mini-chart is shown; otherwise a NONE
        // placeholder fills the slot.
        return if (this.isShowOrderDisplayMiniChart) listOf(
            BarButtonDefinition(
                NGToolbar.BarButtonType.IMAGE,
                R.drawable.btn_config
            )
        ) else listOf(BarButtonDefinition(NGToolbar.BarButtonType.NONE))
    }

    /**
     * Picks the mini-chart toggle image from the "on" or "off" set. Both when expressions test the
     * literal "hk", so only the "hk" branches run, and the image then depends on the language
     * preference: zh-CN, zh-TW, or any other value.
     */
    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return if (this.isShowOrderDisplayMiniChart) {
            when ("hk") {
                "rs" -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_on_rs
                        )
                    )
                }
                "rb" -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_on_rb
                        )
                    )
                }
                "hk" -> {
                    val language = App.preferences.language
                    if (language == "zh-CN") {
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_on_cn
                            )
                        )
                    }else if (language == "zh-TW"){
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_on_tw
                            )
                        )
                    }else {
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_on_en
                            )
                        )
                    }
                }
                else -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_on_rs
                        )
                    )
                }
            }
        } else {
            when ("hk") {
                "rs" -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_off
                        )
                    )
                }
                "rb" -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_off
                        )
                    )
                }

                "hk" -> {
                    val language = App.preferences.language
                    if (language == "zh-CN") {
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_off_cn
                            )
                        )
                    }else if (language == "zh-TW"){
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_off_tw
                            )
                        )
                    }else {
                        listOf(
                            BarButtonDefinition(
                                NGToolbar.BarButtonType.ORIGIN_IMAGE,
                                R.drawable.order_mini_chart_off_en
                            )
                        )
                    }
                }
                else -> {
                    listOf(
                        BarButtonDefinition(
                            NGToolbar.BarButtonType.ORIGIN_IMAGE,
                            R.drawable.order_mini_chart_off
                        )
                    )
                }
            }
        }
    }

    /**
     * Works only while the chart is visible. It syncs the chart config from App.asSpeedModel
     * first, then launches the settings intent when one is returned.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if (this.isShowOrderDisplayMiniChart) {
            this.miniChart?.syncOrderDisplayMiniChartConfig(App.asSpeedModel)
            this.miniChart?.gotoOrderDisplayMiniChartConfig(this.context)?.let {
                this.startActivityForResult(it, 0)
            }
        }
    }

    /**
     * Flips mini-chart visibility and refreshes both the parent's toolbar and this fragment's, so
     * the toggle image follows the flag. The flag is then persisted through saveRootStore.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (this.isShowOrderDisplayMiniChart) {
            this.isShowOrderDisplayMiniChart = false
        } else {
            this.isShowOrderDisplayMiniChart = true
        }
        this.miniChart?.miniChartVisibility(this.isShowOrderDisplayMiniChart, this.parentFragment, null, null)
        (this.parentFragment as? OrderFragment)?.refreshToolBar()
        this.refreshToolBar()
        App.globalStore.set(StoreKeys.IS_SHOW_ORDER_DISPLAY_MINI_CHART, this.isShowOrderDisplayMiniChart)
        App.saveRootStore()
    }

    /**
     * Taps on a locked side are ignored. refresh() locks every side that differs from the chosen
     * buy/sell, so with no side chosen both sides are locked.
     */
    private val streamingPanelListener = object : StreamingPanel.Listener {
        override fun onTapSell(panel: StreamingPanel, rate: Double) {
            if (panel.sellButton != null && panel.sellButton!!.isOrderLocked) {
                return
            }
            doStreamingOrder(BuySellCode.SELL, rate)
        }

        override fun onTapBuy(panel: StreamingPanel, rate: Double) {
            if (panel.buyButton != null && panel.buyButton!!.isOrderLocked) {
                return
            }
            doStreamingOrder(BuySellCode.BUY, rate)
        }

        override fun onTapAllSettlement(panel: StreamingPanel) {}
        override fun onTapOrderSetting(panel: StreamingPanel) {}
    }
    /**
     * Row callbacks. Only the slippage, quantity, buy/sell and streaming-order callbacks do
     * anything; the rest are empty.
     */
    private val orderRowListener: OrderRow.OrderRowListener = object : OrderRow.OrderRowListener {


        override fun onChangeSlippage(row: OrderSlippageRow) {
            refresh()
        }

        // The spread depends on quantity, so both panels are repriced with the current bid and
        // ask.
        override fun onChangeQuantity(row: OrderQuantityRow) {

            refresh()

            val spread = getSpread(
                multiBandInfo,
                localState.currencyPairCode,
                quantityRow.quantity
            )
            streaming_panel.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
            streaming_panel_advanced.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
        }

        override fun onChangeRate(row: OrderRateRow) {}
        override fun onChangeOrderParameter(row: OrderParameterRow) {}
        override fun onChangeStreamingOCO(row: OrderRow) {}
        override fun onTapConfirm(row: OrderConfirmRow) {}
        override fun onTapStreamingOrder(
            row: OrderRow,
            buySell: BuySellCode,
            rate: Double
        ) {
            doStreamingOrder(buySell, rate)
        }

        override fun onTapStreamingOrderLock(row: OrderStreamingOrderLockRow) {}
        override fun onTapAllSettlementOrder(row: OrderRow) {}
        // If either rate field is still NaN, the rates are derived from the pips fields before
        // refresh runs.
        override fun onChangeBuySell(row: OrderBuySellRow) {

            if (grp_limit_rate_input.value.isNaN() || grp_stop_rate_input.value.isNaN()) {
                refreshByPips()
            }

            refresh()
        }

        override fun onChangeExecutionCondition(row: OrderExecutionConditionRow) {}
        override fun onChangeOCOPattern(row: OrderOCOPatternRow) {}
        override fun onTapChartPriceSet(row: OrderChartPriceSetRow) {}
    }

    /**
     * Shows order power formatted with getComma, or the illegal-value placeholder while no margin
     * info is loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: AccountInfoEvent) {
        val amount =
            App.accountMarginInfo?.orderPower?.let { getComma(it) } ?: getIllegalValueString()
        order_power.text = amount
    }

    /**
     * A pair change reloads the form and resubscribes, while a period or bid/ask change only
     * resubscribes. When several fields are set, subscribe() runs more than once, and each call
     * stops the previous polls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderFragment.TargetEvent) {
        App.d(
            "onEvent(OrderFragment.TargetEvent) " + ev.currencyPairCode + " " + ev.period + " " + ev.bidAsk
        )
        ev.currencyPairCode?.let { changeCurrencyPairCode(ev) }
        ev.period?.let { subscribe() }
        ev.bidAsk?.let { subscribe() }
    }

    /**
     * Restores the form for a pair. A different pair discards the stored order params and replaces
     * localState, while the same pair keeps both. Quantity and slippage come from the stored
     * params, else from the pair's custParameter, else stay unchanged.
     */
    private fun changeCurrencyPairCode(ev: OrderFragment.TargetEvent) {
        val ccy = ev.currencyPairCode ?: return
        if (localState.currencyPairCode != ccy) {
            App.orderParams.remove("")
            localState = LocalState(ccy)
        }

        refreshInputRule()
        buySellRow.buySell = localState.buySell
        limit_check.setChecked(localState.limitCheck)
        grp_limit_rate_input.setValue(localState.limitRate,false)
        grp_limit_rate_text.setText(grp_limit_rate_input.valueButton?.text)
        stop_check.setChecked(localState.stopCheck)
        grp_stop_rate_input.setValue(localState.stopRate,false)
        grp_stop_rate_text.setText(grp_stop_rate_input.valueButton?.text)
        executionConditionRow.executionCondition = localState.executionCondition

        selectExecutionCondition()
        expireRow.expiration = localState.expiration


        val orderParam = App.orderParams.get("")
        if (orderParam != null) {
            quantityRow.set1000(orderParam.is1000)
            quantityRow.quantity = orderParam.quantity
            slippageRow.slippage = orderParam.slippage
        } else {
            // Without stored params, custParameter supplies quantity and slippage. A pair missing
            // from it leaves both rows as they are.
            val cp = Symbols.custParameter[ccy]
            if (cp != null) {
                // 1000-unit mode is chosen when the default quantity is not a multiple of 10000.
                // For example, 15000 sets it and 20000 does not.
                quantityRow.set1000(cp.quantity % 10000 != 0 || false)
                quantityRow.quantity = cp.quantity
                slippageRow.slippage = cp.slippage
            }
        }

        streaming_panel_advanced.currencyPairCode = localState.currencyPairCode
        streaming_panel.currencyPairCode = localState.currencyPairCode
        refresh()
        // Cleared after refresh(), so refreshConfirm disables confirm and both panels are handed
        // NaN until a fresh quote for the new pair arrives.
        bid = Double.NaN
        ask = Double.NaN
        refreshConfirm()

        val spread = getSpread(
            multiBandInfo,
            localState.currencyPairCode,
            quantityRow.quantity
        )
        streaming_panel.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
        streaming_panel_advanced.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
        (this.parentFragment as? OrderFragment)?.setRate(bid, ask)
        subscribe()

        // The trail width always follows preferences after a pair load, even when localState was
        // kept.
        localState.trailPips = App.preferences.streamingTrailPips
    }

    /**
     * Rate rules depend on the pair, and the stop pips rule depends on the condition. For
     * conditions other than STOP and TRAIL the stop pips rule is left unchanged.
     * slippageRow.onInitRow is re-run here too.
     */
    private fun refreshInputRule() {
        slippageRow.onInitRow()
        grp_limit_rate_input.rule = NumericRule.rateRule(localState.currencyPairCode)
        grp_limit_pips_input.rule = NumericRule.limitPips()
        grp_stop_rate_input.rule = NumericRule.rateRule(localState.currencyPairCode)

        when (executionConditionRow.executionCondition) {
            ExecutionConditionCode.STOP -> {
                grp_stop_pips_input.rule = NumericRule.stopPips()
            }
            ExecutionConditionCode.TRAIL -> {
                grp_stop_pips_input.rule = NumericRule.trailRule()
            }
            else -> {
            }
        }
    }

    /**
     * Central redraw after any edit. In pips mode the pips inputs are editable and the rates show
     * as labels; in rate mode it is the reverse. Inputs are enabled only when their checkbox is on
     * and a side is chosen, and expiry only when limit or stop is on. Confirm mode swaps the
     * advanced panel for the confirm row.
     */
    private fun refresh() {
        val bs: BuySellCode? = buySellRow.buySell
        // Pips mode here is decided by segment index 1, while other methods compare the "Pips"
        // code from inputTypeRow.get().
        val isPipsMode = inputTypeRow.segmented.selectedIndex == 1
        grp_simplify.visibility = if (advancedMode) View.GONE else View.VISIBLE
        grp_advanced.visibility = if (advancedMode) View.VISIBLE else View.GONE

        grp_limit_rate_input.visibility = if (isPipsMode) View.GONE else View.VISIBLE
        grp_limit_rate_input.setEnabled(limit_check.isChecked && bs != null)
        grp_limit_rate_text.visibility = if (isPipsMode) View.VISIBLE else View.GONE
        grp_limit_rate_text.setEnabled(limit_check.isChecked)

        grp_limit_pips_input.visibility = if (isPipsMode) View.VISIBLE else View.GONE
        grp_limit_pips_input.setEnabled(limit_check.isChecked && bs != null)
        grp_limit_pips_text.visibility = if (isPipsMode) View.GONE else View.VISIBLE
        grp_limit_pips_text.setEnabled(limit_check.isChecked)

        grp_stop_rate_input.visibility = if (isPipsMode) View.GONE else View.VISIBLE
        grp_stop_rate_input.setEnabled(stop_check.isChecked && bs != null)
        grp_stop_rate_text.visibility = if (isPipsMode) View.VISIBLE else View.GONE
        grp_stop_rate_text.setEnabled(stop_check.isChecked)

        grp_stop_pips_input.visibility = if (isPipsMode) View.VISIBLE else View.GONE
        grp_stop_pips_input.setEnabled(stop_check.isChecked && bs != null)
        grp_stop_pips_text.visibility = if (isPipsMode) View.GONE else View.VISIBLE
        grp_stop_pips_text.setEnabled(stop_check.isChecked)

        expireRow.setEnabled(limit_check.isChecked || stop_check.isChecked)

        confirm_row.visibility = if (confirm_switch.isChecked) View.VISIBLE else View.GONE
        streaming_panel_advanced.visibility =
            if (confirm_switch.isChecked) View.GONE else View.VISIBLE

        // Locks each advanced-panel side unless it matches the chosen side, so a direct tap can
        // only order in the selected direction.
        if (streaming_panel_advanced.sellButton != null) {
            streaming_panel_advanced.sellButton?.isOrderLocked = bs != BuySellCode.SELL
        }
        if (streaming_panel_advanced.buyButton != null) {
            streaming_panel_advanced.buyButton?.isOrderLocked = bs != BuySellCode.BUY || false
        }

        btn_switch.text = getLocalized(if (advancedMode) "OrderStreamingModeSimplify" else "OrderStreamingModeAdvanced")

        // Validation text from checkOrder. An empty text means the order passed, and that is what
        // refreshConfirm tests.
        usablemargin_row_message.text = checkOrder() ?: ""

        // The condition segments only respond while the stop checkbox is on.
        executionConditionRow.segmented.setEnabled(stop_check.isChecked)

        refreshConfirm()
        refreshValue()
    }

    /**
     * Confirm is enabled only when there is no validation message and both bid and ask are known.
     */
    private fun refreshConfirm() {
        confirm_row_confirm.isEnabled =
            usablemargin_row_message.text.length == 0 && !bid.isNaN() && !ask.isNaN()
    }

    /**
     * Keeps the rate and pips fields consistent with the latest quote plus spread, then redraws
     * P/L. It returns early when the symbol, the quote or either spread is missing. In rate mode
     * the pips are derived here, and in pips mode refreshByPips derives the rates.
     */
    private fun refreshValue() {
        val symbol = Symbols.symbols[localState.currencyPairCode] ?: return
        if (bid.isNaN()) {
            return
        }
        if (ask.isNaN()) {
            return
        }

        val spread = getSpread(
            multiBandInfo,
            localState.currencyPairCode,
            quantityRow.quantity
        )
        val bidSpread = spread?.bidSpread ?: Double.NaN
        val askSpread = spread?.askSpread ?: Double.NaN

        if (bidSpread.isNaN()) {
            return
        }
        if (askSpread.isNaN()) {
            return
        }

        val bs = buySellRow.buySell
        val inputTypeCode = inputTypeRow.get()

        quantityRow.updatePipCost(localState.currencyPairCode)
        if (inputTypeCode == "Rate") {
            when (bs) {

                BuySellCode.SELL -> {
                    // scale turns a price difference into pips. With 3 decimal digits, scale is
                    // 100: bid 150.000 plus spread 0.002 against a limit of 149.802 gives 0.2 ×
                    // 100 = 20.0 pips.
                    val scale = Math.pow(10.0, (symbol.decimalDigits - 1).toDouble())
                    val limitPips = (bid + bidSpread - grp_limit_rate_input.value) * scale
                    if (!limitPips.isNaN()) {
                        // Rounded to one decimal and written back, so the pips input holds the
                        // rounded value.
                        val pips = String.format("%.1f", limitPips)

                        grp_limit_pips_text.setText(pips)
                        grp_limit_pips_input.setValue(pips.toDouble(), false)
                    }

                    val stopPips = (bid + bidSpread - grp_stop_rate_input.value) * scale
                    if (!stopPips.isNaN()) {
                        val pips = String.format("%.1f", stopPips)

                        grp_stop_pips_text.setText(pips)
                        grp_stop_pips_input.setValue(pips.toDouble(), false)
                    }
                }

                // For a buy the sign flips: pips are the rate minus (ask plus spread), so a limit
                // above the entry is positive.
                BuySellCode.BUY -> {
                    val scale = Math.pow(10.0, (symbol.decimalDigits - 1).toDouble())
                    val limitPips = (grp_limit_rate_input.value - (ask + askSpread)) * scale
                    if (!limitPips.isNaN()) {
                        val pips = String.format("%.1f", limitPips)

                        grp_limit_pips_text.setText(pips)
                        grp_limit_pips_input.setValue(pips.toDouble(), false)
                    }

                    val stopPips = (grp_stop_rate_input.value - (ask + askSpread)) * scale
                    if (!stopPips.isNaN()) {
                        val pips = String.format("%.1f", stopPips)

                        grp_stop_pips_text.setText(pips)
                        grp_stop_pips_input.setValue(pips.toDouble(), false)
                    }
                }

                else -> {
                    // With no side chosen, the stop pips field shows the stored width for the
                    // current condition.
                    when (executionConditionRow.executionCondition) {
                        ExecutionConditionCode.STOP -> {

                            grp_stop_pips_input.setValue(localState.stopPips, false);
                        }
                        ExecutionConditionCode.TRAIL -> {

                            grp_stop_pips_input.setValue(localState.trailPips, false);

                        }
                        else -> {
                        }
                    }
                }
            }
        } else if (inputTypeCode == "Pips") {
            refreshByPips()
        }

        refreshPL(bidSpread, askSpread)
    }

    /**
     * Inverse of refreshValue: derives the rate labels from the pips widths. scale is
     * 10^-(digits-1). With 3 digits, a sell, bid 150.000, spread 0.002 and 20 limit pips, the
     * label reads 150.002 − 0.2 = 149.802, formatted to 3 decimals.
     */
    private fun refreshByPips() {
        val symbol = Symbols.symbols[localState.currencyPairCode] ?: return
        if (bid.isNaN()) {
            return
        }
        if (ask.isNaN()) {
            return
        }

        val spread = getSpread(
            multiBandInfo,
            localState.currencyPairCode,
            quantityRow.quantity
        )
        val bidSpread = spread?.bidSpread ?: Double.NaN
        val askSpread = spread?.askSpread ?: Double.NaN

        if (bidSpread.isNaN()) {
            return
        }
        if (askSpread.isNaN()) {
            return
        }

        val buySell = this.buySellRow.buySell
        when (buySell) {
            BuySellCode.SELL -> {
                val scale = Math.pow(10.0, (-(symbol.decimalDigits - 1)).toDouble())
                val format = "%." + symbol.decimalDigits + "f"
                val limitValue = bid + bidSpread - grp_limit_pips_input.value * scale
                if (!limitValue.isNaN()) {
                    val text = String.format(format, limitValue)
                    grp_limit_rate_text.text = text
                    grp_limit_rate_input.setValue(bid,false)
                }

                when (executionConditionRow.executionCondition) {
                    ExecutionConditionCode.STOP -> {
                        refreshInputRule()
                        val stopValue = bid + bidSpread - grp_stop_pips_input.value * scale
                        if (!stopValue.isNaN()) {
                            val text = String.format(format, stopValue)
                            grp_stop_rate_text.text = text
                            grp_stop_rate_input.setValue(bid,false)

                        }
                    }
                    ExecutionConditionCode.TRAIL -> {
                        // For a sell trail the label is ask plus spread plus the width. A buy
                        // trail mirrors this at bid plus spread minus the width.
                        val stopValue = ask + askSpread - (-1 * (grp_stop_pips_input.value * scale))
                        if (!stopValue.isNaN()) {
                            val text = String.format(format, stopValue)
                            grp_stop_rate_text.text = text
                            // When the stop rate input is still unset, it is seeded and the pips
                            // label shows localState.stopPips.
                            if(grp_stop_rate_input.value.isNaN()){
                                grp_stop_rate_input.setValue(ask,false)
                                grp_stop_pips_text.text = localState.stopPips.toString()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            BuySellCode.BUY -> {
                val scale = Math.pow(10.0, (-(symbol.decimalDigits - 1)).toDouble())
                val format = "%." + symbol.decimalDigits + "f"
                val limitValue = ask + askSpread + grp_limit_pips_input.value * scale
                if (!limitValue.isNaN()) {
                    val text = String.format(format, limitValue)
                    grp_limit_rate_text.text = text
                    grp_limit_rate_input.setValue(ask,false)
                }
                when (executionConditionRow.executionCondition) {
                    ExecutionConditionCode.STOP -> {
                        val stopValue = ask + askSpread + grp_stop_pips_input.value * scale
                        if (!stopValue.isNaN()) {
                            val text = String.format(format, stopValue)
                            grp_stop_rate_text.text = text
                            grp_stop_rate_input.setValue(ask,false)
                        }
                    }
                    ExecutionConditionCode.TRAIL -> {
                        val stopValue = bid + bidSpread + (-1 * (grp_stop_pips_input.value * scale))
                        if (!stopValue.isNaN()) {
                            val text = String.format(format, stopValue)
                            grp_stop_rate_text.text = text
                            if(grp_stop_rate_input.value.isNaN()){
                                grp_stop_rate_input.setValue(bid,false)
                                grp_stop_pips_text.text = localState.stopPips.toString()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
                when (executionConditionRow.executionCondition) {
                    ExecutionConditionCode.STOP -> {
                        grp_stop_pips_input.setValue(localState.stopPips, false);
                    }
                    ExecutionConditionCode.TRAIL -> {

                        grp_stop_pips_input.setValue(localState.trailPips, false);
                    }
                    else -> {
                    }
                }
            }

        }
    }

    /**
     * Shows expected P/L at the limit and stop rates parsed from the rate labels: quantity times
     * the move from bid or ask plus spread, converted by BL.calcExpectedPL. The limit text is
     * filled only for zero or positive results, and the stop text only for zero or negative ones.
     * Other results, parse failures and TRAIL keep the placeholder. No side sets both
     * placeholders, and a null quantity leaves both texts untouched.
     */
    private fun refreshPL(bidSpread: Double, askSpread: Double) {
        val context = this.context ?: return
        val bs: BuySellCode? = buySellRow.buySell
        if (bs == null) {
            grp_limit_pl_text.text = getIllegalValueString()
            grp_stop_pl_text.text = getIllegalValueString()
            return
        }

        val quantity = quantityRow.quantity
        if (quantity != null) {
            var expectedPL: String = getIllegalValueString()
            // Parsing the label works in both input modes, since each mode keeps this label
            // filled.
            val limitRateValue = grp_limit_rate_text.text.toString().toDoubleOrNull()
            if (limitRateValue != null) {
                val calcValue = when (bs) {
                    BuySellCode.SELL -> {
                        // Example: selling 10000 with bid 150.000, spread 0.002 and a limit of
                        // 149.802 gives 10000 × 0.2 = 2000 before BL.calcExpectedPL converts it.
                        val sellDelta = (bid + bidSpread) - limitRateValue
                        quantity * sellDelta
                    }
                    BuySellCode.BUY -> {
                        val buyDelta = limitRateValue - (ask + askSpread)
                        quantity * buyDelta
                    }
                }
                // A null result from BL.calcExpectedPL leaves the placeholder.
                val calcPL = BL.calcExpectedPL(localState.currencyPairCode, calcValue)
                if (calcPL != null) {
                    if (calcPL.toDouble() > 0) {
                        expectedPL = getComma(calcPL.toDouble())
                        grp_limit_pl_text.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.PositiveColor
                            )
                        )
                    } else if (calcPL.toDouble() == 0.0) {
                        expectedPL = getComma(calcPL.toDouble())
                        grp_limit_pl_text.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.BasicForegroundColor
                            )
                        )
                    }
                }
            }
            grp_limit_pl_text.text = expectedPL

            var expectedPL2: String = getIllegalValueString()
            when (executionConditionRow.executionCondition) {
                ExecutionConditionCode.STOP -> {
                    val stopRateValue = grp_stop_rate_text.text.toString().toDoubleOrNull()
                    if (stopRateValue != null) {
                        val calcValue2 = when (bs) {
                            BuySellCode.SELL -> {
                                // The stop P/L is measured from bid/ask plus spread, like the
                                // limit.
                                val sellDelta = (bid + bidSpread) - stopRateValue
                                quantity * sellDelta
                            }
                            BuySellCode.BUY -> {
                                val buyDelta = stopRateValue - (ask + askSpread)
                                quantity * buyDelta
                            }
                        }
                        val calcPL2 = BL.calcExpectedPL(localState.currencyPairCode, calcValue2)
                        if (calcPL2 != null) {
                            if (calcPL2.toDouble() < 0) {
                                expectedPL2 = getComma(calcPL2.toDouble())
                                grp_stop_pl_text.setTextColor(ContextCompat.getColor(context, R.color.NegativeColor))
                            }else if (calcPL2.toDouble() == 0.0) {
                                expectedPL2 = getComma(calcPL2.toDouble())
                                grp_stop_pl_text.setTextColor(ContextCompat.getColor(context, R.color.BasicForegroundColor))
                            }
                        }
                    }
                }
                // Trail P/L is not computed; the text keeps the placeholder in the neutral colour.
                ExecutionConditionCode.TRAIL -> {
                    grp_stop_pl_text.setTextColor(App.preferences.neutralColor)
                }
                else -> {
                }
            }
            grp_stop_pl_text.text = expectedPL2
        }
    }

    /**
     * Rate mode supports only STOP. Leaving pips mode while on TRAIL stores the trail width, puts
     * the stop width back in the field and forces STOP. Switching to pips changes nothing here.
     */
    private fun selectInputType() {
        refreshInputRule()
        val inputTypeCode = inputTypeRow.get()
        when (inputTypeCode){
            "Rate" ->{
                when(executionConditionRow.executionCondition){
                    ExecutionConditionCode.STOP ->{
                        localState.stopPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.STOP)
                    }
                    ExecutionConditionCode.TRAIL  ->{
                        localState.trailPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.TRAIL)
                        grp_stop_pips_input.setValue(localState.stopPips, false);
                    }
                    else -> { }
                }
                executionConditionRow.executionCondition = ExecutionConditionCode.STOP
                refreshInputRule()
            }
            "Pips" ->{
                when(executionConditionRow.executionCondition){
                    ExecutionConditionCode.STOP ->{}
                    ExecutionConditionCode.TRAIL  ->{
                    }
                    else -> { }
                }
            }
        }

    }

    /**
     * Moves pip widths between the shared field and the two stored slots when the condition
     * changes. On STOP the field is saved as the trail width, and in pips mode the stop width is
     * restored. On TRAIL the stop width is saved, the input switches to pips, the trail width is
     * loaded and expiry becomes GTC.
     */
    private fun selectExecutionCondition() {
            refreshInputRule()
        val inputTypeCode = inputTypeRow.get()
        when(executionConditionRow.executionCondition){
            ExecutionConditionCode.STOP ->{
                localState.trailPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.TRAIL)
                if(inputTypeCode == "Rate"){

                }else if(inputTypeCode == "Pips"){
                    grp_stop_pips_input.setValue(localState.stopPips, false);
                }
            }
            ExecutionConditionCode.TRAIL  ->{
                if(inputTypeCode == "Rate"){
                    // In rate mode the stop width is read from the pips label, which refreshValue
                    // fills with a one-decimal number.
                    localState.stopPips = grp_stop_pips_text.text.toString().toDouble()
                }else if(inputTypeCode == "Pips"){
                    localState.stopPips = getInputValue(grp_stop_pips_input, ExecutionConditionCode.STOP)
                }
                // Trail widths are entered in pips only, so the input type is switched to Pips.
                inputTypeRow.set("Pips")
                refreshInputRule()
                grp_stop_pips_input.setValue(localState.trailPips, false);
                // TRAIL always sets the expiration to GTC.
                expireRow.expiration = ExpirationCode.GTC
            }
            else -> { }
        }


    }

    /**
     * Returns the field value when it lies within the rule for the given condition, otherwise the
     * stored width for that condition. Example: with a stored stop width of 30, NaN or a value
     * outside the stopPips() bounds returns 30. Other conditions return the raw value.
     */
    private fun getInputValue(numericInput: NumericInput, executionCondition: ExecutionConditionCode) : Double {
        var valueDouble = numericInput.value
        when (executionCondition) {
            ExecutionConditionCode.STOP ->{
                if (valueDouble.isNaN() || valueDouble < NumericRule.stopPips().minimum || valueDouble > NumericRule.stopPips().maximum) {
                    valueDouble = localState.stopPips
                }
            }
            ExecutionConditionCode.TRAIL ->{
                if (valueDouble.isNaN() || valueDouble < NumericRule.trailRule().minimum || valueDouble > NumericRule.trailRule().maximum) {
                    valueDouble = localState.trailPips
                }
            }
            else ->{}
        }
        return valueDouble
    }

    /**
     * Slides the form up by the switch button's top, flips the mode and redraws when that slide
     * ends, then slides back from minus the newly shown group's layout height. Leaving advanced
     * mode takes 350 then 150 ms; entering it takes 150 then 350 ms.
     */
    private fun toggleAdvancedMode() {
        if (advancedMode) {
            val anim =
                ObjectAnimator.ofFloat(area, "translationY", 0f, -btn_switch.top.toFloat())
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    advancedMode = false
                    refresh()
                    val height = grp_simplify.layoutParams.height
                    val anim = ObjectAnimator.ofFloat(area, "translationY", -height.toFloat(), 0f)
                    anim.setDuration(150)
                    anim.start()
                }
            })
            anim.setDuration(350)
            anim.start()
        } else {
            val anim =
                ObjectAnimator.ofFloat(area, "translationY", 0f, -btn_switch.getTop().toFloat())
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    advancedMode = true
                    refresh()
                    val height = grp_advanced.layoutParams.height
                    val anim = ObjectAnimator.ofFloat(area, "translationY", -height.toFloat(), 0f)
                    anim.setDuration(350)
                    anim.start()
                }
            })
            anim.setDuration(150)
            anim.start()
        }
    }


    /**
     * The switch is unclickable until the second slide ends, so another toggle cannot start
     * mid-animation. refresh() runs between the two slides, and that is where the panel and
     * confirm row actually swap visibility.
     */
    private fun toggleConfirmMode() {
        confirm_switch.setClickable(false)
        val anim2 = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                confirm_switch.setClickable(true)
            }
        }


        if (confirm_switch.isChecked()) {
            val anim1 = ObjectAnimator.ofFloat(
                streaming_panel_advanced,
                "translationY",
                0f,
                -streaming_panel_advanced.height.toFloat()
            )
            anim1.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    refresh()
                    val height = confirm_row.layoutParams.height
                    val anim = ObjectAnimator.ofFloat(confirm_row, "translationY", -height.toFloat(), 0f)
                    anim.addListener(anim2)
                    anim.setDuration(250)
                    anim.start()
                }
            })
            anim1.setDuration(250)
            anim1.start()
        } else {
            val anim1 = ObjectAnimator.ofFloat(
                confirm_row,
                "translationY",
                0f,
                -confirm_row.height.toFloat()
            )
            anim1.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    refresh()
                    val height: Int =
                        streaming_panel_advanced.layoutParams.height
                    val anim = ObjectAnimator.ofFloat(
                        streaming_panel_advanced,
                        "translationY",
                        -height.toFloat(),
                        0f
                    )
                    anim.addListener(anim2)
                    anim.setDuration(250)
                    anim.start()
                }
            })
            anim1.setDuration(250)
            anim1.start()
        }
    }

    /**
     * Builds the order model from the widgets. Every order carries pair, quantity, 1000-unit flag,
     * slippage and loss condition. Only advanced mode adds side, expiry and the enabled limit and
     * stop values. Rate mode sends rates with widths set to null; pips mode sends widths, or a
     * trail width under TRAIL.
     */
    fun createOrder(): NewStreamingOrder {
        val order = NewStreamingOrder()
        order.currencyPairCode = localState.currencyPairCode
        order.quantity = quantityRow.quantity
        order.is1000 = quantityRow.is1000()
        order.slippage = slippageRow.slippage

        val exeCond = executionConditionRow.executionCondition
        // The condition is non-null asserted, so the segment must hold a value whenever this runs.
        // refresh() reaches this method through checkOrder on every edit.
        order.lossExecutionCondition = exeCond!!
        // In simple mode the side, expiry and limit/stop stay at the model's defaults;
        // doStreamingOrder supplies the side through buySellValue.
        if (advancedMode) {
            order.buySell = buySellRow.buySell
            order.expiration = expireRow.expiration
            order.profitEnabled = limit_check.isChecked()
            if (order.profitEnabled == true) {
                val type = inputTypeRow.get()
                if (type == "Rate") {
                    order.closeLimitRate = grp_limit_rate_input.value
                    order.profitWidth = null
                } else if (type == "Pips") {
                    order.profitWidth = grp_limit_pips_input.value
                }
            }
            order.lossEnabled = stop_check.isChecked()
            if (order.lossEnabled == true) {
                val type = inputTypeRow.get()
                if (type == "Rate") {
                    order.closeStopRate = grp_stop_rate_input.value
                    order.lossWidth = null
                } else if (type == "Pips") {
                    when (executionConditionRow.executionCondition) {
                        ExecutionConditionCode.STOP -> {
                            order.lossWidth = grp_stop_pips_input.value
                        }
                        ExecutionConditionCode.TRAIL -> {
                            order.lossTrail = grp_stop_pips_input.value
                            order.lossWidth = null
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        return order
    }

    /**
     * Returns the first problem as display text, or null when the order passes. Model validation
     * runs first, then advanced mode requires a side.
     */
    private fun checkOrder(): String? {

        val order = createOrder()
        val error = order.validate()
        if (error != null) {
            return error
        }

        if (advancedMode) {
            if (order.buySell == null) {
                return getLocalized("OrderInvalidBuySell")
            }

        }

        return null
    }

    /**
     * Places an order immediately at the tapped side and rate. Without an API, or when
     * App.isVillage is set, it stops before any progress UI appears.
     */
    fun doStreamingOrder(buySell: BuySellCode, rate: Double) {
        val order = createOrder()

        order.buySellValue = buySell
        order.rate1Value = rate

        // Only a quantity known to be exactly 0 reaches the error branch; null and nonzero values
        // fall through.
        if ((order.quantityValue == null || order.quantityValue != 0)) {
        } else {
            App.showErrorMessage(this.context, getLocalized("MSG_1504"))
            return
        }

        // A null API from the model ends the method silently.
        val createExecutionOrderAPI = order.createExecutionOrderAPI() ?: return
        if (App.isVillage) {
            showErrorMessage(
                this.context,
                getLocalized("MSG_2100")
            )
            return
        }

        // Sound and full-screen progress start only once the request is about to be sent.
        App.instance.playSound()
        App.showFullProgress(this.context)

        // OrderCompleteEvent is posted for every response, success or failure, before the progress
        // overlay closes. An error string shows either that text or the failure handler. A missing
        // or wrong-typed row is a system error, and a FAILURE flag shows the server message.
        createExecutionOrderAPI.invoke { api, r, s ->
            EventBus.getDefault().post(OrderCompleteEvent())

            App.dismissFullProgress()
            if (s != null) {
                if (r == null) {
                    App.showErrorMessage(this.context, s)
                } else {
                    App.handleOrderFailed(
                        this.context ?: App.context,
                        r
                    )
                }
                return@invoke
            }

            // Only the first row of the result is inspected.
            val row = r?.rows?.firstOrNull()
            if (row !is APINewOrderFOK.Row) {
                showSystemError(this.context)
                return@invoke
            }
            if (row.resultFlag === OrderResultFlagCode.FAILURE) {
                App.showMessage(this.context, "", row.message)
                return@invoke
            }
            // Success is counted before the dialog opens; the dialog is skipped when the fragment
            // has no context.
            App.countOrder()
            this.context?.let { OrderLogic.orderAfterDialog(it, row) }
        }
    }

    /**
     * Opens the confirm screen with the order priced at the chosen side's rate plus spread, or at
     * the raw bid or ask when spread data is missing. With no side chosen, nothing happens.
     */
    private fun doOrderConfirm() {
        val context = this.context ?: return
        val spread = getSpread(
            multiBandInfo,
            localState.currencyPairCode,
            quantityRow.quantity
        )
        val bidSpread = spread?.bidSpread
        val askSpread = spread?.askSpread
        var rate = bid
        var steamingRate = ask
        if (bidSpread != null && askSpread != null) {
            rate = bid + bidSpread
            steamingRate = ask + askSpread
        }

        val order = createOrder()

        when (order.buySell) {
            BuySellCode.SELL -> {
                order.rate = rate
            }
            BuySellCode.BUY -> {
                order.rate = steamingRate
            }
            else -> {
                return
            }
        }

        val bundle = Bundle()
        bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
        startActivityForResult(
            RelayActivity.createIntent(
                context,
                RelayTarget.ORDER_CONFIRM,
                bundle,
                "confirm"
            ),
            0
        )
    }

    /**
     * A chart config result is parsed from JSON, applied to the mini-chart and saved under the
     * order-display config key.
     */
    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        if (target == RelayTarget.CHART_ITEM_CONFIG && result != null) {
            val data = result.getString(ArgumentKeys.DATA)
            if (data != null) {
                val newConfig = ChartItemConfigFragment.Config.fromJSONString(data)
                this.miniChart?.reflectOrderDisplayMiniChartConfig(newConfig)
                this.miniChart?.saveToGlobalStore(StoreKeys.ORDER_DISPLAY_MINI_CHART_CONFIG)
            }
        }
    }

    /**
     * Stops any running polls, then starts three polls for the current pair at a 1.0 interval
     * each. Chart bars use the model's period, defaulting to DAY, with the bar count taken from
     * Env.
     */
    private fun subscribe() {
        unsubscribe()

        // NGAPIGetPrice is used when live with an interval at or above the high-speed border, or
        // when the interval is exactly 1. onReceiveResult reads only NGAPIGetPrice.Row quote rows.
        val api: API =
            if (((App.loginStatus == LoginStatus.LIVE) && (App.preferences.updateInterval >= NG.HIGH_SPEED_INTERVAL_VALUE_BORDER)) || (App.preferences.updateInterval == 1)) {
                NGAPIGetPrice(localState.currencyPairCode)
            } else APIGetMarketInfo(localState.currencyPairCode)

        val getMultiBandAPI = APIGetMultibandSetting(listOf<Int>(localState.currencyPairCode))
        getMultiBandAPI.interval = 1.0
        multiBandInfoInvokeID = invokeAPI(getMultiBandAPI)

        api.interval = 1.0
        api.isPollingAPI = true
        invokeID = invokeAPI(api)

        val params = mutableListOf<NGAPIGetChartData.NGAPIGetChartDataParam>()
        val chartPeriod = App.asSpeedModel?.period ?: Period.DAY
        params.add(
            NGAPIGetChartData.NGAPIGetChartDataParam(
                localState.currencyPairCode,
                chartPeriod.toHayabusaPeriodCode(),
                Env.int_("NumberOfMiniChartRequestBars")
            )
        )
        val chart = NGAPIGetChartData(params)
        this.chartDataAPI = chart
        this.chartInvokeID = invokeAPI(chart)
    }

    /**
     * Stops all three polls and zeroes their IDs, so late results are dropped by onReceiveResult.
     */
    private fun unsubscribe() {
        stopAPI(invokeID)
        invokeID = 0
        stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0

        // The chart API is stopped directly, and again through stopAPI with its ID below.
        this.chartDataAPI?.stop()
        this.chartDataAPI = null

        stopAPI(chartInvokeID)
        chartInvokeID = 0
    }

    /**
     * Routes results by invocation ID. Quote rows for the current pair update bid and ask, reprice
     * both panels and the parent, and recompute values and the confirm state. Spread rows replace
     * multiBandInfo, and chart results are appended before the mini-chart redraws.
     */
    override fun onReceiveResult(api: API, r: APIResult) {
        super.onReceiveResult(api, r)

        // Results from stopped or older invocations match none of the three IDs and are dropped.
        if (api.invokeID != invokeID && api.invokeID != multiBandInfoInvokeID && api.invokeID != this.chartInvokeID) {
            return
        }

        if (api.invokeID == invokeID) {
            val row: BaseRow? = r.rows.firstOrNull()
            if (row !is NGAPIGetPrice.Row) return

            // Drops quotes for a previous pair that arrive after a switch.
            if (row.currencyPairCode != localState.currencyPairCode) {
                return
            }

            bid = row.bidClose
            ask = row.askClose

            val spread = getSpread(
                multiBandInfo,
                row.currencyPairCode,
                quantityRow.quantity
            )
            streaming_panel.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
            streaming_panel_advanced.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)

            refreshValue()
            refreshConfirm()

            (this.parentFragment as? OrderFragment)?.setRate(bid, ask)
        } else if (api.invokeID == multiBandInfoInvokeID) {
            // New spread rows take effect at the next refresh or quote; the panels are not
            // repriced here.
            multiBandInfo = r.rows
        } else if (api.invokeID == this.chartInvokeID) {
            // Chart data accumulates in the one manager created in onViewCreated; a null manager
            // drops the result.
            val chartDataManager = this.chartDataManager ?: return
            chartDataManager.appendResult(r)
            this.miniChart?.updateMiniChart(chartDataManager, App.asSpeedModel)
        }
    }
}
