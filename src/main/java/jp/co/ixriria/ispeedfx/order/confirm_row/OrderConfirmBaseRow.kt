/*
 * Common base class for the order confirmation rows; it adds nothing to NGListRow beyond the three
 * constructors its subclasses chain through.
 */
package jp.co.ixriria.ispeedfx.order.confirm_row

import android.content.Context
import android.util.AttributeSet

import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

open class OrderConfirmBaseRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
