/*
 * Shows a two-row settings list where each row is a segmented control for the default buy/sell
 * side or the default order expiration. onSetupRow fills each row's labels and items, and sets its
 * selection from App.preferences. It also tags each control with its row index. onChangeSegmented
 * reads that tag to decide which preference to write. It then maps the selected index back to a
 * code and saves at once. The index-to-code mappings in the two methods mirror each other, so a
 * change to the item order must be made in both places.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.GenericSegmentedRow
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class DefaultOrderParameterFragment : NGListFragment(), SegmentedControl.Listener {
    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String = getLocalized("PreferencesDefaultOrderParameter")
    override fun enableBackNavigation() = true

    override val layoutID: Int get() = R.layout.fragment_generic_list

    override fun numberOfRows(): Int = 2
    override fun rowLayoutID(index: Int): Int = R.layout.row_generic_segmented
    override fun heightForRow(index: Int) = dpToPx(45)
    override fun onSetupRow(row: NGListRow, index: Int) {
        val cell = row as? GenericSegmentedRow ?: return
        val preferences = App.preferences
        // The tag holds the row index, which is the only thing onChangeSegmented uses to tell the
        // two controls apart. It is set before the branch, so both rows get it.
        cell.segmented?.tag = index
        when (index) {
            0 -> {
                cell.mainTitleLabel?.text = getLocalized("BuySell")
                cell.segmented?.run {
                    this.listener = this@DefaultOrderParameterFragment
                    this.items = listOf(getLocalized("Sell"), getLocalized("Buy"), getLocalized("NotSpecified"))
                    // Any value other than SELL or BUY, including null, selects index 2,
                    // "NotSpecified".
                    this.selectedIndex = when (preferences.defaultBuySell) {
                        BuySellCode.SELL -> 0
                        BuySellCode.BUY -> 1
                        else -> 2
                    }
                }
            }
            1 -> {
                cell.mainTitleLabel?.text = getLocalized("OrderExpiration")
                cell.segmented?.run {
                    this.listener = this@DefaultOrderParameterFragment
                    this.items = listOf(
                            getLocalized("HayabusaExpirationCode_1"),
                            getLocalized("HayabusaExpirationCode_2"),
                            getLocalized("HayabusaExpirationCode_9")
                    )
                    // Any value other than GTC or WEEK falls back to index 0. So GTC selects 2,
                    // WEEK selects 1, and everything else selects the first item.
                    this.selectedIndex = when (preferences.defaultExpiration) {
                        ExpirationCode.GTC -> 2
                        ExpirationCode.WEEK -> 1
                        else -> 0
                    }
                }
            }
        }
    }

    override fun onChangeSegmented(segmented: SegmentedControl) {
        val preferences = App.preferences
        when (segmented.tag) {
            0 -> {
                val code: BuySellCode? = when (segmented.selectedIndex) {
                    0 -> BuySellCode.SELL
                    1 -> BuySellCode.BUY
                    else -> null
                }
                preferences.defaultBuySell = code
                // Each change is saved as soon as it is made; there is no separate confirm step.
                preferences.save()
            }
            1 -> {
                // An unexpected index falls back to TODAY, which matches the setup fallback to
                // index 0.
                val code: ExpirationCode = when (segmented.selectedIndex) {
                    0 -> ExpirationCode.TODAY
                    1 -> ExpirationCode.WEEK
                    2 -> ExpirationCode.GTC
                    else -> ExpirationCode.TODAY
                }
                preferences.defaultExpiration = code
                preferences.save()
            }
        }
    }
}
