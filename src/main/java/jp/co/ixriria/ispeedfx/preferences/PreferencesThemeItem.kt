/*
 * Shows the current theme as a localized label and, when selected, opens a list selector with one
 * entry per name in Env's Themes list. Each entry keeps its raw theme value as its tag and is
 * checked when that value equals preferences.theme.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.RelayTarget

internal class PreferencesThemeItem : PreferenceItem() {
    private val VALUES = Env.stringList("Themes")

    private fun getLabelString(value: String): String =
            value.getLocalized()

    private fun getInternalValue(): String =
            preferences.theme

    override val title: String
        get() = "PreferencesTheme".getLocalized()

    override val value: String
        get() = getLabelString(getInternalValue())

    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        val items: MutableList<ListSelectorFragment.Item> = ArrayList()
        // Read once before the loop so every entry is compared with the same stored value.
        val selected_internal_value = getInternalValue()
        for (v in VALUES) {
            // Compares raw values, not labels, so a duplicate in VALUES would check two entries.
            val item = ListSelectorFragment.Item(getLabelString(v), v == selected_internal_value)
            // The tag holds the raw value because the visible label is localized.
            item.tag = v
            items.add(item)
        }
        val args = ListSelectorFragment.createArgs(items)
        showDetail(RelayTarget.LIST_SELECTOR, args)
    }
}
