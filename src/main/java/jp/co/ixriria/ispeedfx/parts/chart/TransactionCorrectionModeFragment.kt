/*
 * Shows a back button and a correction button for a transaction-line correction mode and turns
 * their taps into TransactionModeEvent posts on the default EventBus. onViewCreated binds the
 * buttons through setView and then wires their listeners through setButton.
 * setCorrectionButtonText relabels the correction button to fit an order history row's pattern.
 * Before the view exists the buttons are null, and every use of them goes through safe calls, so
 * these calls do nothing at that point.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.dialogs.TransactionModeEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.symbol
import org.greenrobot.eventbus.EventBus

class TransactionCorrectionModeFragment : Fragment() {

    /**
     * Null until setView runs.
     */
    var correctionButton: Button? = null
    var backButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        App.isTracking { "onCreate ${savedInstanceState != null}" }
        // Passes null to the base class, so the saved state is not handed to it.
        super.onCreate(null)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        App.isTracking { "onCreateView ${savedInstanceState != null}" }

        return inflater.inflate(R.layout.fragment_transaction_correction_mode,
                                container,
                                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.isTracking { "onViewCreated ${savedInstanceState != null}" }

        super.onViewCreated(view, savedInstanceState)

        setView(view)
        setButton()
    }

    fun setView(view: View) {
        backButton = view.findViewById(R.id.backButton)
        correctionButton = view.findViewById(R.id.correctionButton)
    }

    fun setButton() {
        backButton?.text = "Back".getLocalized()
        backButton?.setOnClickListener {
            // The event string is the same as CANCEL_CORRECTION_TAG.
            val event = TransactionModeEvent("TransactionLine_CancelCorrection", null)
            EventBus.getDefault().post(event)
        }

        correctionButton?.setOnClickListener {
            // The event string is the same as EXECUTION_CORRECTION_TAG.
            val event = TransactionModeEvent("TransactionLine_ExecutionCorrection", null)
            EventBus.getDefault().post(event)
        }
    }

    /**
     * For a single order, the label is a localized format template filled with the order rate,
     * formatted by the currency pair's symbol. IFD, OCO and IFD-OCO parent and child patterns each
     * get fixed localized text. Any other pattern leaves the current label unchanged.
     */
    fun setCorrectionButtonText(row: APIGetOrderHistory.Row) {
        when (row.orderPattern) {

            OrderTypeCode.SINGLE         -> {
                // Throws if no symbol is found for the row's currency pair code.
                val symbol = symbol(row.currencyPairCode)!!
                val price = symbol.formatPrice(row.orderRate)
                val title = "TransactionLineCorrectionModeButtonLOText".getLocalizedF()
                correctionButton?.text = String.format(title, price)
            }

            OrderTypeCode.IFD_PARENT,
            OrderTypeCode.IFD_CHILD      -> {
                correctionButton?.text = "TransactionLineCorrectionModeButtonIFDText".getLocalized()
            }

            OrderTypeCode.OCO            -> {
                correctionButton?.text = "TransactionLineCorrectionModeButtonOCOText".getLocalized()
            }

            OrderTypeCode.IFD_OCO_PARENT,
            OrderTypeCode.IFD_OCO_CHILD  -> {
                correctionButton?.text = "TransactionLineCorrectionModeButtonIFOText".getLocalized()
            }

            else ->  ""
        }
    }

    /**
     * These constants hold the same strings the button listeners post, so receivers can match
     * events against them.
     */
    companion object {
        const val CANCEL_CORRECTION_TAG = "TransactionLine_CancelCorrection"
        const val EXECUTION_CORRECTION_TAG = "TransactionLine_ExecutionCorrection"
    }
}
