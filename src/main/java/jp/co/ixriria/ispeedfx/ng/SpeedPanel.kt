/*
 * Hosts a one-tap trading panel that lets the user send streaming buy/sell orders and close all
 * positions for one currency pair, with quantity and slippage inputs, margin and pip-cost figures,
 * and an order-lock toggle. Taps arrive from the embedded StreamingPanel, pass the enabled, login
 * and lock checks, and become APIASStreamingOrder or APIAllSettleOrder calls through the shared
 * APIInvoker. Results come back through onReceiveResult, which matches them to the pending call by
 * orderInvokeID. Quantity and slippage edits are saved in App.orderParams under orderParamKey and
 * restored when currencyPairCode is set. start() must run before any order can be sent, and stop()
 * cancels the pending call and drops the listener registration.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.ConfirmDocumentEvent
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIASStreamingOrder
import jp.co.ixriria.ispeedfx.fxapi.APIAllSettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageStreamingPanelView
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the StreamingPanel's listener and as an APIInvoker listener, and passes user actions on
 * to its own Listener.
 */
open class SpeedPanel : LinearLayout, StreamingPanel.Listener, APIInvokerListener {

    constructor(context: Context) : super(context) { setup() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { setup() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { setup() }

    var currencyPairCode : Int = 0
        set(value) {
            field = value
            // When symbol(value) is null the new code is still stored, but the streaming panel,
            // the inputs and the position view are left as they were.
            if (symbol(value) == null) return
            streamingPanel?.setCurrencyPairCode(value)

            // The quantity and slippage defaults come from the order params saved under
            // orderParamKey first, then from custParameter for the pair, and last from the fixed
            // 0.3 and 10000.
            val symbol = custParameter(currencyPairCode)
            val param = App.orderParams.get(orderParamKey)

            slippageInput?.value = param?.slippage ?: symbol?.slippage ?: 0.3
            val quantity = param?.quantity ?: symbol?.quantity ?: 10000
            // A quantity that is not a whole multiple of 10000 can only be shown in 1000-unit
            // mode, so that mode is forced. For example 15000 % 10000 = 5000 turns it on, while
            // 20000 uses the saved is1000 flag, or false.
            if(quantity % 10000 != 0)
                // keepValue and doInvokeListener=false switch the input's unit mode without
                // changing its value and without running the listener callbacks.
                quantityInput?.setIs1000(true, keepValue = true, doInvokeListener = false)
            else
                quantityInput?.setIs1000(param?.is1000 ?: false, keepValue = true, doInvokeListener = false)
            quantityInput?.value = quantity.toDouble()
            // The old pair's position figures are cleared before the view is pointed at the new
            // pair.
            positionInfoView?.clear()
            positionInfoView?.currencyPairCode = value
        }

    /**
     * The ID that APIInvoker returns in start(). Every order call is made under it, and it is
     * reset to 0 in stop().
     */
    private var listenerID = 0
    var streamingAllSettlementConfirmDialog : StreamingAllSettlementConfirmDialog? = null
    var positionInfoView : PositionInfoView? = null
    var streamingPanel : StreamingPanel? = null
    var grp_pipcost : LinearLayout? = null
    var orderPowerLabel : TextView? = null
    var orderPowerTitleLabel : TextView? = null
    var orderPowerUnitLabel : TextView? = null

    var orderSettingButton : Button? = null
    var quantityTitleLabel : TextView? = null
    var quantityInput : NumericInput? = null
    var slippageTitleLabel : TextView? = null
    var slippageInput : NumericInput? = null

    var initmr_text : AppCompatTextView? = null
    var pipcost_text : AppCompatTextView? = null

    var orderLock : ImageView? = null
    var orderLock2 : ImageView? = null

    /**
     * The quantity used when an order is sent, when pip cost and margin are worked out, and when
     * the multi-band spread is looked up.
     */
    var quantity = 0
        set(value) {
            field = value
            // The StreamingPanel's quantity label is kept in step with this value and shown with
            // thousands separators.
            streamingPanel?.quantityLabel?.text = getComma(value)
        }

    var slippage = 0.0
    var listener : Listener? = null

    /**
     * Holds the invoke ID of the order call in progress, or 0 when none is pending.
     * onReceiveResult uses it to ignore results meant for other calls, and runAllSettlement uses
     * it to block a second request.
     */
    private var orderInvokeID = 0
    /**
     * The last real bid, ask and pair code given to setRate. setRate reuses them when it is called
     * without a rate.
     */
    var setBid = Double.NaN
    var setAsk = Double.NaN
    var setCurrencyPairCode = 0
    /**
     * The key under which this panel's quantity, 1000-unit flag and slippage are read from and
     * written to App.orderParams.
     */
    var orderParamKey = ""

    protected open fun setup() {
        inflate(context, R.layout.view_speed_panel, this)

        grp_pipcost = findViewById<LinearLayout?>(R.id.grp_pipcost)
        pipcost_text = findViewById<AppCompatTextView>(R.id.pipcost_text)
        initmr_text = findViewById<AppCompatTextView>(R.id.initmr_text)

        if ( "hk".hashCode() == "hk".hashCode() && "hk" == "hk" )
            // refreshPipCost only fills in its figures while this group is visible.
            grp_pipcost?.visibility = View.VISIBLE

        orderPowerLabel = findViewById<TextView?>(R.id.order_power)
        orderPowerTitleLabel = findViewById<TextView?>(R.id.order_power_title)
        orderPowerUnitLabel = findViewById<TextView?>(R.id.order_power_unit)
        // The order power unit label shows the book currency name, and the amount itself is set in
        // refreshData.
        orderPowerUnitLabel?.text = Def.BOOK_CCY_NAME

        positionInfoView = findViewById<PositionInfoView?>(R.id.position_info)
        streamingPanel = findViewById<StreamingPanel?>(R.id.streaming_panel)
        // Registers this panel for the StreamingPanel's sell, buy, all-settlement and
        // order-setting taps.
        streamingPanel?.listener = this

        orderSettingButton = findViewById<Button?>(R.id.order_setting)
        orderSettingButton?.setOnClickListener {
            // Toggles the order-param visibility flag and lets the Listener decide how to show the
            // parameters, the same as onTapOrderSetting does.
            isOrderParamVisible = !isOrderParamVisible
            listener?.onTapOrderParam(this)
        }

        quantityTitleLabel = findViewById<TextView?>(R.id.quantity_title2)
        quantityInput = findViewById<NumericInput?>(R.id.quantity_input)
        slippageTitleLabel = findViewById<TextView?>(R.id.slippage_title2)
        slippageInput = findViewById<NumericInput?>(R.id.slippage_input)

        orderLock = findViewById<ImageView>(R.id.streaming_order_lock_button)
        orderLock2 = findViewById<ImageView>(R.id.streaming_order_lock_button2)
        // The lock icons start out matching the app-wide lock state, because App.isOrderLocked is
        // shared by every panel.
        if (App.isOrderLocked ) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
            orderLock2?.setImageResource(R.drawable.order_lock_on)
        }
        else {
            orderLock?.setImageResource(R.drawable.order_lock_off)
            orderLock2?.setImageResource(R.drawable.order_lock_off)
        }


        quantityInput?.let {
            it.rule = NumericRule.quantityRule()
            it.listener = object : NumericInput.Listener {
                override fun onChangeValueByUserInput(sender: NumericInput) {
                   // Only changes the user types are saved. An existing entry is updated in place;
                   // otherwise a new one is created with the current slippage, or 0.0 when there
                   // is no slippage input.
                   if(App.orderParams.containsKey(orderParamKey)) {
                       (App.orderParams[orderParamKey])?.quantity = sender.value.toInt()
                       (App.orderParams[orderParamKey])?.is1000 = sender.is1000
                   } else {
                       App.orderParams.put(orderParamKey, App.Companion.OrderParam(sender.value.toInt(), sender.is1000, slippageInput?.value ?: 0.0))
                   }
                }

                override fun onChangeValueInNumericInputView(sender: NumericInput) {
                    // Runs for any value change, not only user input: it updates the quantity,
                    // which also updates the label, then the pip cost, and then tells the
                    // Listener.
                    quantity = sender.value.toInt()
                    refreshPipCost()
                    listener?.onChangeQuantity (this@SpeedPanel)
                }

                override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {

                }

                override fun onRequestCurrentRate(sender: NumericInput) : Double {
                    return 0.0
                }
            }
        }

        slippageInput?.let {
            it.rule = NumericRule.slippageRule()
            it.listener = object : NumericInput.Listener {
                override fun onChangeValueByUserInput(sender: NumericInput) {
                    if (App.orderParams.containsKey(orderParamKey)) {
                        (App.orderParams[orderParamKey])?.slippage = sender.value
                    }else {
                        // When the slippage is saved first, the new entry takes its quantity and
                        // 1000-unit flag from the quantity input, using 0 and false when that
                        // input is missing.
                        App.orderParams.put(orderParamKey, App.Companion.OrderParam(quantityInput?.value?.toInt() ?: 0, quantityInput?.is1000 == true, sender.value))
                    }
                }

                override fun onChangeValueInNumericInputView(sender: NumericInput) {
                    // Stores the value sent with streaming orders and tells the Listener.
                    slippage = sender.value
                    listener?.onChangeSlippage(this@SpeedPanel)
                }

                override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {

                }

                override fun onRequestCurrentRate(sender: NumericInput) : Double {
                    return 0.0
                }
            }
        }

        orderLock?.setOnClickListener {
            // Both lock icons toggle the same app-wide lock.
            orderLockSet()
        }

        orderLock2?.setOnClickListener {
            orderLockSet()
        }

        updateSkin()
    }

    /**
     * Toggles the app-wide order lock. Unlocking while logged out opens the login view with
     * noAutoLogin, puts the lock back on and returns before the streaming panel is updated, so the
     * icons stay locked.
     */
    fun orderLockSet() {
        App.isOrderLocked = !App.isOrderLocked
        if ( App.isOrderLocked ) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
            orderLock2?.setImageResource(R.drawable.order_lock_on)
        }
        else {
            if ( !App.isLogin() ) {
                Commander.runCommand("open " + NGFXViews.login + " noAutoLogin");
                App.isOrderLocked = true
                return
            }
            orderLock?.setImageResource(R.drawable.order_lock_off)
            orderLock2?.setImageResource(R.drawable.order_lock_off)
        }
        streamingPanel?.isOrderLocked = App.isOrderLocked
    }

