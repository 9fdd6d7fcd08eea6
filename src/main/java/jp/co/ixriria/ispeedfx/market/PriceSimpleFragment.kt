/*
 * Price list whose rows are all 44dp high, inflated from row_price_simple inside a layout without
 * a toolbar; other behaviour comes from BasePriceListFragment.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx

public class PriceSimpleFragment : BasePriceListFragment() {

    override fun heightForRow(index: Int): Int {
        return dpToPx(44)
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_price_simple
    }

    public override val layoutID: Int get() {
        return R.layout.fragment_generic_list_wo_toolbar
    }

}
