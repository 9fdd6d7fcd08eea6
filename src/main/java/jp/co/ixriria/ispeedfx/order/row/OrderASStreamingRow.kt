/*
 * Displays one currency pair's open, high, low and change figures beside a streaming sell/buy
 * panel, and turns panel taps into order callbacks on orderRowListener. Prices come in through
 * priceRow, currencyPairCode or setPriceRow. Each formats values with the pair's symbol and pushes
 * bid/ask into the panel, and does nothing to the views when the code has no symbol. While
 * attached, the row listens on the default EventBus and copies order lock/unlock events into
 * App.isOrderLocked, the panel and orderLockRow. onInitRow must bind the views first, because
 * every update goes through nullable references and is silently skipped until then.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.OrderLockEvent
import jp.co.ixriria.ispeedfx.OrderUnlockEvent
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.StreamingPanel
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("UNUSED_PARAMETER")
class OrderASStreamingRow : OrderRow, StreamingPanel.Listener {

    var positionInfo: PositionInfoView? = null
    var streamingPanel: StreamingPanel? = null

    var openTitleLabel: TextView? = null
    var highTitlelabel: TextView? = null
    var lowTitleLabel: TextView? = null
    var diffTitleLabel: TextView? = null

    var openLabel: TextView? = null
    var highlabel: TextView? = null
    var lowLabel: TextView? = null
    var diffLabel: TextView? = null

    var streamingAllSettlementConfirmDialog: StreamingAllSettlementConfirmDialog? = null

    var quantity: Int = 0
    var orderLockRow: OrderStreamingOrderLockRow? = null
    /**
     * The row is stored before any check. A row whose code has no symbol is kept, but the early
     * return leaves the previous label text and rates on screen. Null clears all four labels and
     * the panel instead.
     */
    var priceRow: NGAPIGetPrice.Row? = null
        set(value) {
            field = value
            if (value != null) {
                val symbol = symbol(value.currencyPairCode) ?: return

                this.openLabel?.text = symbol.formatPrice(value.bidOpen)
                this.highlabel?.text = symbol.formatPrice(value.bidHigh)
                this.lowLabel?.text = symbol.formatPrice(value.askLow)
                this.diffLabel?.text = symbol.formatPrice(value.bidCloseChange)

                this.streamingPanel?.currencyPairCode = symbol.currencyPairCode

                streamingPanel?.setRate(value.bidClose, value.askClose)
            } else {
                this.openLabel?.text = illegalValueString
                this.highlabel?.text = illegalValueString
                this.lowLabel?.text = illegalValueString
                this.diffLabel?.text = illegalValueString

                // NaN is passed for both rates when there is no row to show.
                streamingPanel?.setRate(Double.NaN, Double.NaN)
            }
        }

    /**
     * Codes with no symbol are ignored. Otherwise the panel and position view are retargeted. If
     * APIInvoker returns a price row for the code, that row is applied with the current quantity
     * and no multiband list, so no spread is found from an empty list.
     */
    var currencyPairCode: Int = 0
        set(value) {
            if (symbol(value) == null) return
            streamingPanel?.currencyPairCode = value
            positionInfo?.currencyPairCode = value
            APIInvoker.shared.currentPriceRow(value)?.let {
                this.setPriceRow(it, quantity)
            }
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The spread comes from MultiBand for the given pair and quantity. A null spread passes null
     * bid/ask spreads on to the panel. The defaults (code 0, quantity 0, empty list) give no
     * pair-specific lookup.
     */
    fun setPanelRate(bid: Double, ask: Double, currencyPairCode: Int = 0, quantity: Int = 0, multiBandInfo: List<BaseRow> = listOf()) {
        val spread = MultiBand.getSpread(multiBandInfo, currencyPairCode, quantity)
        streamingPanel?.setRate(bid, ask, spread?.bidSpread, spread?.askSpread)
    }
    /**
     * Takes Any and returns at once for anything that is not an NGAPIGetPrice.Row. Unlike the
     * priceRow setter, it does not store the row, and it adds the multiband spread to the panel
     * rate.
     */
    fun setPriceRow(row: Any, quantity: Int = 0, multiBandInfo: List<BaseRow> = listOf()) {
        if (row !is NGAPIGetPrice.Row) return

        val symbol = symbol(row.currencyPairCode) ?: return
        this.openLabel?.text = symbol.formatPrice(row.bidOpen)
        this.highlabel?.text = symbol.formatPrice(row.bidHigh)
        this.lowLabel?.text = symbol.formatPrice(row.askLow)
        this.diffLabel?.text = symbol.formatPrice(row.bidCloseChange)

        this.streamingPanel?.currencyPairCode = symbol.currencyPairCode

        val spread : APIGetMultibandSetting.Row?  = MultiBand.getSpread(multiBandInfo, symbol.currencyPairCode, quantity)
        streamingPanel?.setRate(row.bidClose, row.askClose, spread?.bidSpread, spread?.askSpread)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribing only while attached, paired with unregister on detach, keeps a detached row
        // from receiving lock events.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    override fun onInitRow() {
        super.onInitRow()
        this.streamingPanel = findViewById<StreamingPanel>(R.id.streaming_panel)

        this.openTitleLabel = findViewById<TextView>(R.id.open_title)
        this.highTitlelabel = findViewById<TextView>(R.id.high_title)
        this.lowTitleLabel = findViewById<TextView>(R.id.low_title)
        this.diffTitleLabel = findViewById<TextView>(R.id.diff_title)

        this.openLabel = findViewById<TextView>(R.id.open)
        this.highlabel = findViewById<TextView>(R.id.high)
        this.lowLabel = findViewById<TextView>(R.id.low)
        this.diffLabel = findViewById<TextView>(R.id.diff)

        this.positionInfo = findViewById<PositionInfoView>(R.id.position_info)

        // Setting the listener routes the panel's taps back to the onTap overrides below.
        this.streamingPanel?.hideQuantity()
        this.streamingPanel?.listener = this

    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        this.openLabel?.setTextColor(Skin.basic)
        this.highlabel?.setTextColor(Skin.basic)
        this.lowLabel?.setTextColor(Skin.basic)
        this.diffLabel?.setTextColor(Skin.basic)
    }
    override fun onTapOrderSetting(panel: StreamingPanel) {}

    /**
     * The current sell and buy button rates and the settlement dialog are handed to the position
     * view. With flashing enabled, a positive buyBookPL flashes the sell button and a positive
     * sellBookPL flashes the buy button. For example, buyBookPL 120.0 and sellBookPL -5.0 flash
     * only sellButton.
     */
    fun setPositionInfo(streamingAPI: StreamingAPI) {
        positionInfo?.let {
            it.refreshData(streamingAPI, streamingPanel?.sellButton?.rate, streamingPanel?.buyButton?.rate, streamingAllSettlementConfirmDialog)
        }
        if (App.preferences.flashStreamingPanel) {
            if (0.0 < streamingAPI.buyBookPL) {
                streamingPanel?.sellButton?.flash()
            }
            if (0.0 < streamingAPI.sellBookPL) {
                streamingPanel?.buyButton?.flash()
            }
        }
    }

    /**
     * Checks run in a fixed order: login first, then the lock, then the order callback. A
     * logged-out user sees only the login dialog, even while orders are locked.
     */
    override fun onTapSell(panel: StreamingPanel, rate: Double) {
        if (!App.isLogin()) {
            App.showLoginDialog()
        } else if (App.isOrderLocked) {
            confirmOrderLock()
        } else {
            orderRowListener?.onTapStreamingOrder(this, BuySellCode.SELL, rate)
        }
    }

    override fun onTapBuy(panel: StreamingPanel, rate: Double) {
        if (!App.isLogin()) {
            App.showLoginDialog()
        } else if (App.isOrderLocked) {
            confirmOrderLock()
        } else {
            orderRowListener?.onTapStreamingOrder(this, BuySellCode.BUY, rate)
        }
    }

    /**
     * The dialog has an empty title. Confirming posts OrderUnlockEvent, which clears the lock in
     * every registered subscriber, this row included. Cancelling leaves the lock in place.
     */
    private fun confirmOrderLock() {
        val message = resources.getString(R.string.msg_order_lock)
        App.showOkCancelMessage(context, "", message) { success ->
            if (success) {
                EventBus.getDefault().post(OrderUnlockEvent())
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderLockEvent) {
        // The global flag is set inside the handler, so every attached row that receives the event
        // writes the same value.
        App.isOrderLocked = true
        this.streamingPanel?.isOrderLocked = true
        this.orderLockRow?.isOrderLockImage = true
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderUnlockEvent) {
        App.isOrderLocked = false
        this.streamingPanel?.isOrderLocked = false
        this.orderLockRow?.isOrderLockImage = false
    }

    override fun onTapAllSettlement(panel: StreamingPanel) {
        if (!App.isLogin()) {
            App.showLoginDialog()
            return
        } else if (App.isOrderLocked) {
            confirmOrderLock()
            return
        }
        // Tracking fires only after the login and lock gates have passed, just before the
        // confirmation dialog opens.
        SiteCatalyst.shared.track("order:open:as-streaming:close:all:confirm", "order")
        App.showConfirmAllSettlement(
            context,
            panel.currencyPairCode
        ) { success: Boolean ->
            if (success) {
                // When App.isVillage is true, a confirmed settlement shows the MSG_2100 error and
                // the listener is never called.
                if (App.isVillage) {
                    App.showErrorMessage(context, getLocalized("MSG_2100"))
                    return@showConfirmAllSettlement
                }
                orderRowListener?.onTapAllSettlementOrder(this)
            }
        }
    }
}
