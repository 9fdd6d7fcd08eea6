/*
 * Shows a non-cancelable two-button alert whose title, message and button labels are read from the
 * fragment's arguments, and reports the user's choice over the default EventBus. The companion
 * show stores the four strings in the arguments bundle and adds the fragment under the caller's
 * tag. The click handlers read that tag back, so each DialogResultEvent tells listeners which
 * dialog produced it.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.DialogResultEvent
import org.greenrobot.eventbus.EventBus

class TwoChoicesMessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // With cancel disabled, back presses and outside taps do not close the dialog, so a result
        // is posted only when one of the two buttons is pressed.
        isCancelable = false

        // Both buttons post request code 0, with result -1 for positive and 0 for negative;
        // requireNotNull(tag) throws if the fragment was added without a tag, which show always
        // supplies.
        return AlertDialog.Builder(requireActivity())
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("message"))
            .setPositiveButton(arguments?.getString("positive")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(requireNotNull(tag), Bundle(), 0, -1))
            }
            .setNegativeButton(arguments?.getString("negative")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(requireNotNull(tag), Bundle(), 0, 0))
            }
            .create()
    }

    companion object {

        /**
         * タイトル、メッセージ、OKボタン表示文字列、キャンセルボタン表示文字列により、選択肢のあるメッセージフラグメントを表示するヘルパーフラグメント
         */
        fun show(
            manager: FragmentManager,
            tag: String,
            title: String,
            message: String,
            positive: String,
            negative: String
        ) {
            // The guard is keyed only by tag, so a second call with the same tag is silently
            // ignored even if its strings differ.
            if (null != manager.findFragmentByTag(tag)) return  // 重複表示禁止のための処理

            TwoChoicesMessageDialog().apply {
                arguments =
                    Bundle().apply { putString("title", title); putString("message", message); putString("positive", positive); putString("negative", negative) }
                // commitAllowingStateLoss lets show run after the host has saved its state, at the
                // cost that the dialog may be missing after a restore.
                manager.beginTransaction()
                    .add(this, tag)
                    .commitAllowingStateLoss()
            }
        }
    }
}
