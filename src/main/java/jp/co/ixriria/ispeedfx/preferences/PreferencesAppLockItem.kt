/*
 * Settings row that shows the current app lock mode as a localized label and opens the lock mode
 * selector when tapped. The label comes from preferences.appLock: biometrics and pattern each get
 * their own label, and any other value, NONE included, shows the "none" label.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesAppLockItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesAppLock")
    override val value: String
        get() = getLabelString(internalValue)
    override val useTapToDeselect: Boolean
        get() = false

    private val VALUES = arrayOf(AppLock.NONE, AppLock.BIOMETRICS, AppLock.PATTERN)

    /**
     * Unlike some rows, this one does not call super.onSelect() before opening the detail screen.
     */
    override fun onSelect() {
        showDetail(RelayTarget.APP_LOCK_SELECTOR)
    }

    private fun getLabelString(value: String?): String = when {
        value == AppLock.BIOMETRICS -> {
            getLocalized("AppLockBiometrics")
        }

        value == AppLock.PATTERN -> {
            getLocalized("AppLockPattern")
        }

        else -> {
            getLocalized("AppLockNone")
        }
    }

    private val internalValue: String
        get() = preferences.appLock

}
