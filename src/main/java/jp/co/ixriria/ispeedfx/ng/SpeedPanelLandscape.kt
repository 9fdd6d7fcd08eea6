/*
 * Landscape form of SpeedPanel that inflates its own layout, binds the inherited view fields to it
 * and wires the quantity and slippage numeric inputs. Each constructor runs setup after the
 * superclass constructor. A value change from either input updates the panel's quantity or
 * slippage field and then notifies the panel listener. A user edit also writes into the shared
 * App.orderParams map under orderParamKey, either updating the existing entry or creating one from
 * the other input's current value. updateSkin then recolors the labels with Skin.basic.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.view.View
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

class SpeedPanelLandscape : SpeedPanel {

    /**
     * Every constructor calls setup, so the views are inflated and bound however the panel is
     * created.
     */
    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    override fun setup() {
        // Inflation has to come before the findViewById calls below. Without it every lookup
        // returns null, and the later ?. calls would silently do nothing.
        View.inflate(context, R.layout.view_speed_panel_landscape, this)
        orderPowerLabel = findViewById(R.id.order_power)
        orderPowerTitleLabel = findViewById(R.id.order_power_title)
        orderPowerUnitLabel = findViewById(R.id.order_power_unit)
        streamingPanel = findViewById(R.id.streaming_panel)
        streamingPanel?.listener = this
        // This is set only when the streaming panel is a StreamingPanelLandscape; otherwise
        // positionInfoView stays null and is skipped in updateSkin.
        positionInfoView = (streamingPanel as? StreamingPanelLandscape)?.positionInfoView
        orderSettingButton = findViewById(R.id.order_setting)
        orderSettingButton?.setOnClickListener {
            // The flag is flipped before the listener runs, so onTapOrderParam sees the new
            // visibility.
            isOrderParamVisible = !isOrderParamVisible
            listener?.onTapOrderParam(this)
        }
        quantityTitleLabel = findViewById(R.id.quantity_title2)
        quantityInput = findViewById(R.id.quantity_input)
        slippageTitleLabel = findViewById(R.id.slippage_title2)
        slippageInput = findViewById(R.id.slippage_input)
        quantityInput?.let {
            it.rule = NumericRule.quantityRule()
            it.listener = object : NumericInput.Listener {
                override fun onChangeValueInNumericInputView(sender: NumericInput) {
                    // The input's Double value is truncated toward zero, so 1500.9 becomes 1500.
                    quantity = sender.value.toInt()
                    listener?.onChangeQuantity(this@SpeedPanelLandscape)
                }

                override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {

                }

                override fun onChangeValueByUserInput(sender: NumericInput) {
                    // An existing entry is changed in place and keeps its slippage. For a new key,
                    // slippage comes from slippageInput, or 0.0 if that view is absent, giving for
                    // example OrderParam(1000, true, 0.0).
                    if (App.orderParams.containsKey(orderParamKey)) {
                        App.orderParams[orderParamKey]?.quantity = sender.value.toInt()
                        App.orderParams[orderParamKey]?.is1000 = sender.is1000
                    } else {
                        App.orderParams[orderParamKey] = App.Companion.OrderParam(sender.value.toInt(), sender.is1000, slippageInput?.value ?: 0.0)
                    }
                }

                // The quantity rule gets no live rate from this panel; it always receives 0.0.
                override fun onRequestCurrentRate(sender: NumericInput): Double {
                    return 0.0
                }
            }
        }
        slippageInput?.let {
            it.rule = NumericRule.slippageRule()
            it.listener = object : NumericInput.Listener {
                override fun onChangeValueInNumericInputView(sender: NumericInput) {
                    slippage = sender.value
                    listener?.onChangeSlippage(this@SpeedPanelLandscape)
                }

                override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {
                }

                override fun onChangeValueByUserInput(sender: NumericInput) {
                    // This mirrors the quantity handler. Only slippage is changed on an existing
                    // entry, and a new entry takes its quantity and is1000 from quantityInput, or
                    // 0 and false if that view is missing.
                    if (App.orderParams.containsKey(orderParamKey)) {
                        App.orderParams[orderParamKey]?.slippage = sender.value
                    } else {
                        App.orderParams[orderParamKey] = App.Companion.OrderParam(quantityInput?.value?.toInt() ?: 0, quantityInput?.is1000 == true, sender.value)
                    }
                }

                override fun onRequestCurrentRate(sender: NumericInput): Double {
                    return 0.0
                }

            }
        }
        // This runs last, so the colors are applied to views that are already bound.
        updateSkin()
    }

    /**
     * Only the position info view, the streaming panel and the five text labels are recolored
     * here; the inputs and the order setting button are left unchanged.
     */
    override fun updateSkin() {
        this.positionInfoView?.let {
            it.updateSkin()
        }
        streamingPanel?.updateSkin()

        quantityTitleLabel?.setTextColor(Skin.basic)
        slippageTitleLabel?.setTextColor(Skin.basic)

        orderPowerLabel?.setTextColor(Skin.basic)
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerUnitLabel?.setTextColor(Skin.basic)
    }
}
