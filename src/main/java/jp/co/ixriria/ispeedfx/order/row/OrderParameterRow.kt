/*
 * A row for choosing an order's expiration (today, week or GTC) from a segmented control.
 * onInitRow sets the title, fills the items from each ExpirationCode's labelString and forwards
 * every selection change to orderRowListener, while expiration converts between index and code.
 * isOCO only switches the title text, and setEnabled passes the row's enabled state on to the
 * control.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode

/**
 * 期限/パラメータ行
 */
class OrderParameterRow : OrderRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    private var expirationSegmented: SegmentedControl? = null

    override fun onInitRow() {
        super.onInitRow()
        titleLabel?.text = getLocalized("OrderExpiration")
        expirationSegmented = findViewById(R.id.segmented)

        expirationSegmented?.also {
            // Indexes 0, 1 and 2 here must match the when branches in expiration's getter and
            // setter.
            it.items =
                listOf(
                    ExpirationCode.TODAY.labelString,
                    ExpirationCode.WEEK.labelString,
                    ExpirationCode.GTC.labelString
                )
        }

        expirationSegmented?.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                orderRowListener?.onChangeOrderParameter(this@OrderParameterRow)
            }
        }
    }

    /**
     * 期限
     */
    var expiration: ExpirationCode?
        get() = when (expirationSegmented?.selectedIndex) {
            0 -> ExpirationCode.TODAY
            1 -> ExpirationCode.WEEK
            2 -> ExpirationCode.GTC
            else -> null
        }
        set(value) {
            // A null expiration maps to a null index, and an index outside 0 to 2 reads back as
            // null.
            expirationSegmented?.selectedIndex = when (value) {
                ExpirationCode.TODAY -> 0
                ExpirationCode.WEEK -> 1
                ExpirationCode.GTC -> 2
                else -> null
            }
        }

    /**
     * OCOかどうかの判定
     */
    var isOCO: Boolean? = null
        set(value) {
            field = value
            // onInitRow always writes the plain expiration title, so isOCO must be set after
            // onInitRow for the OCO title to stay; set earlier, titleLabel is still null and only
            // the field is stored.
            titleLabel?.text = if (value == true) {
                getLocalized("OrderOCOExpiration")
            } else {
                getLocalized("OrderExpiration")
            }
        }

    /**
     * 行の有効/無効を設定する
     * @param enabled 有効にするかどうか
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A View's setEnabled does not reach its children, so the segmented control is switched
        // here to follow the row.
        expirationSegmented?.let {
            it.isEnabled = enabled
        }
    }
}
