/*
 * Shows the disclaimer that follows the promotion dialog and records whether the user accepts
 * alert use. Accepting turns on and saves App.preferences.notification, posts RESULT_OK under
 * AlertPromotionDialog.TAG, and then checks the device-level notification setting. Declining only
 * posts RESULT_CANCELED. The request code passed to show travels through targetRequestCode into
 * both events.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.alert.PushPermissionSettingManager
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.greenrobot.eventbus.EventBus

class AlertDisclaimerDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With cancel disabled, the user must pick one of the two buttons, so a result event is
        // always posted.
        isCancelable = false

        return AlertDialog.Builder(requireActivity())
            .setTitle(getLocalized("DisclaimerTitle"))
            .setMessage(getLocalized("MSG_1901"))
            .setPositiveButton(getLocalized("Use")) { dialog, which ->
                App.preferences.notification = true
                App.preferences.saveNotification()
                // The preference is saved before the event is posted, and the device check below
                // runs after posting. The OK result therefore goes out whether or not the device
                // settings dialog is shown next.
                EventBus.getDefault().post(DialogResultEvent(AlertPromotionDialog.TAG, bundleOf(), targetRequestCode, Activity.RESULT_OK))
                // アプリによるプッシュ通知許可のみが「ON」の場合は、
                // お客様に端末自体のプッシュ通知許可を「ON」にしてもらえるよう、
                // 端末プッシュ通知許可OFFメッセージモーダルを表示する
                val pushManager = PushPermissionSettingManager()
                if (!pushManager.isMobileNotificationEnable(requireContext())) {
                    pushManager.showSettingDialog(requireActivity())
                }
            }
            .setNegativeButton(getLocalized("NoUse")) { dialog, which ->
                EventBus.getDefault().post(DialogResultEvent(AlertPromotionDialog.TAG, bundleOf(), targetRequestCode, Activity.RESULT_CANCELED))
            }
            .create()
    }

    companion object {
        const val TAG = "AlertDisclaimerDialog"

        fun show(manager: FragmentManager, requestCode: Int) {
            // Same guard as the other alert dialogs: if one is already attached under this tag,
            // the call returns.
            if (manager.findFragmentByTag(TAG) != null) return
            AlertDisclaimerDialog().apply {
                // Passing null as the target only keeps requestCode, which is read back as
                // targetRequestCode.
                setTargetFragment(null, requestCode)
            }.also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
            }
        }
    }
}
