/*
 * Blank spacer row for the filter list; apart from the base row behavior it only draws its border
 * transparent.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

class InquiryFilterPaddingRow : InquiryFilterRow {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        borderColor = Color.TRANSPARENT
    }
}
