/*
 * Switch row bound to the attentionASStreamingOrder preference. Each write also resets
 * App.isViewedASStreamingAttentionDialog, so that attention dialog counts as not yet viewed, and
 * then commits the change.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedContainsLineBreak

class PreferencesAttentionASStreamingOrderItem : PreferenceItem(), SwitchPreferences {

    override var isOn: Boolean
        get() = preferences.attentionASStreamingOrder
        set(value) {
            preferences.attentionASStreamingOrder = value
            App.isViewedASStreamingAttentionDialog = false
            commit()
        }

    override val title: String
        get() = getLocalizedContainsLineBreak("PreferencesAttentionASStreaming")
}
