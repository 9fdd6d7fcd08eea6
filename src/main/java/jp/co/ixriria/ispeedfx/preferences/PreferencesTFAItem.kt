/*
 * Adds a row titled from the TFASettingDisplayTitle1 text that opens the TFA setting detail screen
 * when selected.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

internal class PreferencesTFAItem : PreferenceItem() {
    override val title: String
        get() = "TFASettingDisplayTitle1".getLocalized()

    /**
     * Overrides the onSelect overload that takes an Activity.
     */
    override fun onSelect(activity: Activity) {
        showDetail(RelayTarget.TFA_SETTING)
    }
}
