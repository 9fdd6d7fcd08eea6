/*
 * Adds a version row that opens the version information screen when selected and turns off
 * tap-to-deselect.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

internal class PreferencesVersionItem : PreferenceItem() {
    override val title: String
        get() = "PreferencesVersion".getLocalized()

    override fun onSelect() {
        showDetail(RelayTarget.VERSION_INFO)
    }

    override val useTapToDeselect: Boolean
        get() = false
}
