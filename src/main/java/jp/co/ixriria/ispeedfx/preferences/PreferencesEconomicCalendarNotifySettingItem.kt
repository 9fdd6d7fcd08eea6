/*
 * Settings row with a localized title that opens the economic calendar notification settings when
 * selected, without running the base selection handling, and with tap-to-deselect turned off.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesEconomicCalendarNotifySettingItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("EconomicCalendarNotifySetting")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.ECONOMIC_CALENDAR_NOTIFY_SETTING)
    }

    private fun getLabelString(value: String): String = getLocalized(value)


}
