/*
 * Non-selectable row holding the order execute button, whose label is picked from localized keys
 * by demo login and by whether the order is a cancellation.
 */
package jp.co.ixriria.ispeedfx.order.confirm_row

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class OrderConfirmExecuteRow : OrderConfirmBaseRow {
    var executeButton: Button? = null

    /**
     * Changing it relabels the button at once; assign it after onInitRow has found the button, or
     * the text is not set here and onInitRow later writes the non-cancel label anyway.
     */
    var isCancel = false
        set(value) {
            field = value
            val label = if (value) {
                if (App.isDemoLogin()) "ExecuteCancelOrderForDemo".getLocalized() else "ExecuteCancelOrder".getLocalized()
            } else {
                if (App.isDemoLogin()) "ExecuteOrderForDemo".getLocalized() else "ExecuteOrder".getLocalized()
            }
            executeButton?.text = label
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        canSelectRow = false
        executeButton = findViewById(R.id.execute)
        executeButton?.text = if (App.isDemoLogin()) "ExecuteOrderForDemo".getLocalized() else "ExecuteOrder".getLocalized()
    }
}
