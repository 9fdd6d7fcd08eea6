/*
 * Base row for the order screen. It carries a listener that subclasses use to report edits and
 * taps, an item type, and an optional buy/sell mark. Setting the mark invalidates the view, so
 * onDraw first lets the parent draw and then fills a strip from the left edge, markWidth() pixels
 * wide and the full row height, in the sell or buy skin colour. A null mark draws no strip. Every
 * constructor turns off row selection.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.ROW_TITLE_TAG
import jp.co.ixriria.ispeedfx.order.OrderItemType

/**
 * 注文画面に表示する行を表現する基底クラス
 */
open abstract class OrderRow :
        NGListRow {

    interface OrderRowListener {
        fun onChangeBuySell(row: OrderBuySellRow)
        fun onChangeOCOPattern(row: OrderOCOPatternRow)
        fun onChangeRate(row: OrderRateRow)
        fun onChangeOrderParameter(row: OrderParameterRow)
        fun onChangeQuantity(row: OrderQuantityRow)
        fun onTapConfirm(row: OrderConfirmRow)
        fun onChangeExecutionCondition(row: OrderExecutionConditionRow)
        fun onChangeSlippage(row: OrderSlippageRow)
        fun onTapStreamingOrder(row: OrderRow, buySell: BuySellCode, rate: Double)
        fun onTapStreamingOrderLock(row: OrderStreamingOrderLockRow)
        fun onChangeStreamingOCO(row: OrderRow)
        fun onTapChartPriceSet(row: OrderChartPriceSetRow)
        fun onTapAllSettlementOrder(row: OrderRow)
    }

    /**
     * Reused on every draw; colour and style are reset before each strip is painted.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var orderRowListener: OrderRowListener? = null

    var itemType : OrderItemType = OrderItemType.NO_SET

    /**
     * 買い/売りマークの方向
     * サブクラスは必要に応じてオーバーライドしてください
     */
    open var buySellMark: BuySellCode? = null
        set(value) {
            field = value
            // The redraw makes a new mark, or its removal, show at once.
            invalidate()
        }

    constructor(context: Context) : super(context) {
        canSelectRow = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        canSelectRow = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        canSelectRow = false
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        titleLabel?.setTextColor(ContextCompat.getColor(context, R.color.OrderTitleText))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // With no mark set, only the parent's drawing happens.
        val buySell = buySellMark ?: return

        paint.color = when (buySell) {
            BuySellCode.SELL -> Skin.sell
            BuySellCode.BUY -> Skin.buy
        }
        paint.style = Paint.Style.FILL
        canvas.drawRect(Rect(0, 0, markWidth(), height), paint)
    }

    /**
     * Subclasses may override this to change the strip width; onDraw reads it on each draw.
     */
    open fun markWidth(): Int {
        return 4.dpToPx()
    }

    /**
     * Looked up by tag on each access, so it is null whenever the row holds no view tagged
     * ROW_TITLE_TAG.
     */
    val titleLabel: TextView?
        get() = findViewWithTag<TextView>(ROW_TITLE_TAG)

}
