/*
 * Settings row with a localized title that opens the currency pair display screen when selected,
 * without running the base selection handling.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesCurrencyPairDisplayItem : PreferenceItem() {

    override val title: String
        get() = getLocalized("PreferencesCurrencyPairDisplay")
    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.CURRENCY_PAIR_DISPLAY)
    }
}
