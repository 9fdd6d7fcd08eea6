/*
 * A list row that shows the live bid and ask rates of one currency pair in a StreamingPanel and
 * turns taps on its sell or buy side into streaming orders. A tap goes to a login prompt if the
 * user is logged out, to an unlock confirmation if ordering is locked, and otherwise to
 * orderRowListener with the side and tapped rate. While attached to a window the row listens on
 * the default EventBus for lock and unlock events. These events set the shared App.isOrderLocked
 * flag, refresh which buttons are locked, and swap the lock images. The panel exists only after
 * onInitRow, so button updates made before then do nothing.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.OrderLockEvent
import jp.co.ixriria.ispeedfx.OrderUnlockEvent
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.StreamingPanel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderStreamingRow : OrderRow {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var streamingPanel: StreamingPanel? = null

    var currencyPairCode: Int? = null
    /**
     * Each assignment re-runs updateButtonState, so the button for the other side is locked as
     * soon as a side is fixed.
     */
    var buySell: BuySellCode? = null
        set(value) {
            field = value
            updateButtonState()
        }

    /**
     * Its lock image is kept in step with every lock or unlock event; it may stay null.
     */
    var orderLockRow: OrderStreamingOrderLockRow? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while attached and is undone in onDetachedFromWindow, so
        // detached rows get no lock events.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    override fun onInitRow() {
        super.onInitRow()

        streamingPanel = findViewById(R.id.streaming_panel)
        streamingPanel?.let {
            // 全通貨注文系のボタンを非表示対応
            it.isVisibleAllSettlement = false
            it.isVisibleQuantity = false
        }
        streamingPanel?.listener = (object : StreamingPanel.Listener {

            override fun onTapSell(panel: StreamingPanel, rate: Double) {
                // Checks run in order: logged out shows login, then locked asks to unlock, and
                // only then is SELL sent; if no listener is set the tap is dropped.
                if (App.isLogin().not()) {
                    App.showLoginDialog()
                } else if (App.isOrderLocked) {
                    confirmOrderLock()
                } else {
                    orderRowListener?.onTapStreamingOrder(this@OrderStreamingRow, BuySellCode.SELL, rate)
                }
            }

            override fun onTapBuy(panel: StreamingPanel, rate: Double) {
                if (App.isLogin().not()) {
                    App.showLoginDialog()
                } else if (App.isOrderLocked) {
                    confirmOrderLock()
                } else {
                    orderRowListener?.onTapStreamingOrder(this@OrderStreamingRow, BuySellCode.BUY, rate)
                }
            }

            // These taps do nothing here; the all-settlement button is hidden above.
            override fun onTapAllSettlement(panel: StreamingPanel) {
            }

            override fun onTapOrderSetting(panel: StreamingPanel) {
            }
        })
        // Copies the lock state once at init; later changes come through the event handlers.
        streamingPanel?.isOrderLocked = App.isOrderLocked

        updateButtonState()
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        streamingPanel?.updateSkin()
    }

    fun setCurrentRate(bid: Double, ask: Double, quantity: Int = 0, multiBandInfo: List<BaseRow> = ArrayList()) {
        // Rates are ignored until currencyPairCode is set; with the default empty band list and
        // quantity 0, a null spread result passes null spreads to setRate.
        currencyPairCode?.let { code ->
            val spreadData = MultiBand.getSpread(multiBandInfo, code, quantity)
            streamingPanel?.currencyPairCode = code
            streamingPanel?.setRate(bid, ask, spreadData?.bidSpread, spreadData?.askSpread)
        }
    }

    fun updateButtonState() {
        if (streamingPanel == null) {
            return
        }
        // Resulting locks: when the global lock is on, both buttons are locked; BUY locks only
        // sell; SELL locks only buy; null leaves both open.
        if (App.isOrderLocked) {
            // LockはBUY SELLとも無効
            streamingPanel!!.buyButton?.isOrderLocked = true
            streamingPanel!!.sellButton?.isOrderLocked = true
        } else {
            when (this.buySell) {
                BuySellCode.BUY -> {
                    streamingPanel!!.buyButton?.isOrderLocked = false
                    streamingPanel!!.sellButton?.isOrderLocked = true
                }
                BuySellCode.SELL -> {
                    streamingPanel!!.buyButton?.isOrderLocked = true
                    streamingPanel!!.sellButton?.isOrderLocked = false
                }
                else -> {
                    streamingPanel!!.buyButton?.isOrderLocked = false
                    streamingPanel!!.sellButton?.isOrderLocked = false
                }
            }
        }
    }

    private fun confirmOrderLock() {
        val body = resources.getString(R.string.msg_order_lock)
        // The dialog has an empty title; OK posts OrderUnlockEvent, which reaches this row and
        // every other registered row, while cancel keeps the lock.
        App.showOkCancelMessage(context, "", body) { ok ->
            if (ok) {
                val event = OrderUnlockEvent()
                EventBus.getDefault().post(event)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(ev: OrderLockEvent) {
        // The flag is global, so every attached row sets it again; each handler then refreshes
        // only its own row's views.
        App.isOrderLocked = true
        updateButtonState()
        orderLockRow?.isOrderLockImage = true
        streamingPanel?.orderLockHK?.setImageResource(R.drawable.order_lock_on)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(ev: OrderUnlockEvent) {
        App.isOrderLocked = false
        updateButtonState()
        orderLockRow?.isOrderLockImage = false
        streamingPanel?.orderLockHK?.setImageResource(R.drawable.order_lock_off)
    }
}
