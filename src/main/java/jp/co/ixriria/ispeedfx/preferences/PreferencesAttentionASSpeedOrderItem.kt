/*
 * Switch row bound to the attentionASSPeedOrder preference. Each write also resets
 * App.isViewedASSpeedAttentionDialog, so the attention dialog counts as not yet viewed, and then
 * commits the change.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedContainsLineBreak

class PreferencesAttentionASSpeedOrderItem : PreferenceItem(), SwitchPreferences {

    override var isOn: Boolean
        get() = preferences.attentionASSPeedOrder
        set(value) {
            preferences.attentionASSPeedOrder = value
            App.isViewedASSpeedAttentionDialog = false
            commit()
        }

    override val title: String
        get() = getLocalizedContainsLineBreak("PreferencesAttentionASSpeed")
}
