/*
 * Lets the user pick a Period from a top-anchored dialog that shows one toggle button per period.
 * newInstance stores the current period's rawValue in the arguments under "period", and that
 * button starts checked. A tap sends the chosen rawValue back under "result". If the parent is an
 * NGFragment, it goes through dismissWithResult; otherwise it is posted on the EventBus as a
 * DialogResultEvent tagged with TAG, and the dialog is then closed.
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
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Pixel
import jp.co.ixriria.ispeedfx.foundation.extension.dismissWithResult
import jp.co.ixriria.ispeedfx.ng.NGFragment
import org.greenrobot.eventbus.EventBus

class PeriodSelectDialog : DialogFragment() {
    companion object {
        const val TAG = "PeriodSelectDialog"

        /**
         * Build the dialog only through this function: onCreateDialog reads arguments with !!, so
         * an instance created without arguments throws there.
         */
        fun newInstance(period: Period): PeriodSelectDialog {
            val dialog = PeriodSelectDialog()
            val args = Bundle()
            args.putInt("period", period.rawValue)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!, R.style.AppTheme_Dialog)
        val inflater = activity!!.layoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_simple_select, null)
        val content = dialogView.findViewById<WrapBoxLayout>(R.id.content)

        val selectedPeriod = arguments!!.getInt("period")

        // Each button is inflated with attachToRoot false and then added by hand. A button starts
        // checked only when its period's rawValue equals the stored value; for example, a stored 3
        // checks only the buttons whose rawValue is 3.
        Period.allPeriods.forEach { period ->
            val button = inflater.inflate(R.layout.row_select_button, content, false) as ToggleButton
            content?.addView(button)

            button.textOn = period.labelString
            button.textOff = period.labelString
            button.isChecked = period.rawValue == selectedPeriod

            // Hands the chosen period back to the parent fragment, or over the event bus otherwise.
            button.setOnClickListener {
                val result = Bundle()
                result.putInt("result", period.rawValue)
                if (parentFragment is NGFragment) {
                    dismissWithResult(result)
                } else {
                    EventBus.getDefault().post(DialogResultEvent(TAG, result))
                    dismiss()
                }
            }
        }

        builder.setView(dialogView)
        builder.setCancelable(true)

        val dialog = builder.create()
        // The window is pinned to the top of the screen and pushed 50 dp down by the y offset.
        dialog.window!!.attributes.gravity = Gravity.TOP
        dialog.window!!.attributes.y = Pixel.dpToPx(50)

        return dialog
    }
}
