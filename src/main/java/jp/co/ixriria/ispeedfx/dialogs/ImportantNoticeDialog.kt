/*
 * Shows a notice that cannot be cancelled, with the localized message MSG_1300 and two buttons.
 * Both buttons post a DialogResultEvent tagged with TAG and an empty Bundle. The confirm button
 * first starts executeSSO for "ConfirmDocument", so subscribers see the same event whichever
 * button was pressed.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.executeSSO
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

class ImportantNoticeDialog : DialogFragment() {
    companion object {
        const val TAG = "ImportantNoticeDialog"

        fun show(manager: FragmentManager) {
            // If a fragment with TAG is already in the manager, a second copy is not added, so
            // repeated calls show the notice only once.
            if (manager.findFragmentByTag(TAG) != null) { return }
            ImportantNoticeDialog().show(manager, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With cancelling disabled, the back key and outside taps cannot close the notice, so one
        // of the two button events is always posted.
        setCancelable(false)
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle("")
            .setMessage(getLocalized("MSG_1300"))
            .setPositiveButton(getLocalized("ConfirmDocument")) { _, _ ->
                activity?.let { executeSSO(it, "ConfirmDocument", null, false, false) }
                EventBus.getDefault().post(DialogResultEvent(TAG, Bundle()))
            }
            .setNegativeButton(getLocalized("Close")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(TAG, Bundle()))
            }.create()
        return dialog
    }
}
