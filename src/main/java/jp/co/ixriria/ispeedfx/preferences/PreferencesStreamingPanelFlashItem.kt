/*
 * Exposes the streaming panel flash setting as an on/off switch row read from and written to
 * preferences.flashStreamingPanel.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedContainsLineBreak

internal class PreferencesStreamingPanelFlashItem : PreferenceItem(), SwitchPreferences {
    override var isOn: Boolean
        get() = preferences.flashStreamingPanel
        set(isOn) {
            preferences.flashStreamingPanel = isOn
            // Runs after every write, so each toggle is committed on its own.
            commit()
        }

    override val title: String
        get() = "PreferencesStreamingPanelFlash".getLocalizedContainsLineBreak()
}
