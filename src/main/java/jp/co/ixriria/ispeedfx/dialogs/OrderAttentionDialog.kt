/*
 * Shows a full-screen warning before an order is placed, with a message and a "don't show again"
 * checkbox that both depend on the dialog's type. The caller picks the type with setType before
 * the dialog starts. onStart then binds the layout's views, fills in the localized texts and sizes
 * the panel, in that order. Tapping OK writes the inverse of the checkbox into the preference for
 * that type, saves the preferences and closes the dialog. The dialog also closes itself whenever
 * it is paused.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.Device

class OrderAttentionDialog : DialogFragment() {

    /**
     * These view references are filled by setView during onStart. Each setter below reaches them
     * through ?., so a view missing from the layout is skipped rather than failing.
     */
    var dialogLayout: LinearLayout? = null
    var title: TextView? = null
    var text: TextView? = null
    var checkBox: CheckBox? = null
    var okButton: TextView? = null

    /**
     * Chooses both the message and the preference the OK button writes. It defaults to AS_SPEED
     * and is read in onStart, so setType has to be called before the dialog is shown.
     */
    var asOrderAttentionDialogType: OrderAttentionDialogType = OrderAttentionDialogType.AS_SPEED

    /**
     * The window feature is requested before setContentView, as Android requires window features
     * to be set before content is added.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())

        val window = dialog.window
        window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

            // Turns off the window's dimming of what lies behind the dialog; the dark backdrop
            // comes from the background colour set in onStart instead.
            setDimAmount(0f)
        }

        dialog.setContentView(R.layout.dialog_order_attention)

        dialog.setCancelable(true)
        return dialog
    }

    /**
     * The views are bound and filled here, after the content view exists, and not in
     * onCreateDialog. setView must run before the setters because they read the fields it assigns.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            attributes?.apply {
                gravity = Gravity.CENTER
                if (Device.isPortrait(this@OrderAttentionDialog.context)) {
                    verticalMargin = 0f
                } else {
                    verticalMargin = 0f
                }
                horizontalMargin = 0f
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
        dialog!!.window!!.setBackgroundDrawableResource(R.color.DialogBackGroundDarkColor)

        setView(dialog!!)

        setTitle()
        setText()
        setCheckBox()
        setButton()

        setDialogHeight()
    }

    // The dialog is not kept across a pause.
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    fun setView(view: Dialog) {
        dialogLayout = view.findViewById<LinearLayout>(R.id.order_attenton_dialog_top)
        title = view.findViewById<TextView>(R.id.order_attenton_dialog_title)
        text = view.findViewById<TextView>(R.id.order_attenton_dialog_text)
        checkBox = view.findViewById<CheckBox>(R.id.order_attenton_dialog_checkbox)
        okButton = view.findViewById<TextView>(R.id.order_attenton_dialog_okbutton)
    }

    fun setTitle() {
        title?.apply {
            text = "WarningTitle".getLocalized()
        }
    }

    fun setText() {

        // This when is used as a value, so it must cover every enum constant; a new type will not
        // compile until it gets a message key here.
        val htmlText = when (asOrderAttentionDialogType) {
            OrderAttentionDialogType.AS_SPEED -> Html.fromHtml("HTML_MSG_0001".getLocalized())
            OrderAttentionDialogType.AS_STREAMING -> Html.fromHtml("HTML_MSG_0002".getLocalized())
            OrderAttentionDialogType.SETTLEMENT_STREAMING -> Html.fromHtml("HTML_MSG_0003".getLocalized())
        }
        text?.apply {
            text = htmlText
        }
    }

    fun setCheckBox() {
        checkBox?.apply {
            text = "MSG_1006".getLocalized()
        }
    }

    fun setButton() {
        okButton?.apply {
            text = "OK".getLocalized()
        }

        okButton?.apply {
            setOnClickListener {
                // If the checkbox was not found, the click does nothing: no preference is saved
                // and the dialog stays open.
                val checkBxView = checkBox ?: return@setOnClickListener
                // A checked box means the attention is not shown again.
                when (asOrderAttentionDialogType) {
                    OrderAttentionDialogType.AS_SPEED -> {
                        // The preference means "show the attention". A ticked box therefore stores
                        // false and an unticked box stores true.
                        App.preferences.attentionASSPeedOrder = !checkBxView.isChecked
                    }
                    OrderAttentionDialogType.AS_STREAMING -> {
                        App.preferences.attentionASStreamingOrder = !checkBxView.isChecked
                    }
                    OrderAttentionDialogType.SETTLEMENT_STREAMING -> {
                        App.preferences.confirmSettlementOrder = !checkBxView.isChecked
                    }
                }
                // The preferences are saved before the dismiss, so the choice is persisted even
                // though the dialog closes at once.
                App.preferences.save()
                dismiss()
            }
        }
    }

    fun setType(type: OrderAttentionDialogType) {
        asOrderAttentionDialogType = type
    }

    /**
     * In portrait the panel fills the width; in landscape it is a fixed 350 dp. In both cases its
     * height wraps its content. The existing layout params are changed in place, and nothing
     * happens if the panel was not found.
     */
    fun setDialogHeight() {
        val params = dialogLayout?.layoutParams
        if (Device.isPortrait(context)) {
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            params?.width = 350.dpToPx()
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

    }

    enum class OrderAttentionDialogType {
        AS_SPEED, AS_STREAMING, SETTLEMENT_STREAMING
    }
}
