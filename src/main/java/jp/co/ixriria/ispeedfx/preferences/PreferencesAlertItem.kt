/*
 * Settings row with a localized title that runs the base selection handling and then opens the
 * alert detail screen.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesAlertItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesAlert")

    override fun onSelect() {
        super.onSelect()
        showDetail(RelayTarget.ALERT)
    }
}
