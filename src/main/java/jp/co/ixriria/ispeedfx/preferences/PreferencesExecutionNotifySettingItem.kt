/*
 * Settings row with a localized title that opens the execution notification settings when
 * selected, without running the base selection handling, and with tap-to-deselect turned off.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesExecutionNotifySettingItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("ExecutionNotifySetting")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.EXECUTION_NOTIFY_SETTING)
    }

    private fun getLabelString(value: String): String = getLocalized(value)
}
