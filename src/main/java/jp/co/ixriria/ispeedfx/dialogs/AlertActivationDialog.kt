/*
 * Asks the user, in a dialog that cannot be cancelled, to permit push notifications and reports
 * the choice over EventBus. Permitting turns on and saves App.preferences.notification before
 * posting RESULT_OK. Refusing only posts RESULT_CANCELED. Both results carry the request code
 * given to show.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

class AlertActivationDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps are disabled, so the dialog closes only through a button,
        // and each button posts a result.
        isCancelable = false

        val message = getLocalized("MSG_1900")
        return AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.msg_permit_push_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.permit)) { dialog, which ->
                App.preferences.notification = true
                App.preferences.saveNotification()
                // The event is posted under AlertPromotionDialog.TAG, the same tag the other alert
                // dialogs use, so one listener keyed on that tag gets the outcome.
                EventBus.getDefault().post(DialogResultEvent(AlertPromotionDialog.TAG, bundleOf(), targetRequestCode, Activity.RESULT_OK))
            }
            .setNegativeButton(getLocalized("NotPermit")) { dialog, which ->
                EventBus.getDefault().post(DialogResultEvent(AlertPromotionDialog.TAG, bundleOf(), targetRequestCode, Activity.RESULT_CANCELED))
            }
            .create()
    }

    companion object {
        const val TAG = "AlertActivationDialog"

        fun show(manager: FragmentManager, requestCode: Int) {
            // A second call while this tag is attached does nothing, so only one copy is shown.
            if (manager.findFragmentByTag(TAG) != null) return
            AlertActivationDialog().apply {
                // No target fragment is set. This call only stores requestCode so that
                // targetRequestCode can return it in the result event.
                setTargetFragment(null, requestCode)
            }.also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
            }
        }
    }
}
