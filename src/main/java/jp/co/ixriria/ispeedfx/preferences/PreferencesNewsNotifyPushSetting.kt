/*
 * Preference row for the news notification push setting. Selecting it passes
 * RelayTarget.NEWS_NOTIFY_PUSH_SETTING to showDetail.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesNewsNotifyPushSetting(): PreferenceItem() {
    /**
     * Mutable and starts true, so the row can be turned off at runtime. PreferencesFragment then
     * recolors it and blocks selection.
     */
    override var enable: Boolean = true

    private fun getLabelString(value:String): String = getLocalized(value)

    override val title: String get() = getLocalized("NewsNotifySetting")

    override fun onSelect() {
        showDetail(RelayTarget.NEWS_NOTIFY_PUSH_SETTING)
    }

    override val useTapToDeselect: Boolean get() = false
}
