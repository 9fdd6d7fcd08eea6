package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesQuickInputNumberItem(): PreferenceItem() {
    override fun getTitle(): String = getLocalized("PreferencesQuickInputNumber")

    override fun onSelect() {
        showDetail(RelayTarget.QUICK_INPUT_NUMBER)
    }

    override fun getUseTapToDeselect(): Boolean = false
}
