/*
 * Base row for the inquiry filter list. Assigning filter or itemType immediately calls the
 * matching open hook, which subclasses override to redraw. Subclasses report user edits through
 * notifyFilterChanged to the attached FilterListener. Rows start non-selectable, and skin updates
 * color the views found by the title and value tags.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.ROW_TITLE_TAG
import jp.co.ixriria.ispeedfx.ng.listview.ROW_VALUE_TAG

open class InquiryFilterRow : NGListRow {

    interface FilterListener {
        fun onFilterChanged(row: InquiryFilterRow)
        fun onCommit(row: InquiryFilterRow)
    }

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    var filterListener: FilterListener? = null
    var itemType: InquiryFilterRowSet.ItemType? = null
        set(value) {
            field = value
            onUpdateItemType()
        }
    /**
     * The setter keeps the given reference, so rows edit that same object in place. Any
     * reassignment, even of the same object, reruns onUpdateFilter.
     */
    var filter: InquiryFilter? = null
        set(value) {
            field = value
            onUpdateFilter()
        }

    private fun setup() {
        // タッチを無効に設定
        canSelectRow = false
    }

    protected fun notifyFilterChanged() {
        filterListener?.onFilterChanged(this)
    }

    protected open fun onUpdateItemType() {
    }

    protected open fun onUpdateFilter() {
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        findViewWithTag<TextView>(ROW_TITLE_TAG)?.apply {
            setTextColor(Skin.basic)
        }
        // A TextView value gets the light text color. Any other value view, such as a segmented
        // control, restyles itself through updateSkin.
        when (val value = findViewWithTag<View>(ROW_VALUE_TAG)) {
            is TextView -> value.setTextColor(Skin.light)
            else -> if (value != null) {
                value.updateSkin()
            }
        }
    }
}
