/*
 * Preference row with a localized license title. Selecting it passes RelayTarget.LICENSE to
 * showDetail.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesLicenseItem(): PreferenceItem() {
    override val title: String get() = getLocalized("PreferencesLicense")

    override fun onSelect() {
        showDetail(RelayTarget.LICENSE)
    }

    override val useTapToDeselect: Boolean get() = false
}
