/*
 * Lists prices as swap rows, each inflated from row_price_swap at a fixed 44 dp height, inside a
 * list layout that has no toolbar.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx

class PriceSwapFragment : BasePriceListFragment() {
    // region override methods
    override val layoutID: Int get() {
        return R.layout.fragment_generic_list_wo_toolbar
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_price_swap
    }

    override fun heightForRow(index: Int): Int {
        return 44.dpToPx()
    }
    // endregion
}
