/*
 * Shows a switch for the filter's isOnlyEditable flag and writes it back on click. A change is
 * then reported through notifyFilterChanged, and the screen uses this flag to block the selectors
 * and disable the date rows.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

/**
 * @brief 編集可能銘柄のみ.
 */
class InquiryFilterOnlyEditableRow : InquiryFilterRow {

    //! コンストラクタ.
    constructor(context: Context) : super(context)

    //! コンストラクタ.
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    //! コンストラクタ.
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    //----------------------------------------------------------------
    // Overrides (InquiryFilterRow)
    //----------------------------------------------------------------

    //! @copydoc InquiryFilterRow.onUpdateFilter
    override fun onUpdateFilter() {
        (getValueView() as? SwitchCompat)?.let {
            // The switch is checked only when the flag is true, so it is unchecked when there is
            // no filter.
            it.isChecked = (filter?.isOnlyEditable == true)
        }
    }

    //! @copydoc InquiryFilterRow.onInitRow
    override fun onInitRow() {
        super.onInitRow()

        getTitleTextView()?.text = "InquiryFilterOnlyEditable".getLocalized()
        (getValueView() as? SwitchCompat)?.let {
            // The switch's checked state after the click is copied into the filter, and only then
            // are listeners told about the change.
            it.setOnClickListener { _ ->
                this.filter?.isOnlyEditable = it.isChecked
                this.notifyFilterChanged()
            }
        }
    }
}
