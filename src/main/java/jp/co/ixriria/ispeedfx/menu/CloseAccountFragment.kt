/*
 * Shows a list of close-account options from Def.CLOSE_ACCOUNT_ITEMS, where each item pairs a
 * localization key with an action. Each row shows the localized key, and tapping a row runs that
 * item's action. The fragment has a text title and one text bar button that closes it.
 */
package jp.co.ixriria.ispeedfx.menu

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.GenericSelectorRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class CloseAccountFragment : NGListFragment() {
    override val layoutID= R.layout.fragment_generic_list
    /**
     * The row count comes from items, so each row index matches the item at the same index.
     */
    override fun numberOfRows() = items.size

    private var items = Def.CLOSE_ACCOUNT_ITEMS

    override fun onSetupRow(row: NGListRow, index: Int) {
        // Rows that are not GenericSelectorRow are left blank.
        val r = row as? GenericSelectorRow ?: return
        r.mainTitle = items[index].first.getLocalized()
    }
    override fun onSelectRow(index: Int) {
        // Runs the item's stored function directly, with no step in between.
        items[index].second.invoke()
    }
    override val noStripeColors: Boolean
        get() = true

    override fun rightBarButtons()
        = listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Close".getLocalized()))
    /**
     * Only one right bar button is defined, so any tapped index closes the fragment.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) = finish()

    override fun titleType() = NGFragment.TitleType.TEXT
    override fun titleText(): String? = "CloseAccountTitle".getLocalized()
    override fun rowLayoutID(index: Int) = R.layout.row_generic_selector
}
