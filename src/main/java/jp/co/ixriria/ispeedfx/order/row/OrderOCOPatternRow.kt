/*
 * A row that lets the user pick one of four OCO order patterns from a segmented control. onInitRow
 * sets the localized title, fills the control's four items and registers a listener that reports
 * each change to orderRowListener. The ocoPattern property converts between the control's selected
 * index and OCOPattern values in both directions.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.OCOPattern

/**
 * OCOパターン
 */
class OrderOCOPatternRow : OrderRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    var ocoPatternSegmented: SegmentedControl? = null

    override fun onInitRow() {
        super.onInitRow()
        titleLabel?.text = getLocalized("OrderPattern")
        ocoPatternSegmented = findViewById(R.id.segmented)

        ocoPatternSegmented?.also {
            // The order of these items fixes the indexes 0 to 3 used by ocoPattern, so reordering
            // this list means changing both its getter and its setter.
            it.items =
                listOf(
                    getLocalized("OrderOCOSellSell"),
                    getLocalized("OrderOCOBuyBuy"),
                    getLocalized("OrderOCOLimitSellBuy"),
                    getLocalized("OrderOCOStopSellBuy")
                )
        }

        ocoPatternSegmented?.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // The row itself is passed on, so the listener reads the new choice through
                // ocoPattern.
                orderRowListener?.onChangeOCOPattern(this@OrderOCOPatternRow)
            }
        }
    }

    /**
     * OCOパターン
     */
    var ocoPattern: OCOPattern?
        get() = when (ocoPatternSegmented?.selectedIndex) {
            0 -> OCOPattern.SELL_SELL
            1 -> OCOPattern.BUY_BUY
            2 -> OCOPattern.LIMIT_SELL_BUY
            3 -> OCOPattern.STOP_SELL_BUY
            else -> null
        }
        set(value) {
            // A null value maps to a null index, and the getter likewise returns null for any
            // index outside 0 to 3.
            ocoPatternSegmented?.selectedIndex = when (value) {
                OCOPattern.SELL_SELL -> 0
                OCOPattern.BUY_BUY -> 1
                OCOPattern.LIMIT_SELL_BUY -> 2
                OCOPattern.STOP_SELL_BUY -> 3
                else -> null
            }
        }

}
