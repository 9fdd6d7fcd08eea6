/*
 * Preference row for the string saved in preferences.rateSelection. Saved strings double as
 * localization keys, so the shown value is getLocalized of that string. A tap lists every entry of
 * VALUES in a ListSelectorFragment, with the saved one marked. onFinishDetail saves the entry at
 * the returned index and commits.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayTarget

/**
 * Top-level key saved in rateSelection alongside the NGFXViews names, and also used as its own
 * label key.
 */
val ALWAYS_SELECT_COMMAND = "AlwaysSelectCommand"

class PreferencesRateSelectionItem(): PreferenceItem() {
    /**
     * Selector positions follow this order, and onFinishDetail indexes back into it.
     */
    private val VALUES = arrayOf(NGFXViews.chart, NGFXViews.asSpeed, NGFXViews.newOrder, NGFXViews.settlementOrder, NGFXViews.allSettlementOrder, NGFXViews.asStreaming, ALWAYS_SELECT_COMMAND)

    private fun getLabelString(value: String): String {
        return getLocalized(value)
    }

    private fun getInternalValue(): String {
        return preferences.rateSelection
    }

    override val title: String get() = getLocalized("PreferencesRateSelection")

    override val value: String get() {
        return getLabelString(getInternalValue())
    }

    override fun onSelect() {
        val items = ArrayList<ListSelectorFragment.Item>()

        val currentValue = getInternalValue()

        for (v in VALUES) {
            ListSelectorFragment.Item(getLabelString(v), v == currentValue).apply {
                tag = v
                items.add(this)
            }
        }

        val bundle = ListSelectorFragment.createArgs(items)

        showDetail(RelayTarget.LIST_SELECTOR, bundle)
    }

    override fun onFinishDetail(result: Bundle?) {
        if (result == null) return

        // A missing INDEX gives 0 and saves NGFXViews.chart. Index 6 saves ALWAYS_SELECT_COMMAND,
        // and getOrNull ignores 7 or higher.
        val index = result.getInt(ArgumentKeys.INDEX)

        VALUES.getOrNull(index)?.let {
            preferences.rateSelection = it
            commit()
        }
    }

    override val useTapToDeselect: Boolean get() = false
}
