/*
 * Serves as the base for inquiry detail screens. It uses the generic list layout, gives every row
 * the inquiry detail row layout and the fixed `InquiryDetailRow.rowHeight`, shows a text title,
 * and enables back navigation.
 */
package jp.co.ixriria.ispeedfx.inquiry

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment

abstract class InquiryDetailFragment : NGListFragment() {

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_inquiry_detail
    }

    override fun heightForRow(index: Int): Int {
        return InquiryDetailRow.rowHeight
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

}
