/*
 * Preference row titled with the localized member notification push label. Selecting it passes
 * RelayTarget.MEMBER_NOTIFY_INFO_PUSH_SETTING to showDetail to open that screen.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesMemberNotifyInfoPushSetting(): PreferenceItem() {
    private fun getLabelString(value:String): String = getLocalized(value)

    override val title: String get() = getLocalized("MemberNotifyInfoPushSetting")

    override fun onSelect() {
        showDetail(RelayTarget.MEMBER_NOTIFY_INFO_PUSH_SETTING)
    }

    override val useTapToDeselect: Boolean get() = false
}
