/*
 * Provides a filter row whose segmented control picks All, Sell or Buy and keeps it in step with
 * `filter.buySell`. Index 0 means no buy/sell filter, 1 means sell, and 2 means buy, and this
 * mapping is used in both directions. `onInitRow` sets up the labels and listener.
 * `onUpdateFilter` copies the filter into the control, and `onChangeSegmented` writes the user's
 * choice back and notifies listeners.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class InquiryFilterBuySellRow : InquiryFilterRow, SegmentedControl.Listener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    /**
     * Looked up on each access. If the value view is not a `SegmentedControl`, this is null and
     * every update to it is skipped.
     */
    private val segmented : SegmentedControl?
        get() {
            return getValueView() as? SegmentedControl
        }

    override fun onUpdateFilter() {
        super.onUpdateFilter()

        val buySell = filter?.buySell
        segmented?.apply {
            // Any value other than BUY or SELL, including null, selects "All".
            selectedIndex = when (buySell) {
                BuySellCode.BUY -> {
                    2
                }
                BuySellCode.SELL -> {
                    1
                }
                else -> {
                    0
                }
            }
            // Disabled when the filter allows only editable changes. A null filter leaves the
            // control enabled.
            isEnabled = !(this@InquiryFilterBuySellRow.filter?.isOnlyEditable ?: false)
        }
    }

    override fun onInitRow() {
        super.onInitRow()

        getTitleTextView()?.setText("InquiryFilterBuySell".getLocalized())

        segmented?.apply {
            // The item order must match the index mapping in `onUpdateFilter` and
            // `onChangeSegmented`.
            items = listOf(
                    "All".getLocalized(),
                    "Sell".getLocalized(),
                    "Buy".getLocalized()
            )
            listener = this@InquiryFilterBuySellRow
        }
    }

    override fun onChangeSegmented(segmented: SegmentedControl) {
        // Index 0, or any index outside the mapping, clears the buy/sell filter to null.
        filter?.buySell = when (segmented.selectedIndex) {
            1 -> BuySellCode.SELL
            2 -> BuySellCode.BUY
            else -> null
        }
        notifyFilterChanged()
    }
}
