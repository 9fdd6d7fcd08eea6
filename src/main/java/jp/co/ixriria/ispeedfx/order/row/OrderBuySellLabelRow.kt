/*
 * Shows an order's buy or sell side as a label coloured by side, under a title set to the
 * localized "BuySell" text when the row is initialised. Assigning buySell updates the label text
 * and colour immediately.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class OrderBuySellLabelRow : OrderRow {

    var buySell: BuySellCode? = null
        set(value) {
            // The value is stored even when the label view is missing. A null value gives the
            // label null text and the basic colour.
            field = value
            var buySellLabel = this.buySellLabel
            if (buySellLabel != null) {
                buySellLabel.text = value?.labelString
                buySellLabel.setTextColor(when (value) {
                    BuySellCode.BUY -> {
                        Skin.buy
                    }
                    BuySellCode.SELL -> {
                        Skin.sell
                    }
                    else -> {
                        Skin.basic
                    }
                })
            }
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * The label is looked up by id on every access rather than cached. It is null when the layout
     * has no option_title view.
     */
    val buySellLabel: TextView?
        get() = findViewById<TextView>(R.id.option_title)

    override fun onInitRow() {
        super.onInitRow()
        this.titleLabel?.text = getLocalized("BuySell")
    }
}
