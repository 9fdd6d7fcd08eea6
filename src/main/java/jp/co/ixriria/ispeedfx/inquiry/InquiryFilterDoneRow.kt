/*
 * Provides the filter panel's final row, which holds a Decide button. Each constructor sets
 * `borderColor` to 0. `onInitRow` finds the button, labels it, and makes a click call `onCommit`
 * on the filter listener with this row.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class InquiryFilterDoneRow : InquiryFilterRow {

    constructor(context: Context) : super(context) {
        borderColor = 0
    }
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        borderColor = 0
    }
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        borderColor = 0
    }

    var doneButton : Button? = null

    override fun onInitRow() {
        super.onInitRow()

        doneButton = findViewById(R.id.done)
        doneButton?.apply {
            text = "Decide".getLocalized()
        }
        doneButton?.setOnClickListener {
            // `this` inside the click lambda is the row itself, not the button, so the listener
            // receives the `InquiryFilterDoneRow`.
            filterListener?.onCommit(this)
        }
    }

}
