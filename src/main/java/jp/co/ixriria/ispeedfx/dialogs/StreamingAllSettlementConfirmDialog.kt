/*
 * Shows a full-screen, non-cancelable confirmation with a message, a total profit or loss, and
 * Cancel and ExecuteOrder buttons that pass false or true to a caller-set handler and then
 * dismiss. Callers store the message, the total and the handler through the setters before the
 * dialog starts. onStart then binds the views, fills in the text and buttons, colours the total
 * and sizes the panel.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.Device

class StreamingAllSettlementConfirmDialog : DialogFragment() {
    var dialogLayout: LinearLayout? = null
    var message: TextView? = null
    var totalPLTitle: TextView? = null
    var totalPLValue: TextView? = null
    var cancelButton: TextView? = null
    var okButton: TextView? = null

    var currencyPairCode: Int? = null
    var messageStr: String = ""
    /**
     * NaN until a total is given, and setTotalPLValue shows NaN as a black dash.
     */
    var totalPL: Double = Double.NaN

    /**
     * Gets true from the OK button and false from Cancel; when it is null, a click only dismisses.
     */
    private var handler: ((Boolean) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())

        val window = dialog.window
        if (window != null) {
            // requestFeature has to run before setContentView below, or Android throws.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.setDimAmount(0f) // 背景の暗幕を消す
        }

        dialog.setContentView(R.layout.dialog_streaming_all_settlement_confirm)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let {
            it.attributes?.let {
                it.gravity = Gravity.CENTER
                if (Device.isPortrait(context)) {
                    it.verticalMargin = 0f
                } else {
                    it.verticalMargin = 0f
                }
                it.horizontalMargin = 0f

                it.width = WindowManager.LayoutParams.MATCH_PARENT
                it.height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }

        dialog!!.window!!.setBackgroundDrawableResource(R.color.DialogBackGroundTransparentColor)

        // Views are looked up only here, so setters called earlier just store values. The steps
        // after this one depend on the fields that setView assigns.
        setView(dialog!!)

        setText()
        setButton()

        setTotalPLValue(totalPL)
        setDialogHeight()
    }

    override fun onPause() {
        super.onPause()
        // Going to the background or through a configuration change closes the dialog without
        // calling the handler.
        dismiss()
    }

    fun setView(view: Dialog) {
        dialogLayout = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_top)
        message = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_message)
        totalPLTitle = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_total_pl_title)
        totalPLValue = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_total_pl_value)
        cancelButton = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_cancel_button)
        okButton = view.findViewById(R.id.streaming_all_settlement_confirm_dialog_ok_button)
    }

    fun setText() {
        message?.text = messageStr
    }

    fun setButton() {
        cancelButton?.setText(getLocalized("Cancel"))
        cancelButton?.setOnClickListener {
            handler?.invoke(false)
            dismiss()
        }
        okButton?.setText(getLocalized("ExecuteOrder"))
        okButton?.setOnClickListener {
            handler?.invoke(true)
            dismiss()
        }
    }

    fun setMessage(message: String) {
        messageStr = message
    }

    fun setCurrencyPairCode(currencyPairCode: Int) {
        this.currencyPairCode = currencyPairCode
    }

    /**
     * With NaN the text is a black "-", and 0.0 gives a black "0". With 1234.5 the text comes from
     * getComma in the preferences' positive colour, and -10.0 uses the negative colour. Before
     * setView has run, the view is null and nothing is drawn.
     */
    fun setTotalPLValue(value: Double) {
        val valueStr = when {
            value.isNaN() -> {
                totalPLValue?.setTextColor(Color.BLACK)
                "-"
            }
            value == 0.0 -> {
                totalPLValue?.setTextColor(Color.BLACK)
                "0"
            }
            else -> {
                val str = getComma(value)
                if (0 < value) {
                    totalPLValue?.setTextColor(App.preferences.positiveColor)
                } else {
                    totalPLValue?.setTextColor(App.preferences.negativeColor)
                }
                str
            }
        }

        totalPLValue?.text = valueStr
    }

    /**
     * Stores the total as well, so the next onStart draws the same value again.
     */
    fun setTotalPLValueRapper(value: Double) {
        totalPL = value
        setTotalPLValue(value)
    }


    fun setHandler(handler: ((Boolean) -> Unit)?) {
        this.handler = handler
    }

    /**
     * In portrait the panel fills the width; in landscape it is 350 dp converted to pixels. The
     * height wraps its content in both cases.
     */
    fun setDialogHeight() {
        val layoutParams = dialogLayout?.layoutParams

        if (Device.isPortrait(context)) {
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            layoutParams?.width = 350.dpToPx()
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
