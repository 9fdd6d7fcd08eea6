/*
 * Shows the filter's currency pair as a name looked up with symbol from currencyPairCode, in a
 * selectable row with a next-arrow accessory.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.symbol
import android.widget.ImageView

class InquiryFilterSymbolRow : InquiryFilterRow {

    constructor(context: Context) : super(context) {
        canSelectRow = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        canSelectRow = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        canSelectRow = true
    }

    var accessoryImageView: ImageView? = null

    override fun onUpdateFilter() {
        super.onUpdateFilter()
        getValueTextView()?.apply {
            // Falls back to the localized "All" both when no code is set and when symbol yields no
            // match or no name.
            text = filter?.currencyPairCode?.let {
                symbol(it)?.name
            } ?: getLocalized("All")
        }
        // Selection is off while the filter is editable-only; the constructors turn it on after
        // the base setup has disabled it.
        canSelectRow = !(filter?.isOnlyEditable ?: false)
    }

    override fun onInitRow() {
        super.onInitRow()

        getTitleTextView()?.apply {
            text = getLocalized("InquiryFilterSymbol")
        }

        accessoryImageView = findViewById(R.id.accessory)
        accessoryImageView?.apply {
            setImageResource(R.drawable.img_next)
        }
    }
}
