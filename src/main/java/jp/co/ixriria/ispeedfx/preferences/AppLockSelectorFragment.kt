/*
 * Shows a five-row settings list for choosing how the app is locked: no lock, biometrics or a
 * drawn pattern, followed by two message rows. Every row is built from the stored
 * App.preferences.appLock value. Choosing no lock saves the value and closes the screen at once.
 * The biometric and pattern choices are refused while shouldShowPassKeyLoginButton is set.
 * Otherwise they first show a message, and its callback then saves biometrics or launches the
 * pattern-registration activity.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.biometric.BiometricManager

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.applock.AppLockActivity
import jp.co.ixriria.ispeedfx.applock.LockFragmentMode
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class AppLockSelectorFragment : NGListFragment() {

    override val layoutID = R.layout.fragment_generic_list

    override fun heightForRow(index: Int): Int {

        // Every row, including the two message rows, uses the same 80 dp height.
        return 80.dpToPx()
    }

    override fun onStart() {

        super.onStart()

        // Runs each time the fragment starts, so the checkmarks are rebuilt from the stored lock
        // value whenever the screen comes back into view, for example after the
        // pattern-registration activity closes.
        reloadData()
    }

    override fun onSetupRow(row: NGListRow, index: Int) {

        val selectedIndex = selectedIndex
        // Without an attached context no BiometricManager can be made, so the row is left as it
        // is.
        val context = context ?: return
        val biometricManager = BiometricManager.from(context)

        when (index) {
            0 -> {
                val row = row as? PreferenceAppLockRow ?: return

                row.iconImageView?.setImageResource(R.drawable.icon_none)
                row.mainTitleLabel?.text = getLocalized("AppLockNone")
                row.accessoryImageView?.visibility = if (App.preferences.appLock == AppLock.NONE) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
            1 -> {
                val row = row as? PreferenceAppLockRow ?: return

                row.iconImageView?.setImageResource(R.drawable.icon_finger)
                row.mainTitleLabel?.text = getLocalized("AppLockBiometrics")

                // Any status other than success, such as missing hardware or no enrolled
                // biometrics, greys the row and makes it unselectable.
                if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                    row.canSelectRow = false
                    row.iconImageView?.alpha = 0.5f
                    row.mainTitleLabel?.alpha = 0.5f
                } else {
                    row.accessoryImageView?.visibility =
                        if (App.preferences.appLock == AppLock.BIOMETRICS) {
                            View.VISIBLE
                        } else {
                            View.INVISIBLE
                        }
                }
            }
            2 -> {
                val row = row as? PreferenceAppLockRow ?: return

                row.iconImageView?.setImageResource(R.drawable.icon_pattern)
                row.mainTitleLabel?.text = getLocalized("AppLockPattern")
                row.accessoryImageView?.visibility = if (App.preferences.appLock == AppLock.PATTERN) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
            3 -> {
                val row = row as? PreferenceAppLockMessageRow ?: return

                // Only the no-hardware, hardware-unavailable and none-enrolled cases set text; on
                // success or any other status this code leaves the label untouched.
                when (biometricManager.canAuthenticate()) {
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                        row.messageLabel?.text = getLocalized("BiometricNotSupported")
                    }
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                        row.messageLabel?.text = getLocalized("BiometricNotSet")
                    }
                }
            }
            4 -> {
                val row = row as? PreferenceAppLockMessageRow ?: return

                row.messageLabel?.text = getLocalized("PassKeyAppLockDisabled")
            }
        }

        // Runs after the per-row setup, so for the three choice rows this decides the final
        // checkmark, even on a greyed-out biometrics row.
        if (index < 3) {
            (row as? PreferenceAppLockRow)?.apply {

                accessoryImageView?.visibility = if (selectedIndex == index) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    override fun numberOfRows(): Int = 5

    override fun rowLayoutID(index: Int): Int {

        // Indices 0 to 2 are lock choices and 3 and 4 are message rows; onSetupRow casts each row
        // to the class that matches this layout and returns early if the cast fails.
        return if (index < 3) {
            R.layout.row_applock
        } else {
            R.layout.row_applock_message
        }
    }

    override fun onSelectRow(index: Int) {
        val context = context ?: return

        when (index) {
            0 -> {
                App.preferences.appLock = AppLock.NONE
                App.preferences.save()
                finish()
            }
            1 -> {
                // Biometric and pattern locks cannot be chosen while the pass key login button is
                // shown, and the tap is ignored without any feedback.
                if (App.preferences.shouldShowPassKeyLoginButton) {
                    return
                }

                // The lock is only stored from the dialog callback; biometrics are checked again
                // there, and if they are unavailable nothing is saved and the screen stays open.
                App.showMessage(context, "", getLocalized("MSG_9002")) {
                    val manager = BiometricManager.from(context)

                    if (manager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                        return@showMessage
                    }

                    App.preferences.appLock = AppLock.BIOMETRICS
                    App.preferences.save()
                    finish()
                }
            }
            2 -> {
                if (App.preferences.shouldShowPassKeyLoginButton) {
                    return
                }

                App.showMessage(context, "", getLocalized("MSG_9002")) {
                    val intent = Intent(context, AppLockActivity::class.java)

                    // The activity is told to register a new pattern; nothing in this branch
                    // stores PATTERN, so row 2 is only checked once appLock holds that value.
                    intent.putExtra("mode", LockFragmentMode.REGISTER_PATTERN.code)

                    startActivityForResult(intent, 0)
                }
            }
        }
    }

    private var selectedIndex: Int
        get() = when (appLock) {
            AppLock.NONE -> 0
            AppLock.BIOMETRICS -> 1
            AppLock.PATTERN -> 2
            else -> 0
        }
        set(value) {
            appLock = when (selectedIndex) {
                0 -> AppLock.NONE
                1 -> AppLock.BIOMETRICS
                2 -> AppLock.PATTERN
                else -> AppLock.NONE
            }
        }

    /**
     * Reads and writes App.preferences.appLock directly, without saving.
     */
    private var appLock: String
        get() {
            return App.preferences.appLock
        }
        set(value) {
            App.preferences.appLock = value
        }

    override fun titleType(): TitleType {

        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String {

        return getLocalized("PreferencesAppLock")
    }

    override fun enableBackNavigation(): Boolean {

        return true
    }

}
