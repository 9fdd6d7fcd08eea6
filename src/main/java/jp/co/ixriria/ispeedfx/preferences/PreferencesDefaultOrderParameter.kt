/*
 * Settings row with a localized title that opens the default order parameter screen when selected,
 * without running the base selection handling.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesDefaultOrderParameter : PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesDefaultOrderParameter")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.DEFAULT_ORDER_PARAMETER)
    }
}
