/*
 * Settings row with a localized title that opens the tab customization screen when selected.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesCustomizeTabItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesCustomizeTab")

    override fun onSelect() {
        showDetail(RelayTarget.CUSTOMIZE_TAB)
    }
}
