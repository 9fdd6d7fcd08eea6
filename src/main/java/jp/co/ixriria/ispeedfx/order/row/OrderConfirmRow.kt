/*
 * Sets up the row's confirm button with its localized label and its enabled state, and makes a
 * click report onTapConfirm to the row listener.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class OrderConfirmRow : OrderRow {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var confirmButton: Button? = null

    override fun onInitRow() {
        super.onInitRow()

        this.confirmButton = findViewById(R.id.confirm)

        this.confirmButton?.let {
            // The key gains the ForDemo suffix when App.isDemoLogin() is true, and it is chosen
            // once here: a demo session shows the text for ConfirmOrderForDemo and a normal
            // session the text for ConfirmOrder.
            it.text = "ConfirmOrder${if (App.isDemoLogin()) "ForDemo" else ""}".getLocalized()
        }

        this.confirmButton?.apply {
            // This copies a flag set before the button was found, because at that time the setter
            // could only store it.
            isEnabled = this@OrderConfirmRow.isEnabledConfirmButton
            setOnClickListener {
                orderRowListener?.onTapConfirm(row = this@OrderConfirmRow)
            }
        }
    }

    var isEnabledConfirmButton = false
        set(value) {
            field = value
            this.confirmButton?.isEnabled = value
        }
}
