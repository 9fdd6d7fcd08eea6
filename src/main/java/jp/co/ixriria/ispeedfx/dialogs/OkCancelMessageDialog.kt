/*
 * Provides a reusable OK/Cancel confirmation whose title and message travel in the fragment
 * arguments, so they survive recreation. The result goes out on EventBus as a DialogResultEvent
 * carrying the fragment's own tag, which lets subscribers tell several confirmations apart.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

class OkCancelMessageDialog: DialogFragment() {
    companion object {
        fun show(manager: FragmentManager, tag: String, title: String, message: String) {
            // If a fragment with this tag already exists, the call returns early, which also means
            // a second dialog with the same tag and a different message is dropped.
            if(manager.findFragmentByTag(tag) != null) return
            val dialog = OkCancelMessageDialog()
            val args = Bundle().apply {
                putString("title", title); putString("message", message)
            }
            dialog.arguments = args
            // commitAllowingStateLoss lets this run even after the activity state is saved. The
            // cost is that the added dialog may be lost if that state is later restored.
            manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setCancelable(false)
        // The tag! assertion holds because show() always adds the dialog with a tag. The OK button
        // sends BUTTON_POSITIVE (-1) and Cancel sends 0, so subscribers detect confirmation by
        // comparing with BUTTON_POSITIVE.
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("message"))
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(tag!!, Bundle(), 0, DialogInterface.BUTTON_POSITIVE))
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(tag!!, Bundle(), 0, 0))
            }.create()
        return dialog
    }
}
