/*
 * Settings row showing the chosen color pattern and opening the color settings screen. The stored
 * color index is zero-based, while the label keys are one-based, so index 0 looks up "Pattern_1"
 * and index 2 looks up "Pattern_3".
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesColorItem: PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesColor")
    override val value: String
        get() = getLabelString("Pattern_${internalValue+1}")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.COLOR_SETTING)
    }

    private fun getLabelString(value: String): String {
        return getLocalized(value)
    }

    private val internalValue: Int
        get() = preferences.color
}
