package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet

/**
 * 余力・注文可否のメッセージを表示する注文行
 * The message view (R.id.message) is looked up and filled by StreamingFragment.
 */
class OrderUsableMarginRow : OrderRow {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
