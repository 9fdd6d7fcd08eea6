/*
 * Settings row with a localized title that opens the floating profit and loss alert settings when
 * selected, without running the base selection handling, and with tap-to-deselect off.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesFloatingPLAlertNotificationSetting : PreferenceItem() {

    override val title: String
        get() = getLocalized("FloatingPLAlertNotifySetting")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.PROFIT_AND_LOSS_NOTIFY_SETTING)
    }

    private fun getLabelString(value: String): String = getLocalized(value)
}
