/*
 * Lists the policy entries from Def.POLICY_ITEMS, each a localization key paired with an action.
 * Each row shows its localized key. Selecting a row closes the hosting RelayActivity first, if
 * there is one, and then runs that row's action. The toolbar's Close button just finishes this
 * fragment.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.GenericSelectorRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * 規約一覧Fragment
 */
class PolicyFragment : NGListFragment() {
    override fun onSetupRow(row: NGListRow, index: Int) {
        // Rows of any other type are left untouched.
        val csvRow = (row as? GenericSelectorRow) ?: return
        csvRow.mainTitle = getLocalized(items[index].first)
    }

    override fun numberOfRows(): Int = items.size

    /**
     * Finish is requested on the activity before the action runs, so the action executes after
     * that request.
     */
    override fun onSelectRow(index: Int) {
        val relay_activity = (context as? RelayActivity)
        if (relay_activity != null) {
            relay_activity.finish()
        }
        items[index].second()
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(
            NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Close"))
        )
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        this.finish()
    }

    override fun titleType(): NGFragment.TitleType = NGFragment.TitleType.TEXT

    override fun titleText(): String = getLocalized("PrivacyPolicyTitle")

    override val noStripeColors: Boolean get() = true

    /**
     * Assigned in the init block below; the row order follows the list order.
     */
    private val items: List<Pair<String, () -> Unit>>
    override val layoutID = R.layout.fragment_generic_list

    init {
        items = Def.POLICY_ITEMS
    }

    override fun rowLayoutID(index: Int): Int = R.layout.row_generic_selector
}
