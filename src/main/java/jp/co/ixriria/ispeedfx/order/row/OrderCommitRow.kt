/*
 * Declares an order row that holds a commit button field; onInitRow only runs the base setup and
 * does not look up or wire the button.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class OrderCommitRow : OrderRow {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var commitButton: Button? = null

    override fun onInitRow() {
        super.onInitRow()
    }
}
