/*
 * A fragment for chart order-line mode with two buttons, Back and price set, whose clicks post a
 * ChartOrderModeEvent on the default EventBus. The event carries a cancel or execution tag, so
 * subscribers can tell which button was pressed. The owner must call setPriceSetButtonText after
 * the view exists. It sets the price set button's enabled state, label and text colour from the
 * order kind, the trailing conditions and which rates are filled in. Before onViewCreated both
 * button fields are null, and every use goes through a safe call, so earlier calls change nothing.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import org.greenrobot.eventbus.EventBus

/**
 * Log tag for the App.dLog calls in each lifecycle callback.
 */
private const val TAG: String = "TransactionCorrectionModeFragment"

class ChartOrderModeFragment : Fragment() {
    /**
     * Colour strings are parsed with Color.parseColor on every state change of the price set
     * button: the enabled colour goes with a clickable button and the disabled colour with the
     * not-moving label.
     */
    val ENABLE_TEXT_COLOR = "#FFFFFF"
    val DISABLE_TEXT_COLOR = "#8D8D8D"

    /**
     * Bound in setView from the inflated layout, and null until then.
     */
    var priceSetButton: Button? = null
    var backButton: Button? = null

    companion object {
        /**
         * Tags put into ChartOrderModeEvent: the price set button sends the execution tag and Back
         * sends the cancel tag.
         */
        const val EXECUTION_PRICE_SET_TAG = "ExecutionPriceSet"
        const val CANCEL_PRICE_SET_TAG = "CancelPriceSet"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        App.dLog(TAG, "onCreate ${savedInstanceState != null}")
        // Saved state is not handed on to the superclass.
        super.onCreate(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.dLog(TAG, "onCreateView ${savedInstanceState != null}")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would give the view two parents.
        return inflater.inflate(R.layout.fragment_chart_order_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.dLog(TAG, "onViewCreated ${savedInstanceState != null}")
        super.onViewCreated(view, savedInstanceState)
        // setView must run before setButton, because setButton reads the button fields that
        // setView assigns.
        setView(view)
        setButton()
    }

    fun setView(view: View) {
        backButton = view.findViewById(R.id.backButton)
        priceSetButton = view.findViewById(R.id.priceSetButton)
    }

    fun setButton() {
        // Only Back gets its label here; the price set button's label comes from
        // setPriceSetButtonText.
        backButton?.text = "Back".getLocalized()

        backButton?.setOnClickListener {
            // The second argument is null because neither click needs a payload.
            EventBus.getDefault().post(ChartOrderModeEvent(CANCEL_PRICE_SET_TAG, null))
        }

        priceSetButton?.setOnClickListener {
            EventBus.getDefault().post(ChartOrderModeEvent(EXECUTION_PRICE_SET_TAG, null))
        }
    }

    /**
     * A null rate becomes NaN, so one isNaN test covers a missing value. The button is enabled
     * only when every rate that the order kind and its trailing legs need is present. For example,
     * NEW_OCO with rate1 110.5 and rate2 null gives rate2 NaN, so the button is disabled, greyed
     * and shows the not-moving text.
     */
    fun setPriceSetButtonText(orderData: Order) {
        val newOrderRate1Value: Double = orderData.rate1Value ?: Double.NaN
        val newOrderRate2Value: Double = orderData.rate2Value ?: Double.NaN
        val newOrderRate3Value: Double = orderData.rate3Value ?: Double.NaN

        when (orderData.orderKind) {
            OrderKind.NEW_LEAVE_ORDER -> {
                if (newOrderRate1Value.isNaN()) {
                    priceSetButton?.isEnabled = false
                    priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                    priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                } else {
                    priceSetButton?.isEnabled = true
                    // Each !! throws NullPointerException if the order has no currency pair code
                    // or symbol() returns nothing for it. rate1Value is already known to be set in
                    // this branch, and its formatted price fills the localized format string.
                    val symbol: Symbol = symbol(orderData.currencyPairCode!!.toInt())!!
                    val formattedTriggerPrice = symbol.formatPrice(orderData.rate1Value)
                    priceSetButton?.text =
                            String.format("OrderLineModeButtonLOText".getLocalizedF(), formattedTriggerPrice)
                    priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                }
            }
            OrderKind.NEW_OCO -> {
                if (newOrderRate1Value.isNaN() || newOrderRate2Value.isNaN()) {
                    priceSetButton?.isEnabled = false
                    priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                    priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                } else {
                    priceSetButton?.isEnabled = true
                    priceSetButton?.text = "OrderLineModeButtonOCOText".getLocalized()
                    priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                }
            }

            OrderKind.NEW_IFO -> {
                // If the third leg trails, only rate1 and rate2 are needed. Otherwise all three
                // must be set; for example, rate3 null gives NaN and disables the button.
                if (orderData.executionCondition3Value == ExecutionConditionCode.TRAIL) {
                    if (newOrderRate1Value.isNaN() || newOrderRate2Value.isNaN()) {
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonIFOText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                } else {
                    if (newOrderRate1Value.isNaN() || newOrderRate2Value.isNaN() || newOrderRate3Value.isNaN()){
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonIFOText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }


                }
            }

            OrderKind.NEW_IFD -> {
                // If the second leg trails, rate1 alone enables the button; otherwise rate1 and
                // rate2 are both needed.
                if (orderData.executionCondition2Value == ExecutionConditionCode.TRAIL) {
                    if (newOrderRate1Value.isNaN()) {
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonIFDText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                } else {
                    if (newOrderRate1Value.isNaN() || newOrderRate2Value.isNaN()) {
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonIFDText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                }
            }
            OrderKind.SETTLEMENT_LEAVE_ORDER,
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER ->  {
                // A trailing settlement order skips the rate check, so the button is enabled
                // whatever rate1Value holds. Its label still shows the price that formatPrice
                // gives for rate1Value.
                if (orderData.executionCondition1Value == ExecutionConditionCode.TRAIL) {
                    priceSetButton?.isEnabled = true
                    val symbol: Symbol = symbol(orderData.currencyPairCode!!.toInt())!!
                    val formattedTriggerPrice = symbol.formatPrice(orderData.rate1Value)
                    priceSetButton?.text = String.format("OrderLineModeButtonLOText".getLocalizedF(), formattedTriggerPrice)
                    priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                } else {
                    if (newOrderRate1Value.isNaN()) {
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        val symbol: Symbol = symbol(orderData.currencyPairCode!!.toInt())!!
                        val formattedTriggerPrice = symbol.formatPrice(orderData.rate1Value)
                        priceSetButton?.text =
                                String.format("OrderLineModeButtonLOText".getLocalizedF(), formattedTriggerPrice)
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                }
            }

            OrderKind.SETTLEMENT_OCO,
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                // As with IFD, a trailing second leg needs only rate1, while a non-trailing one
                // needs rate1 and rate2.
                if(orderData.executionCondition2Value == ExecutionConditionCode.TRAIL){
                    if(newOrderRate1Value.isNaN()){
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonOCOText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                } else {
                    if (newOrderRate1Value.isNaN() || newOrderRate2Value.isNaN()) {
                        priceSetButton?.isEnabled = false
                        priceSetButton?.text = "OrderLineModeButtonNotMovingText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR))
                    } else {
                        priceSetButton?.isEnabled = true
                        priceSetButton?.text = "OrderLineModeButtonOCOText".getLocalized()
                        priceSetButton?.setTextColor(Color.parseColor(ENABLE_TEXT_COLOR))
                    }
                }
            }
            else -> {}
        }
    }
}
