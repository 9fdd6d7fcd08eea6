/*
 * Lists withdrawal and transfer menu entries as selector rows, choosing the entry set once when
 * the fragment is built: the demo list for a demo login, the retail list for a retail account, the
 * corporation list otherwise. Each entry is a title and action pair; a row shows the title, and
 * selecting it finishes the hosting relay activity and then runs the action. A right toolbar
 * button closes the list.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.ng.GenericSelectorRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class WithdrawTransferFragment : NGListFragment() {
    companion object {
        const val ACCOUNT         = 0
        const val TRANSFER        = 1
        const val MARGIN_HISTORY  = 2
        const val DEPOSIT_TO_FX   = 3
        const val WITHDRAWAL_FROM_FX = 4
        const val CONVERSION_SETTING = 5
    }
    /**
     * Evaluated once at construction, so a later login or account-type change does not alter the
     * rows; a null loginAccount falls through to the corporation list.
     */
    private val items = when {
        App.isDemoLogin() -> Def.WITHDRAW_TRANSFER_DEMO_ITEMS
        App.loginAccount?.accountType == AccountTypeCode.RETAIL -> Def.WITHDRAW_TRANSFER_RETAIL_ITEMS
        else -> Def.WITHDRAW_TRANSFER_CORPORATION_ITEMS
    }
    override val layoutID = R.layout.fragment_generic_list
    override val noStripeColors: Boolean get() = true
    override fun numberOfRows(): Int = items.size
    override fun onSetupRow(row: NGListRow, rowIndex: Int) {
        // Rows of any other type are skipped, so their titles stay unset.
        val sel = (row as? GenericSelectorRow) ?: return
        sel.mainTitle = items[rowIndex].first
    }
    override fun rowLayoutID(rowIndex: Int) = R.layout.row_generic_selector

    override fun onSelectRow(rowIndex: Int) {
        // The activity is finished before the action runs; when the context is not a
        // RelayActivity, nothing is finished and the action still runs.
        val activity = context as? RelayActivity
        activity?.finish()
        items[rowIndex].second.invoke()
    }

    override fun rightBarButtons() = listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Close".getLocalized()))
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }
    override fun titleType() = TitleType.TEXT
    override fun titleText() = "WithdrawalTransfer".getLocalized()
}
