/*
 * A two-sided quote panel. Every constructor runs setup, which inflates the layout, binds the
 * child views into nullable fields and wires the taps so the Listener hears sell, buy and
 * all-settlement requests. setRate puts incoming bid and ask prices, optionally shifted by band
 * spreads, into the sell and buy buttons and shows the spread to one decimal. Order-lock state
 * lives in App.isOrderLocked. The panel copies it into both buttons and the all-settlement colors,
 * and the lock icon toggles that shared value. Visibility flags and currencyPairCode are plain
 * properties whose setters push straight to the child views.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.format

open class StreamingPanel: LinearLayout {

    /**
     * Each callback receives the originating panel, so one listener can serve several panels.
     * Rates passed are the value on the tapped button at tap time. In this code only the landscape
     * subclass fires onTapOrderSetting.
     */
    interface Listener {
        fun onTapSell(panel: StreamingPanel, rate:Double)
        fun onTapBuy(panel: StreamingPanel, rate:Double)
        fun onTapAllSettlement(panel: StreamingPanel)
        fun onTapOrderSetting(panel: StreamingPanel)
    }

    /**
     * Each constructor calls setup, which subclasses override, so an override runs instead of this
     * class's version while the object is still being constructed.
     */
    constructor(context: Context): super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        setup()
    }


    /**
     * Bound in setup and left null if the layout lacks the id. Every use goes through ?. so a
     * missing view is skipped silently.
     */
    var sellButton: StreamingButton?  = null
    var buyButton : StreamingButton?  = null


    var quantityTitleLabel: TextView? = null
    var quantityLabel     : TextView? = null
    var slippageLabel     : TextView? = null

    var allSettlementButton: Button? = null

    var spread:TextView? = null
    var orderLockHK:ImageView? = null


    var listener: Listener? = null

    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setCurrencyPairCode method below.
     */
    @set:JvmName("setCurrencyPairCodeValue")
    var currencyPairCode:Int = 0
        set(value) {
            field = value
            // Both buttons get the new code. setRate also reads it to look up the symbol that
            // supplies the spread's decimal digits.
            sellButton?.currencyPairCode = value
            buyButton?.currencyPairCode = currencyPairCode
        }
    fun setCurrencyPairCode(code: Int) { currencyPairCode = code }


    open fun updateSkin() {
        quantityTitleLabel?.setTextColor(Skin.basic)
        quantityLabel?.setTextColor(Skin.basic)
        slippageLabel?.setTextColor(Skin.basic)
    }

    /**
     * Views must be bound before the click listeners and the isOrderLocked assignment, because
     * those act on the nullable fields and do nothing while they are null.
     */
    protected open fun setup() {
        View.inflate(context, R.layout.view_streaming_panel, this)

        sellButton         = findViewById(R.id.sell_button)
        buyButton          = findViewById(R.id.buy_button)
        quantityTitleLabel = findViewById(R.id.quantity_title)
        quantityLabel      = findViewById(R.id.quantity)
        // slippageLabel and spread are both bound to the spread id, so updateSkin's color and
        // setRate's text land on the same TextView.
        slippageLabel      = findViewById(R.id.spread)
        allSettlementButton= findViewById(R.id.all_settlement_button)
        spread             = findViewById(R.id.spread)
        orderLockHK        = findViewById(R.id.hk_streaming_order_lock_button)

        // Sets the initial lock icon from the app-wide flag.
        if (App.isOrderLocked) {
            orderLockHK?.setImageResource(R.drawable.order_lock_on)
        } else {
            orderLockHK?.setImageResource(R.drawable.order_lock_off)
        }


        sellButton?.apply {
            setOnClickListener {
                // Reads the field at tap time. A rate of zero or NaN counts as no quote, and the
                // tap is ignored.
                val sellButton = this@StreamingPanel.sellButton

                if (sellButton != null) {
                    if (sellButton.isEnabled && sellButton.rate != 0.0 && !sellButton.rate.isNaN()) {
                        listener?.onTapSell(this@StreamingPanel, sellButton.rate)
                    }
                }
            }
        }

        buyButton?.apply {
            setOnClickListener {
                val buyButton = this@StreamingPanel.buyButton
                if (buyButton != null) {
                    if (buyButton.isEnabled && buyButton.rate != 0.0 && !buyButton.rate.isNaN())
                        listener?.onTapBuy(this@StreamingPanel, buyButton.rate)
                }
            }
        }


        // The tap is dropped when the button is disabled or no listener is set.
        allSettlementButton?.setOnClickListener {
            val allSettlementButton = allSettlementButton
            if (allSettlementButton != null)
                if (allSettlementButton.isEnabled)
                    listener?.onTapAllSettlement(this@StreamingPanel)
        }

        // Flips the app-wide flag, then reapplies it to this panel's buttons, colors and icon
        // through the isOrderLocked setter.
        orderLockHK?.setOnClickListener {
            App.isOrderLocked = ! App.isOrderLocked
            isOrderLocked = App.isOrderLocked
        }

        // Assigning here runs the setter, so the buttons and colors match the global state from
        // the start.
        isOrderLocked = App.isOrderLocked
        updateSkin()
    }

    /**
     * When locked, the all-settlement button gets the disabled skin colors, but its isEnabled is
     * not changed, so its tap still reaches the listener.
     */
    var isOrderLocked:Boolean = true
        set(value) {
                field = value
                sellButton?.isOrderLocked = value
                buyButton?.isOrderLocked = value

                if (value) {
                    allSettlementButton?.setBackgroundColor(getSkinColor("StreamingAllSettlementButtonDisabledBackgroundColor"))
                    allSettlementButton?.setTextColor(getSkinColor("StreamingAllSettlementButtonDisabledForegroundColor"))
                    orderLockHK?.setImageResource(R.drawable.order_lock_on)
                } else {
                    allSettlementButton?.setBackgroundColor(getSkinColor("StreamingAllSettlementButtonBackgroundColor"))
                    allSettlementButton?.setTextColor(getSkinColor("StreamingAllSettlementButtonForegroundColor"))
                    orderLockHK?.setImageResource(R.drawable.order_lock_off)
                }
        }

    /**
     * Leaves isVisibleQuantity unchanged, so that flag can disagree with what is shown.
     */
    fun hideQuantity() {
        quantityLabel?.visibility= View.INVISIBLE
        quantityTitleLabel?.visibility = View.INVISIBLE
    }

    /**
     * Example: bid 110.123, ask 110.126 with spreads 0.001 and 0.002 put 110.124 on the sell
     * button and 110.128 on the buy button. If either spread is null, both prices stay raw. The
     * defaults of 0.0 mean no shift.
     */
    fun setRate(bid:Double, ask:Double, multiBandBidSpread:Double? = 0.0, multiBandAskSpread:Double? = 0.0) {
        App.logDebug("bid=$bid ask=$ask bidPlusSpread=$multiBandBidSpread askPlusSpread=$multiBandAskSpread")

        var buyRate  = bid
        var sellRate = ask

        @Suppress("NAME_SHADOWING")
        if (multiBandBidSpread != null && multiBandAskSpread != null) {
            buyRate  += multiBandBidSpread
            sellRate += multiBandAskSpread
        }

        // The sell button gets the bid side and the buy button the ask side, despite the local
        // names.
        sellButton?.let {
            it.rate = buyRate
        }

        buyButton?.let {
            it.rate = sellRate
        }

        // The spread text is left as it was when no symbol is found for the current code.
        symbol(currencyPairCode)?.apply {
            spread?.text = NGMath.calcSpread(decimalDigits, buyRate, sellRate).format(1)
        }
    }

    @JvmName("setListenerValue") fun setListener(listener: Listener?) { this.listener = listener }
    @JvmName("setVisibleAllSettlementValue") fun setVisibleAllSettlement(visible: Boolean) { isVisibleAllSettlement = visible }
    @JvmName("setVisibleQuantityValue") fun setVisibleQuantity(visible: Boolean) { isVisibleQuantity = visible }
    @JvmName("setVisibleOrderLockHKValue") fun setVisibleOrderLockHK(visible: Boolean) { isVisibleOrderLockHK = visible }

    /**
     * GONE removes the button from the layout, while the quantity views below use INVISIBLE and
     * keep their space.
     */
    var isVisibleAllSettlement = true
        set(value) {
            field = value
            allSettlementButton?.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isVisibleQuantity = true
        set(value) {
            field = value
            quantityTitleLabel?.visibility = if (value) View.VISIBLE else View.INVISIBLE
            quantityLabel?.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    /**
     * The initializer sets only the backing field. The view's visibility is untouched until the
     * setter is called.
     */
    var isVisibleOrderLockHK = false
        set(value) {
            field = value
            orderLockHK?.visibility = if (value) View.VISIBLE else View.GONE
        }
}
