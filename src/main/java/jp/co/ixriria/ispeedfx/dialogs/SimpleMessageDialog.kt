/*
 * Shows a non-cancelable alert with a title, a message and one positive button. Pressing the
 * button posts a DialogResultEvent on the default EventBus with the fragment tag, an empty Bundle,
 * 0 and RESULT_OK. The companion show writes the arguments Bundle that onCreateDialog reads back
 * under the keys title, message and positive, then adds the fragment under the caller's tag.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

class SimpleMessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close it, so from the UI only the positive button
        // does.
        isCancelable = false

        return AlertDialog.Builder(activity!!)
                .setTitle(arguments?.getString("title"))
                .setMessage(arguments?.getString("message"))
                .setPositiveButton(arguments?.getString("positive")) { _, _ ->
                    EventBus.getDefault().post(DialogResultEvent(this.tag!!, Bundle(), 0, Activity.RESULT_OK))
                }
                .create()

    }

    companion object {

        fun show(manager: FragmentManager, tag: String, title: String, message: String, positive: String = getLocalized("OK")) {
            // A second call with a tag that is already attached does nothing, so repeated triggers
            // do not stack dialogs.
            if (manager.findFragmentByTag(tag) != null) {
                return
            }

            SimpleMessageDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                    putString("positive", positive)
                }
            }.also {
                // Committing now makes the fragment findable by the check above straight away, and
                // allowing state loss avoids an exception when the host state is already saved.
                manager.beginTransaction().add(it, tag).commitNowAllowingStateLoss()
            }
        }
    }
}
