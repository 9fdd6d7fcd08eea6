/*
 * Preference row with a localized quick input number title. Selecting it passes
 * RelayTarget.QUICK_INPUT_NUMBER to showDetail.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesQuickInputNumberItem(): PreferenceItem() {
    override val title: String get() = getLocalized("PreferencesQuickInputNumber")

    override fun onSelect() {
        showDetail(RelayTarget.QUICK_INPUT_NUMBER)
    }

    override val useTapToDeselect: Boolean get() = false
}
