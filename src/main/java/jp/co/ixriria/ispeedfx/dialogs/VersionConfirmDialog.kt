/*
 * Offers an optional app update in a non-cancelable dialog whose texts come from localized keys.
 * Update opens the download URL held in App.downloadRow in a viewing activity when one is present.
 * Both buttons then post a DialogResultEvent under the fixed TAG, with result -1 for update and 0
 * for later. The companion show adds the fragment under that same TAG, which also serves as its
 * guard against duplicates.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

/**
 * アプリのバージョンアップが必要な際に表示するダイアログ
 */
class VersionConfirmDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Disabling cancel means the user must choose one of the two buttons, so listeners always
        // receive exactly one result event.
        isCancelable = false

        return AlertDialog.Builder(requireActivity())
            .setTitle(getLocalized("VersionCheckTitle"))
            .setMessage(getLocalized("MSG_1208"))
            .setPositiveButton(getLocalized("Update")) { _, _ ->
                App.downloadRow?.url?.let {
                    // When downloadRow or its url is null no activity is started, but the event
                    // below is still posted as result -1.
                    Intent(Intent.ACTION_VIEW, Uri.parse(it)).let {
                        requireActivity().startActivity(it)
                    }
                }
                // show never sets a target fragment, so this request code is the fragment's
                // default rather than one chosen by a caller.
                EventBus.getDefault().post(DialogResultEvent(TAG, Bundle(), targetRequestCode, -1))
            }
            .setNegativeButton(getLocalized("UpdateLater")) { _, _ ->
                EventBus.getDefault().post(DialogResultEvent(TAG, Bundle(), targetRequestCode, 0))
            }
            .create()
    }

    companion object {

        const val TAG = "VersionConfirmDialog"

        /**
         * アプリのバージョンアップが必要な際に表示するダイアログ
         */
        fun show(manager: FragmentManager) {
            // A dialog already registered under TAG blocks a second one, so repeated version
            // checks show a single prompt.
            if (null != manager.findFragmentByTag(TAG)) return  // 重複表示禁止のための処理

            VersionConfirmDialog().apply {
                manager.beginTransaction()
                    .add(this, TAG)
                    .commitAllowingStateLoss()
            }
        }
    }
}
