/*
 * The landscape streaming panel, which replaces the base setup with its own layout that adds
 * order-power labels, an order-setting button and a position info view. Because the base
 * constructors call the overridden setup, this version runs instead of the base one. It binds the
 * views and wires the sell, buy, all-settlement and order-setting taps to the shared Listener. It
 * then applies the global lock and the skin. The lock icon and spread fields are not bound here,
 * so the setters and setRate leave them alone.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin

class StreamingPanelLandscape: StreamingPanel {

    /**
     * The bodies are empty because all the work happens in setup, called from the superclass
     * constructor.
     */
    constructor(context: Context): super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {

    }

    var orderPowerTitleLabel: TextView? = null
    var orderPowerLabel     : TextView? = null
    var orderSettingButton  : Button?   = null
    var positionInfoView    : PositionInfoView? = null


    /**
     * Adds the order-power label colors on top of the base quantity and slippage colors.
     */
    override fun updateSkin() {
        super.updateSkin()

        quantityTitleLabel?.setTextColor(Skin.basic)
        quantityLabel?.setTextColor(Skin.basic)
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerLabel?.setTextColor(Skin.basic)
    }

    /**
     * Does not call super.setup, so the portrait layout is never inflated into this view.
     */
    override fun setup() {
        View.inflate(context, R.layout.view_streaming_panel_landscape, this)

        this.sellButton          = findViewById(R.id.sell_button)
        this.buyButton           = findViewById(R.id.buy_button)
        // The quantity title uses a different id in this layout from the base one.
        this.quantityTitleLabel  = findViewById(R.id.quantity_title3)
        this.quantityLabel       = findViewById(R.id.quantity)
        this.slippageLabel       = findViewById(R.id.spread)
        this.allSettlementButton = findViewById(R.id.all_settlement_button)
        this.orderPowerTitleLabel= findViewById(R.id.order_power_title)
        this.orderPowerLabel     = findViewById(R.id.order_power)
        this.orderSettingButton  = findViewById(R.id.order_setting)
        this.positionInfoView    = findViewById(R.id.position_info)

        this.sellButton?.apply {
            setOnClickListener {
                val sellButton = this@StreamingPanelLandscape.sellButton

                if (sellButton != null) {
                    if (sellButton.isEnabled && sellButton.rate != 0.0 && !sellButton.rate.isNaN()) {
                        listener?.onTapSell(this@StreamingPanelLandscape, sellButton.rate)
                    }
                }
            }
        }

        this.buyButton?.apply {
            setOnClickListener {
                val buyButton = this@StreamingPanelLandscape.buyButton
                if (buyButton != null) {
                    if (buyButton.isEnabled && buyButton.rate != 0.0 && !buyButton.rate.isNaN())
                        listener?.onTapBuy(this@StreamingPanelLandscape, buyButton.rate)
                }
            }
        }


        this.allSettlementButton?.setOnClickListener {
            val allSettlementButton = this.allSettlementButton
            if (allSettlementButton != null)
                if (allSettlementButton.isEnabled)
                    listener?.onTapAllSettlement(this@StreamingPanelLandscape)
        }

        // Unlike sell and buy, this tap has no enabled or rate check and fires whenever a listener
        // is set.
        this.orderSettingButton?.setOnClickListener {
            listener?.onTapOrderSetting(this@StreamingPanelLandscape)
        }

        // Runs after binding so the lock state reaches this layout's buttons and all-settlement
        // colors.
        isOrderLocked = App.isOrderLocked
        updateSkin()
    }

}
