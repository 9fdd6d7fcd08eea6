/*
 * Switch row bound to the confirmSettlementOrder preference. Each write stores the new value and
 * then commits it, and the title text may contain line breaks.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedContainsLineBreak

class PreferencesConfirmSettlementOrderItem : PreferenceItem(), SwitchPreferences {

    override var isOn: Boolean
        get() = preferences.confirmSettlementOrder
        set(value) {
            preferences.confirmSettlementOrder = value
            commit()
        }

    override val title: String
        get() = getLocalizedContainsLineBreak("PreferencesConfirmSettlementStreaming")
}
