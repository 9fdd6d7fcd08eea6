/*
 * Provides a non-selectable list row for detail screens, with `canSelectRow` turned off in every
 * constructor. Its height is 40dp, converted to pixels once when the companion object is first
 * used.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.GenericRow

class InquiryDetailRow : GenericRow {

    constructor(context: Context) : super(context) {
        this.canSelectRow = false
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.canSelectRow = false
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        this.canSelectRow = false
    }

    companion object {
        /**
         * Computed once and shared by every detail fragment through `heightForRow`.
         */
        val rowHeight : Int = 40.dpToPx()
    }
}
