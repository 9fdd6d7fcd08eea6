/*
 * Checks and requests the app's notification permission. getRequestPermissionLauncher registers a
 * permission callback on the MainActivity held in App.context and stores the launcher in
 * App.requestPermissionLauncher. That callback saves the user's answer under
 * POST_NOTIFICATIONS_STATUS and persists the root store. showSettingDialog reads the saved answer:
 * on Android 13 or later, while it is absent or true, it launches the system permission request;
 * otherwise it shows a dialog that can open the app's notification settings. Call
 * getRequestPermissionLauncher before calling showSettingDialog without a launcher, because that
 * default reads App.requestPermissionLauncher.
 */
package jp.co.ixriria.ispeedfx.alert

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.StoreKeys

class PushPermissionSettingManager {
    /**
     * Reads the system-level notification switch for the app, which can differ from the saved
     * POST_NOTIFICATIONS_STATUS flag.
     */
    fun isMobileNotificationEnable(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManagerCompat.areNotificationsEnabled()
    }

    /**
     * AndroidX only lets registerForActivityResult be called before the activity reaches STARTED,
     * so this must run early in MainActivity's lifecycle.
     */
    fun getRequestPermissionLauncher() {
        App.requestPermissionLauncher = (App.context as MainActivity).registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = true
            } else {
                App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = false
            }
            App.saveRootStore()

        }
    }

    fun showSettingDialog(
        context: Context,
        launcher: ActivityResultLauncher<String> = App.requestPermissionLauncher,
        isTFA: Boolean = false,
        handler: ((Boolean) -> Unit)? = null
    ) {
        // The value defaults to true when nothing is saved, so the first call on Android 13 or
        // later shows the system prompt. A saved false from an earlier denial sends the user to
        // the dialog instead.
        val isFirstTime = App.globalStore.boolean(StoreKeys.POST_NOTIFICATIONS_STATUS, true)
        val isAndroid13Ge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            false
        }
        if (isAndroid13Ge && isFirstTime) {
            //unless the user denied it before, ask for the permission directly
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            val message =
                if (isTFA) "TFASettingDialogMessage5".getLocalized() else "MSG_1903".getLocalized()
            val button_allow =
                if (isTFA) "TFASettingButtonAllow".getLocalized() else "Permit".getLocalized()
            val button_not_allow =
                if (isTFA) "TFASettingButtonNotAllow".getLocalized() else "NotPermit".getLocalized()

            // The handler receives only which button was pressed, not whether notifications were
            // actually turned on in settings.
            AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(
                    button_allow
                ) { dialog, which ->
                    context.startActivity(
                        Intent(ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, "hk.com.rakuten.sec.iSPEED_FX")
                    )
                    handler?.invoke(true)
                }.setNegativeButton(
                    button_not_allow
                ) { dialog, which ->
                    handler?.invoke(false)
                }.show()
                .setCancelable(false)
        }
    }

    /**
     * Calls the handler with true at once when one is given, and does nothing for null.
     */
    fun test(handler: ((Boolean) -> Unit)? = null) {
        handler?.invoke(true)
    }
}
