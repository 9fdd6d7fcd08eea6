/*
 * A section header row that shows a main title and a sub-title naming the sell or buy side. Both
 * labels show a placeholder until title or buySellMark is set. Skin updates color the background
 * and main title, while the sub-title color follows the side.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class OrderTitleRow : OrderRow {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var mainTitleLabel: TextView? = null
    var subTitleLabel: TextView? = null

    override fun onInitRow() {
        super.onInitRow()

        mainTitleLabel = findViewById(R.id.main_title)
        subTitleLabel = findViewById(R.id.sub_title)
        // The placeholder stays until title or buySellMark overwrites it.
        mainTitleLabel?.text = illegalValueString
        subTitleLabel?.text = illegalValueString
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        setBackgroundColor(ContextCompat.getColor(context, R.color.OrderSectionHeaderBackgroundColor))
        // Only the main title is colored here; the sub-title color is set by the buySellMark
        // setter.
        mainTitleLabel?.setTextColor(ContextCompat.getColor(context, R.color.OrderSectionHeaderForegroundColor))
    }

    override fun markWidth(): Int {
        // Replaces the base row's mark width with 20 dp converted to pixels.
        return dpToPx(20)
    }

    override var buySellMark: BuySellCode?
        get() = super.buySellMark
        set(value) {
            // The base class stores the value first; the labels are then updated from the same
            // value.
            super.buySellMark = value
            when (value) {
                BuySellCode.SELL -> {
                    subTitleLabel?.text = "Sell".getLocalized()
                    subTitleLabel?.setTextColor(Skin.sell)
                }
                BuySellCode.BUY -> {
                    subTitleLabel?.text = "Buy".getLocalized()
                    subTitleLabel?.setTextColor(Skin.buy)
                }
                else -> {
                    // A null side only resets the color, so the previous text, either the
                    // placeholder or Buy/Sell, stays shown.
                    subTitleLabel?.setTextColor(Skin.basic)
                }
            }
        }

    /**
     * Reads back the label text; it is null when the label was not found at init.
     */
    var title: String?
        get() = mainTitleLabel?.text?.toString()
        set(value) {
            mainTitleLabel?.text = value
        }
}
