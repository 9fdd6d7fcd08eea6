/*
 * Draws a two-by-one variant of the index panel. It reuses the parent's data loading, parameters
 * and value formatting, and replaces only onDrawIndex. The left half shows the name above the
 * update time. The right half shows the value above a day-difference mark and the change rate,
 * with the delay label in a 40dp strip at the top-right. The same LIVE login check masks
 * everything except the name.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.IllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.moveX
import jp.co.ixriria.ispeedfx.foundation.extension.moveY
import jp.co.ixriria.ispeedfx.foundation.extension.setMargin
import jp.co.ixriria.ispeedfx.foundation.extension.toRectF
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.drawDayDiffMark
import jp.co.ixriria.ispeedfx.ng.LoginStatus

/**
 * マイページ横戦パネル
 */
class MyPageIndexRowView: MyPageIndexMiniView {

    /**
     * Panel metadata: two grid cells wide and one high, inflated from mypage_item_index_row.
     */
    class Item : MyPageItem() {
        override val siteCatalyst: String
            get() = "indexRow"

        override val title: String
            get() = "MyPageIndexRow".getLocalized()

        override val gxSize: Int
            get() = 2

        override val gySize: Int
            get() = 1

        override val layoutID: Int
            get() = R.layout.mypage_item_index_row
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The raw change-rate string from the row, or IllegalValueString when no row is loaded.
     */
    val changeRate: String
        get() = indexRow?.changeRate ?: IllegalValueString

    override fun onDrawIndex(canvas: Canvas) {
        val isLive = App.loginStatus == LoginStatus.LIVE

        //指数名
        val indexNameValue = getIndexNameString() ?: IllegalValueString
        //指数日付
        val indexDateValue: String = indexRow?.let{
            val timestamp = it.lastUpdate
            ( if (timestamp == 0L) IllegalValueString else timestamp.toStringMDHM() ) ?: IllegalValueString
        } ?: IllegalValueString
        //変化率
        val indexChangeRateValue: String = changeRate
        //遅延フラグラベル
        val delayLabel: String = getDelayFlag()?.labelString ?: ""
        //現在値
        val indexValue: String = getValue() ?: IllegalValueString

        val indexNameAreaValue: String
        val indexDateAreaValue: String
        val changeRateAreaValue: String
        val indexValueAreaValue: String
        val delayLabelAreaValue: String

        if (isLive) {
            indexNameAreaValue = indexNameValue
            indexDateAreaValue = indexDateValue
            // "%" is appended only to a real value, so the placeholder is never shown as a
            // percentage.
            changeRateAreaValue = if (indexChangeRateValue.equals(IllegalValueString)) indexChangeRateValue else "${indexChangeRateValue}%"
            indexValueAreaValue = indexValue
            delayLabelAreaValue = delayLabel
        }
        else {
            indexNameAreaValue = indexNameValue
            indexDateAreaValue = IllegalValueString
            changeRateAreaValue = IllegalValueString
            indexValueAreaValue = IllegalValueString
            delayLabelAreaValue = ""
        }

        //指数名エリア, 指数日付エリア, 変化率エリア, 事項値エリア、遅延フラグラベルエリアと描画していく
        //マージン
        val margin = 5.dpToPx()
        //遅延フラグラベルエリアの幅
        val dayDiffWidth = 40.dpToPx()
        //領域
        val width = width
        val height = height
        // 30dp is removed before halving: a 400 px wide panel at density 1 gives halfWidth 185,
        // and a height of 100 gives halfHeight 50.
        val halfWidth = ((width - 30.dpToPx())/2)
        val halfHeight = height/2
        //指数名エリア
        var left = Rect(0, 0, halfWidth, halfHeight).setMargin(margin)
        paint.color = Skin.basic
        paint.textSize = 16.dpToPxFloat()
        canvas.drawTextInRect(indexNameAreaValue, left, CanvasTextAlignment.LEFT_MIDDLE, paint)
        //指数日付エリア
        left.moveY(halfHeight)
        canvas.drawTextInRect(indexDateAreaValue, left, CanvasTextAlignment.LEFT_MIDDLE, paint)
        //変化率エリア
        left.moveX(halfWidth)
        // The mark occupies a slot halfHeight wide starting at halfWidth. With the numbers above,
        // it spans 185 to 235 horizontally and 55 to 98 vertically.
        val markRight = halfWidth + halfHeight
        val changeRateRect = Rect(halfWidth, 5.dpToPx() + halfHeight, markRight, height - 2.dpToPx())
        canvas.drawDayDiffMark(changeRateRect, 0f, paint)
        // The mark's rect is reused for the change-rate text, running from the mark's right edge
        // to valueRight (400 - 40 = 360).
        changeRateRect.left = markRight
        val valueRight = width - dayDiffWidth
        changeRateRect.right = valueRight
        canvas.drawTextInRect(changeRateAreaValue, changeRateRect, CanvasTextAlignment.RIGHT_MIDDLE, paint)
        //指数値エリア
        left = Rect(halfWidth, 0, valueRight - 2.dpToPx(), halfHeight)
        paint.textSize = 16.dpToPxFloat()
        canvas.drawTextInRect(indexValueAreaValue, left, CanvasTextAlignment.RIGHT_MIDDLE, paint)
        //遅延フラグ
        left = Rect(valueRight, 2.dpToPx(), width, halfHeight / 2)
        paint.color = Color.YELLOW
        canvas.drawRoundRect(left.toRectF(), 2.dpToPxFloat(), 2.dpToPxFloat(), paint)
        paint.textSize = left.bottom * 0.7f
        paint.color = Color.BLACK
        canvas.drawTextInRect(delayLabelAreaValue, left, CanvasTextAlignment.CENTER_MIDDLE, paint)
    }
}
