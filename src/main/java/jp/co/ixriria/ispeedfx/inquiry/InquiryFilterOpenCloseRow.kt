/*
 * Shows a three-way segmented choice bound to the filter's openClose value. A tap flows through
 * onChangeSegmented into the shared filter and then out through notifyFilterChanged. A newly
 * assigned filter flows back through onUpdateFilter. onInitRow must run first so the control has
 * its items and this row as its listener.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode

class InquiryFilterOpenCloseRow : InquiryFilterRow, SegmentedControl.Listener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /*【SegmentedControl.Listener】*/

    override fun onChangeSegmented(segmented: SegmentedControl) {
        // Segment 0 ("All") or any other index sets null. With no filter nothing is written, but
        // listeners are still notified.
        filter?.openClose = when (segmented.selectedIndex) {
            1 -> OpenCloseKbnCode.OPEN
            2 -> OpenCloseKbnCode.CLOSE
            else -> null
        }
        notifyFilterChanged()
    }

    /*【InquiryFilterRow】*/

    private val segmented: SegmentedControl? get() = getValueView() as? SegmentedControl

    // フィルタ情報の更新
    override fun onUpdateFilter() {
        val openClose: OpenCloseKbnCode? = filter?.openClose
        segmented?.apply {
            selectedIndex = when (openClose) {
                OpenCloseKbnCode.OPEN -> 1
                OpenCloseKbnCode.CLOSE -> 2
                else -> 0
            }
            // Locked for editable-only filters; a null filter counts as not restricted.
            isEnabled = !(filter?.isOnlyEditable ?: false)
        }
    }

    override fun onInitRow() {
        super.onInitRow()

        getTitleTextView()?.apply {
            text = getLocalized("InquiryFilterOrderType")
        }

        segmented?.apply {
            items = listOf(getLocalized("All"), getLocalized("OrderNew"), getLocalized("SettlementOrder"))
            listener = this@InquiryFilterOpenCloseRow
        }
    }
}
