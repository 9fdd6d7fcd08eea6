/*
 * Shows a masked summary of the saved account for one login service and, when selected, opens that
 * service's login settings screen. The value is null when no login ID is saved, otherwise a fixed
 * mask, with an auto-login note added when the auto-login preference names this service.
 * Subclasses supply serviceName, which both the value and the screen choice depend on.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import androidx.biometric.R
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment

abstract class PreferencesAccountItem : PreferenceItem() {
    val HAS_SAVED_ACCOUNT_TEXT = "****"

    override val value: String?
        get() {
            val account = preferences.getAccount(serviceName)
            // A missing account and an empty login ID both count as no saved account, so the row
            // shows no value.
            return if (account?.loginID.isNullOrEmpty()) {
                null
            } else {
                if (preferences.autoLogin == serviceName) {
                    String.format("%s (%s)", HAS_SAVED_ACCOUNT_TEXT, getLocalized("AutoLogin"))
                } else {
                    HAS_SAVED_ACCOUNT_TEXT
                }
            }
        }

    abstract val serviceName: String

    override fun onSelect(activity: Activity) {
        if (activity is FragmentActivity) {
            val fragmentManager = activity.getSupportFragmentManager()

            val fragment: NGFragment = if (serviceName == "RakutenFX") {
                LiveLoginSettingFragment()
            } else if (serviceName == "RakutenFXDemo") {
                DemoLoginSettingFragment()
            } else {
                // Any other service name returns without starting a fragment transaction, so
                // selection leaves the screen unchanged.
                return
            }
            fragmentManager.beginTransaction().replace(R.id.content, fragment)
                .addToBackStack(null).commit()
        }
    }
}
