/*
 * Forces an update by showing a dialog with one OK button that cannot be dismissed any other way.
 * OK opens the download URL from App.downloadRow when present. It then finishes the hosting
 * activity and clears App.isBootComplete. Unlike the confirm dialog, this one posts no result
 * event, so callers see only these side effects.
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
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

/**
 * アプリのバージョンアップが必須の際に表示するダイアログ
 */
class VersionInvalidDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        isCancelable = false

        return AlertDialog.Builder(requireActivity())
            .setTitle(getLocalized("VersionCheckTitle"))
            .setMessage(getLocalized("MSG_1209"))
            .setPositiveButton("OK") { _, _ ->
                App.downloadRow?.url?.let {
                    Intent(Intent.ACTION_VIEW, Uri.parse(it)).let { intent ->
                        requireActivity().startActivity(intent)
                    }
                }
                // The viewer activity is started before the host is finished, so the download page
                // opens even as the current screen closes.
                requireActivity().finish()
                App.isBootComplete = false
            }
            .create()
    }

    companion object {

        const val TAG = "VersionInvalidDialog"

        /**
         * アプリのバージョンアップが必要な際に表示するダイアログ
         */
        fun show(manager: FragmentManager) {
            // A dialog already registered under TAG blocks a second one, so only one such dialog
            // is added.
            if (null != manager.findFragmentByTag(TAG)) return  // 重複表示禁止のための処理

            VersionInvalidDialog()
                .apply { manager.beginTransaction().add(this, TAG).commitAllowingStateLoss() }
        }
    }
}
