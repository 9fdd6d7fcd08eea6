/*
 * Reuses BasePriceListFragment's price list with a toolbar-less layout, the row_price_detail row
 * layout and a fixed row height of 88 dp.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx

class PriceDetailFragment: BasePriceListFragment() {

    override fun heightForRow(index: Int): Int {
        return 88.dpToPx()
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list_wo_toolbar
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_price_detail
    }
}
