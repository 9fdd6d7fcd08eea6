/*
 * Shows the first dialog of the alert opt-in flow, built from the alert_promo layout on a
 * transparent background and sized in onResume. Its OK button hands over to AlertDisclaimerDialog
 * with the same request code and then dismisses itself, so the final result comes from the
 * disclaimer. Its cancel button posts RESULT_CANCELED under this TAG. show opens the dialog only
 * when none of the three alert dialogs is attached, and it logs an analytics event that differs by
 * login state.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.toDrawable
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus

class AlertPromotionDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        isCancelable = false
        val view = requireActivity().layoutInflater.inflate(R.layout.alert_promo, null)
        // Because of ?., a button missing from the layout simply gets no listener.
        view.findViewById<Button>(R.id.ok)?.setOnClickListener {
            AlertDisclaimerDialog.show(requireActivity().supportFragmentManager,targetRequestCode)
            dismiss()
        }
        view.findViewById<Button>(R.id.cancel)?.setOnClickListener {
            EventBus.getDefault().post(DialogResultEvent(TAG, bundleOf(), targetRequestCode, Activity.RESULT_CANCELED))
            dismiss()
        }
        val dialog = AlertDialog.Builder(requireActivity())
            .setView(view)
            .setCancelable(false)
            .create()
        // 背景色を透明に
        dialog.window!!.setBackgroundDrawable(0.toDrawable())

        // Asks for another layout pass once the dialog is on screen and its window exists.
        dialog.setOnShowListener { _ ->
            view?.requestLayout()
        }

        return dialog
    }
    
    override fun onResume() {
        super.onResume()
        // Before creation or after dismissal the dialog or window can be null, and the resize is
        // then skipped.
        val dialog = this.dialog ?: return
        val window = dialog.window ?: return
        // Width is 80% of the screen width, and height adds 50.dpToPx() to that width. For a
        // 1080-pixel-wide screen, width is 864 and height is 864 plus that amount.
        val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        val height = width + 50.dpToPx()
        val params = window.attributes
        if (params != null) {
            params.width = width
            params.height = height
            dialog.window?.attributes = params
            dialog.window?.attributes = params
            this.view?.requestLayout()
        }
    }

    companion object {
        const val TAG = "AlertPromotionDialog"

        fun show(manager: FragmentManager, requestCode: Int) {
            // If any of the three flow dialogs is already present, this call returns, including
            // the analytics below, so only one step of the flow is on screen at a time.
            if (manager.findFragmentByTag(TAG) != null) return
            if (manager.findFragmentByTag(AlertDisclaimerDialog.TAG) != null) return
            if (manager.findFragmentByTag(AlertActivationDialog.TAG) != null) return

            AlertPromotionDialog().apply {
                setTargetFragment(null, requestCode)
            }.also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
            }

            // Tracking runs right after the commit is requested. Logged-in users are tracked as
            // promo and all others as intro.
            if (App.isLogin()) {
                SiteCatalyst.shared.track("setting:alert:popup:promo", "setting")
            } else {
                SiteCatalyst.shared.track("setting:alert:popup:intro", "setting")
            }
        }
    }
}
