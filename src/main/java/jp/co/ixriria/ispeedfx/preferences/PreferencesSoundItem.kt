/*
 * Shows the sound preference as a row whose value is the localized label of the stored sound, and
 * opens the sound detail screen when selected.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

internal class PreferencesSoundItem : PreferenceItem() {

    private fun getLabelString(value: String): String =
            value.getLocalized()

    private fun getInternalValue(): String =
            preferences.sound

    override val title: String
        get() = "PreferencesSound".getLocalized()

    override val value: String
        get() {
            // The label is rebuilt from preferences.sound on every read, and an empty result is
            // shown as the localized none text instead.
            val s = getLabelString(getInternalValue())
            return if (s.isNotEmpty()) {
                s
            } else {
                "none".getLocalized()
            }
        }

    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.SOUND)
    }
}
