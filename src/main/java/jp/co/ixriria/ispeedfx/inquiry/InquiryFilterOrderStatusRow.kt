/*
 * Shows the filter's order status label, or the localized "All" when none is set, as a selectable
 * row with a next-arrow accessory.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class InquiryFilterOrderStatusRow : InquiryFilterRow {

    /**
     * The base constructor has just set canSelectRow to false, so each constructor turns selection
     * back on.
     */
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

    // フィルタ情報の更新
    override fun onUpdateFilter() {
        getValueTextView()?.apply {
            text = filter?.orderStatus?.labelString ?: getLocalized("All")
        }
        // Selection is withdrawn again while the filter is editable-only.
        canSelectRow = !(filter?.isOnlyEditable ?: false)
    }

    override fun onInitRow() {
        super.onInitRow()

        getTitleTextView()?.apply {
            text = getLocalized("InquiryFilterStatus")
        }

        accessoryImageView = findViewById(R.id.accessory)
        accessoryImageView?.apply {
            setImageResource(R.drawable.img_next)
        }
    }
}
