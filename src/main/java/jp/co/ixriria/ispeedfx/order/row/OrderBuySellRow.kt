/*
 * Wraps a two-segment control that picks sell or buy for an order, mapping its selected index to a
 * BuySellCode and back. onInitRow finds the control, fills its labels and reports each segment
 * change to the row listener as onChangeBuySell. Until onInitRow has run, the control is null, so
 * buySell reads as null and writes to it are ignored.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class OrderBuySellRow : OrderRow {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var buySellSegmented: SegmentedControl? = null

    override fun onInitRow() {
        super.onInitRow()

        titleLabel?.text = "BuySell".getLocalized()

        this.buySellSegmented = findViewById(R.id.segmented)
        this.buySellSegmented?.apply {
            // The item order fixes the mapping used by buySell: index 0 is Sell and index 1 is
            // Buy.
            items = listOf("Sell".getLocalized(), "Buy".getLocalized())
            listener = (object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    orderRowListener?.onChangeBuySell(this@OrderBuySellRow)
                }
            })
        }
    }

    var buySell: BuySellCode?
        get() {
            val index = this.buySellSegmented?.selectedIndex
            // Any other index, including no selection, gives null.
            return when (index) {
                0 -> BuySellCode.SELL
                1 -> BuySellCode.BUY
                else -> null
            }
        }
        set(value) {
            val index = when (value) {
                BuySellCode.SELL -> 0
                BuySellCode.BUY -> 1
                else -> null
            }
            // A null value passes a null index to the control.
            this.buySellSegmented?.selectedIndex = index
        }
}
