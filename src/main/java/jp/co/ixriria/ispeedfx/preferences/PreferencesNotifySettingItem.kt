/*
 * Preference row with the localized notification setting title. Selecting it passes
 * RelayTarget.NOTIFY_SETTING to showDetail to open that screen.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesNotifySettingItem(): PreferenceItem() {
    private fun getLabelString(value:String): String = getLocalized(value)

    override val title: String get() = getLocalized("NotifySetting")

    override fun onSelect() {
        showDetail(RelayTarget.NOTIFY_SETTING)
    }

    override val useTapToDeselect: Boolean get() = false
}
