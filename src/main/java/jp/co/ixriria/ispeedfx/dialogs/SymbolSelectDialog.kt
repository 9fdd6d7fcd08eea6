/*
 * Shows each code in Symbols.symbolOrders that resolves to a symbol as a toggle button, checks the
 * one matching the symbol argument, and returns the tapped code. Under an NGFragment parent the
 * result goes through dismissWithResult. Otherwise a DialogResultEvent tagged SymbolSelectDialog
 * is posted on EventBus and the dialog is dismissed.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.core.WrapBoxLayout
import jp.co.ixriria.ispeedfx.foundation.Pixel
import jp.co.ixriria.ispeedfx.foundation.extension.dismissWithResult
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import org.greenrobot.eventbus.EventBus

class SymbolSelectDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val inflater = activity.layoutInflater

        val root = inflater.inflate(R.layout.dialog_simple_select, null)
        val layout = root.findViewById<WrapBoxLayout>(R.id.content)

        // The argument must come from newInstance, because a missing arguments Bundle throws here.
        val symbolCode = arguments!!.getInt("symbol")

        Symbols.symbolOrders.forEach {
            // Codes that resolve to no symbol are skipped, so they get no button.
            val symbol = symbol(it) ?: return@forEach

            val button = inflater.inflate(R.layout.row_select_button, layout, false) as ToggleButton
            layout?.addView(button)
            button.textOn = symbol.name
            button.textOff = symbol.name
            // Only the matching code starts checked; if nothing matches, every button starts
            // unchecked.
            button.isChecked = it == symbolCode

            button.setOnClickListener { _ ->
                val result = Bundle().apply {
                    // it is the symbol code from the outer loop; the clicked view is ignored.
                    putInt("result", it)
                }
                if (parentFragment is NGFragment) {
                    dismissWithResult(result)
                } else {
                    EventBus.getDefault().post(DialogResultEvent(TAG, result))
                    dismiss()
                }
            }
        }

        return AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setView(root)
                .setCancelable(true)
                .create()
                .apply {
                    // The dialog is pinned to the top with a 50 dp offset instead of being
                    // centred.
                    window!!.attributes!!.gravity = Gravity.TOP
                    window!!.attributes!!.y = Pixel.dpToPx(50)
                }
    }

    companion object {
        const val TAG = "SymbolSelectDialog"

        fun newInstance(symbol: Int): SymbolSelectDialog {
            return SymbolSelectDialog().apply {
                arguments = Bundle().apply {
                    putInt("symbol", symbol)
                }
            }
        }
    }
}