    /**
     * Syncs the icons and the StreamingPanel with the current App.isOrderLocked without toggling
     * it. If the state is unlocked while the user is logged out, it locks again and opens the
     * login view the same way orderLockSet does.
     */
    fun orderLockRefresh() {
        if ( App.isOrderLocked ) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
            orderLock2?.setImageResource(R.drawable.order_lock_on)
        }
        else {
            if ( !App.isLogin() ) {
                Commander.runCommand("open " + NGFXViews.login + " noAutoLogin");
                App.isOrderLocked = true
                return
            }
            orderLock?.setImageResource(R.drawable.order_lock_off)
            orderLock2?.setImageResource(R.drawable.order_lock_off)
        }
        streamingPanel?.isOrderLocked = App.isOrderLocked
    }


    /**
     * Must be called before any order, since runASStreaming and runAllSettlement invoke APIs under
     * the listenerID kept here.
     */
    fun start() {
        listenerID = APIInvoker.shared.addListener(this)
    }

    fun stop() {
        // Cancels the pending order call before unregistering, then resets both IDs so any later
        // result is ignored.
        APIInvoker.shared.stopAPI(this.orderInvokeID)
        APIInvoker.shared.removeListener(this.listenerID)
        this.listenerID = 0
        this.orderInvokeID = 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The isRegistered checks stop a repeated attach or detach from registering twice or
        // unregistering a panel that is not registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ConfirmDocumentEvent) {
        // Clearing the pending ID makes onReceiveResult ignore that call's result and lets
        // runAllSettlement send a new request.
        if (this.orderInvokeID != 0) {
            this.orderInvokeID = 0
        }
    }

    /**
     * Calling it with no bid or ask redraws with the stored rate. For example, after
     * currencyPairCode changes from 1 to 2, setRate() with no arguments blanks the buttons,
     * because setCurrencyPairCode is still 1, until a real rate for pair 2 arrives.
     */
    fun setRate( bid : Double = Double.NaN, ask : Double = Double.NaN, multiBandInfo : List<BaseRow> = arrayListOf()) {
        if( bid.isNaN() || ask.isNaN()) {
            if ( setBid.isNaN() || setAsk.isNaN() || setCurrencyPairCode != currencyPairCode)
            {
                streamingPanel?.setRate(Double.NaN, Double.NaN)
                return
            }

        }
        else {
            setBid = bid
            setAsk = ask
            setCurrencyPairCode = currencyPairCode
        }
        // The spread rows are chosen for the stored pair and the current quantity, and a null
        // result leaves both spreads null.
        val multiBand = MultiBand.getSpread(multiBandInfo, setCurrencyPairCode, quantity)
        streamingPanel?.setRate(setBid, setAsk, multiBand?.bidSpread, multiBand?.askSpread)

        refreshPipCost()
    }

    override fun onNetworkError(api: API) {
        super.onNetworkError(api)
    }

    open fun updateSkin() {
        positionInfoView?.let { it.updateSkin() }
        streamingPanel?.updateSkin()
        quantityTitleLabel?.setTextColor(Skin.basic)
        slippageTitleLabel?.setTextColor(Skin.basic)
        orderPowerLabel?.setTextColor(Skin.basic)
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerUnitLabel?.setTextColor(Skin.basic)
    }

    /**
     * Sends a streaming order using the panel's current pair, quantity and slippage at the tapped
     * rate. It plays a sound and shows a full-screen progress indicator, which onReceiveResult or
     * onError removes.
     */
    private fun runASStreaming(buySell: BuySellCode, rate: Double) {
        if (!isPanelEnabled) {
            return
        }

        // When App.isVillage is set, no order is sent and error MSG_2100 is shown instead.
        if ( App.isVillage ) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }
        val cpc = currencyPairCode
        val api = APIASStreamingOrder(
            cpc,
            quantity,
            buySell,
            rate,
            slippage
        )

        App.instance.playSound()

        App.showFullProgress(context)
        orderInvokeID = APIInvoker.shared.invoke(listenerID, api)
    }

    /**
     * Sends the request to close every position in the current pair once the confirmation dialog
     * has been accepted.
     */
    private fun runAllSettlement() {
        if (!isPanelEnabled) {
            return
        }

        if ( App.isVillage ) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        // Ignore while an order request is still pending
        if ( orderInvokeID > 0 )
            return

        val api = APIAllSettleOrder(
            currencyPairCode
        )
        App.showFullProgress(context)
        orderInvokeID = APIInvoker.shared.invoke(listenerID, api)
    }

    /**
     * Asks whether to release the order lock. The lock is released only if the user confirms and
     * it is still on when the dialog closes.
     */
    private fun confirmOrderLock() {
        val msg = resources.getString(R.string.msg_order_lock)
        App.showOkCancelMessage(context, "", msg,
            { ok ->
                if (ok && App.isOrderLocked) {
                    orderLockSet()
                    // On the my-page tab, the first MyPageStreamingPanelView found is told to
                    // refresh its other panels' lock icons. The labeled break leaves both loops
                    // after that one refresh.
                    if ( App.currentTab == NG.TAB_TAG_MYPAGE ) {
                        fragments@ for ((_, fragment) in App.myPageFragments) {
                            for ((_, item) in fragment.itemViews) {
                                if ( item is MyPageStreamingPanelView ) {
                                    item.otherStreamingPanelOrderLockStateRefresh()
                                    break@fragments
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * The Listener hears about the tap before the login and lock checks, so it is told even when
     * no order is sent.
     */
    override fun onTapSell(panel: StreamingPanel, rate: Double) {
        if (!isPanelEnabled) {
            return
        }

        if ( listener != null) { listener?.onTapSell(this, rate) }

        // Logged-out users get the login dialog, and a locked app asks to unlock instead of
        // ordering.
        if ( !App.isLogin() )
            App.showLoginDialog()
        else if (!App.isOrderLocked) {
            runASStreaming(BuySellCode.SELL, rate)
        }
        else {
            confirmOrderLock()
        }
    }

    override fun onTapBuy(panel: StreamingPanel, rate: Double) {
        if (!isPanelEnabled) {
            return
        }

        if ( listener != null) { listener?.onTapBuy(this, rate) }

        if ( !App.isLogin() )
            App.showLoginDialog()
        else if (!App.isOrderLocked) {
            runASStreaming(BuySellCode.BUY, rate)
        }
        else {
            confirmOrderLock()
        }
    }

    override fun onTapAllSettlement(panel: StreamingPanel) {
        if (!isPanelEnabled) {
            return
        }

        if ( listener != null) { listener?.onTapAllSettlement(this) }

        if ( !App.isLogin() )
            App.showLoginDialog()
        else if (!App.isOrderLocked) {
            // The confirm-screen analytics event depends on orientation, and nothing is tracked
            // when the orientation cannot be read.
            val orientation = context?.resources?.configuration?.orientation
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                SiteCatalyst.shared.track("order:as-chart:width:close:all:confirm", "order")
            }
            else if ( orientation != null )
            {
                SiteCatalyst.shared.track("order:as-chart:height:close:all:confirm", "order")
            }
            // runAllSettlement runs only when the confirmation dialog answers true.
            App.showConfirmAllSettlement(context, currencyPairCode) { doAllSettlement ->
                if ( doAllSettlement ) {
                    runAllSettlement()
                }
            }
        }
        else {
            confirmOrderLock()
        }
    }

    /**
     * Only toggled here and in the order-setting button handler. The Listener reads it in
     * onTapOrderParam to decide what to show.
     */
    var isOrderParamVisible : Boolean = false

    override fun onTapOrderSetting(panel: StreamingPanel) {
        if (!isPanelEnabled) {
            return
        }

        isOrderParamVisible = !isOrderParamVisible
        listener?.onTapOrderParam(this)
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Results for other calls, or results that arrive after the pending ID was cleared, are
        // ignored and leave the progress indicator as it is.
        if (api.invokeID != this.orderInvokeID)
            return
        App.dismissFullProgress()
        if ( api is APIASStreamingOrder ) {
            val currencyPair = currencyPairCode.toString()
            // The bbt request parameter goes to analytics, and an empty string is sent when it is
            // missing.
            val bbt = api.parameter["bbt"] as String? ?: ""
            val orientation = context?.resources?.configuration?.orientation
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                SiteCatalyst.shared.track("order:as-chart:width:complete", "order", mapOf("events" to "event8", "products" to "as-chart:height", "r4" to currencyPair, "r5" to bbt))
            }
            else if ( orientation != null )
            {
                SiteCatalyst.shared.track("order:as-chart:height:complete", "order", mapOf("events" to "event8", "products" to "as-chart:height", "r4" to currencyPair, "r5" to bbt))
            }

            val streamingOrderEntryResult = result.rows.firstOrNull() as? APIASStreamingOrder.Row
            val row = streamingOrderEntryResult
            // A response without an order row is shown as a system error, and the method returns
            // before the pending ID is cleared.
            if (row == null) {
                App.showSystemError(context)
                return
            }
            // OrderCompleteEvent is posted only when the result flag says the order was executed.
            // The order count and the server message are used for every result.
            if ( row.resultFlag == OrderResultFlagCode.EXECUTION )
                EventBus.getDefault().post(OrderCompleteEvent())
            App.countOrder()
            App.showMessage(context, "", row.message)
        }
        else if ( api is APIAllSettleOrder ) {
            val currencyPair = currencyPairCode.toString()
            val orientation = context?.resources?.configuration?.orientation
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                SiteCatalyst.shared.track("order:as-chart:width:close:all:complete", "order", mapOf("events" to "event8", "products" to "as-chart:height:close:all", "r4" to currencyPair))
            }
            else if ( orientation != null )
            {
                SiteCatalyst.shared.track("order:as-chart:height:close:all:complete", "order", mapOf("events" to "event8", "products" to "as-chart:height:close:all", "r4" to currencyPair))
            }
            App.countOrder()
            App.showMessage(context, "", getLocalized("MSG_1552"))
        }
        // Clearing the ID lets the next all-settlement request through.
        orderInvokeID = 0
    }


    override fun onError(api: API, error: String) {
    }

    /**
     * Removes the progress indicator, passes the error result to App.handleOrderFailed, clears the
     * pending ID and returns true.
     */
    override fun onError(api: API, errorResult: APIResult): Boolean {
        App.dismissFullProgress()
        App.handleOrderFailed(context, errorResult)
        orderInvokeID = 0
        return true
    }

    /**
     * Position info gets the rates currently shown on the sell and buy buttons, plus the
     * all-settlement dialog when one is set, so it can update that dialog too.
     */
    fun refreshData(streamingAPI: StreamingAPI) {
        positionInfoView?.refreshData(streamingAPI,
            streamingPanel?.sellButton?.rate,
            streamingPanel?.buyButton?.rate,
            streamingAllSettlementConfirmDialog)
        // Order power is shown with two decimal places, using the format extension's second
        // argument.
        orderPowerLabel?.text = streamingAPI.orderPower.format(2, true)
        if ( App.preferences.flashStreamingPanel ) {
            // With flashing turned on in preferences, a positive buy-side P/L flashes the sell
            // button and a positive sell-side P/L flashes the buy button.
            if ( 0.0 < streamingAPI.buyBookPL ) streamingPanel?.sellButton?.flash()
            if ( 0.0 < streamingAPI.sellBookPL ) streamingPanel?.buyButton?.flash()
        }
    }

    fun hideOrderParamButton() {
        orderSettingButton?.visibility = View.INVISIBLE
        orderLock?.visibility = View.INVISIBLE
    }

    /**
     * Applies a quantity from outside the panel. The input's listener is set to null during the
     * write and restored afterwards, so the setup callbacks are not attached while the value
     * changes, and this.quantity is set directly.
     */
    fun updateQuantity(quantity: Int, is1000: Boolean) {
        val saveListener = quantityInput?.listener
        quantityInput?.listener = null
        quantityInput?.setIs1000(is1000, true, false)
        quantityInput?.value = quantity.toDouble()
        this.quantity = quantity
        quantityInput?.listener = saveListener
    }

    /**
     * Does the same for slippage, with the slippage input's listener set aside during the write.
     */
    fun updateSlippage(slippage: Double) {
        val saveListener = slippageInput?.listener
        slippageInput?.listener = null
        slippageInput?.value = slippage
        this.slippage = slippage
        slippageInput?.listener = saveListener
    }

    /**
     * Rebuilds both input rules so that changed settings take effect.
     */
    fun reloadSetting() {
        quantityInput?.rule = NumericRule.quantityRule()
        slippageInput?.rule = NumericRule.slippageRule()
    }

    fun refreshPipCost() {
        if ( grp_pipcost?.visibility == View.VISIBLE ) {
            // The margin is the pair's margin times the quantity in whole thousands, using integer
            // division. For example 15500 / 1000 = 15, so it is the margin × 15, shown with the
            // preference's book type.
            val pipCost = BL.calcPipCost(currencyPairCode, quantity)
            val initMr = Symbols.getMargin(currencyPairCode) * (quantity / 1000)

            val pipcost = pipcost_text as? AppCompatTextView
            pipcost?.text = getComma(pipCost)

            val initmr = initmr_text as? AppCompatTextView
            initmr?.text = getComma(initMr) + " " + App.preferences.bookType
        }
    }

    /**
     * When the panel is disabled, both inputs are disabled, and every tap handler and order method
     * returns without doing anything.
     */
    var isPanelEnabled: Boolean = true
        set(value) {
            field = value
            slippageInput?.isEnabled = field
            quantityInput?.isEnabled = field
        }

    /**
     * A no-op Listener, so callers can override only the callbacks they need.
     */
    open class Adapter : Listener {
        override fun onChangeQuantity(panel: SpeedPanel) { }
        override fun onChangeSlippage(panel: SpeedPanel) {}
        override fun onTapSell(panel: SpeedPanel, rate: Double) { }
        override fun onTapBuy(panel: SpeedPanel, rate: Double) { }
        override fun onTapAllSettlement(panel: SpeedPanel) {}
        override fun onTapOrderParam(panel: SpeedPanel) {}
    }

    interface Listener {
        fun onChangeQuantity(panel: SpeedPanel)
        fun onChangeSlippage(panel: SpeedPanel)
        fun onTapSell(panel: SpeedPanel, rate: Double)
        fun onTapBuy(panel: SpeedPanel, rate: Double)
        fun onTapAllSettlement(panel: SpeedPanel)
        fun onTapOrderParam(panel: SpeedPanel)
    }
}
