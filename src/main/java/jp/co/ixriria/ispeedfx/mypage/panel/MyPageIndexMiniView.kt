/*
 * Draws a one-by-one My Page panel with a market index's name, update time, current value and
 * delay label, and lets subclasses replace the drawing by overriding onDrawIndex. start clears the
 * held row, reads the index code from the panel's parameters (storing INDEX_NK225 when none is
 * set) and asks the listener for that index's data. setIndexData stores the returned row and
 * invalidates, so the next onDraw repaints from indexRow. The drawing reads both indexRow and the
 * parameters on every pass. When the login status is not LIVE, only the index name is shown and
 * the other areas show IllegalValueString or nothing.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.IllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.moveX
import jp.co.ixriria.ispeedfx.foundation.extension.moveY
import jp.co.ixriria.ispeedfx.foundation.extension.setMargin
import jp.co.ixriria.ispeedfx.foundation.extension.toRectF
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.fxapi.HycosGetIndexes
import jp.co.ixriria.ispeedfx.fxapi.getCategory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DelayFlag
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexCategory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.StoreKeys

open class MyPageIndexMiniView: MyPageItemView {

    /**
     * Panel metadata: a one-by-one grid cell inflated from mypage_item_index_mini.
     */
    class Item : MyPageItem() {
        override val siteCatalyst: String
            get() = "indexMini"

        override val title: String
            get() = "MyPageIndexMini".getLocalized()

        override val gxSize: Int
            get() = 1

        override val gySize: Int
            get() = 1

        override val layoutID: Int
            get() = R.layout.mypage_item_index_mini
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * One Paint is shared by every drawing step here and in subclasses, so each step sets the
     * color and text size it needs before drawing.
     */
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Builds all display strings first, then draws four areas by reusing and mutating a single
     * Rect, so each area's position depends on the moves made before it.
     */
    open fun onDrawIndex(canvas: Canvas) {
        val isLive = App.loginStatus == LoginStatus.LIVE

        //指数名
        val indexNameValue = getIndexNameString() ?: IllegalValueString
        //指数日付
        val indexDateValue: String = indexRow?.let{
            // A lastUpdate of 0 counts as no timestamp, and a null result from toStringMDHM also
            // falls back to IllegalValueString.
            val timestamp = it.lastUpdate
            ( if (timestamp == 0L) IllegalValueString else timestamp.toStringMDHM() ) ?: IllegalValueString
        } ?: IllegalValueString
        //遅延フラグラベル
        val delayLabel: String = getDelayFlag()?.labelString ?: ""
        //現在値
        val indexValue: String = getValue() ?: IllegalValueString

        val indexNameAreaValue: String
        val indexDateAreaValue: String
        val indexValueAreaValue: String
        val delayLabelAreaValue: String

        // Outside LIVE login, the date, value and delay label are masked even when a row is
        // loaded.
        if (isLive) {
            indexNameAreaValue = indexNameValue
            indexDateAreaValue = indexDateValue
            indexValueAreaValue = indexValue
            delayLabelAreaValue = delayLabel
        }
        else {
            indexNameAreaValue = indexNameValue
            indexDateAreaValue = IllegalValueString
            indexValueAreaValue = IllegalValueString
            delayLabelAreaValue = ""
        }
        //マージン
        val margin = 5.dpToPx()
        //領域
        val halfWidth = width/2
        // For example, a 300 by 100 px panel gives halfWidth 150 and halfHeight 50.
        val halfHeight = height/2
        //指数名エリア
        var left: Rect = Rect(0, 0, width-40.dpToPx(), halfHeight)
                                          .setMargin(margin)
        paint.textSize = 16.dpToPxFloat()
        paint.color = Skin.basic
        canvas.drawTextInRect(indexNameAreaValue, left, CanvasTextAlignment.LEFT_MIDDLE, paint)
        //指数日付エリア
        left.right = halfWidth
        left.moveY(halfHeight)
        canvas.drawTextInRect(indexDateAreaValue, left, CanvasTextAlignment.LEFT_MIDDLE, paint)
        //現在値エリア
        left.moveX(halfWidth)
        left.right -= 2.dpToPx()//余白
        canvas.drawTextInRect(indexValueAreaValue, left, CanvasTextAlignment.RIGHT_MIDDLE, paint)
        //遅延フラグラベルエリア
        left.moveY(-halfHeight)
        left.left = left.right - 40.dpToPx()
        left.top = 2.dpToPx()
        left.bottom = halfHeight / 2
        paint.color = Color.YELLOW
        canvas.drawRoundRect(left.toRectF(), 2.dpToPxFloat(), 2.dpToPxFloat(), paint)
        // The label text size follows the box: at height 100 px, bottom is 25, so the text is 17.5
        // px.
        paint.textSize = left.bottom * 0.7f
        paint.color = Color.BLACK
        canvas.drawTextInRect(delayLabelAreaValue, left, CanvasTextAlignment.CENTER_MIDDLE, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The base view draws first, then the overridable hook draws the index content on top.
        this.onDrawIndex(canvas)
    }

    /**
     * Null means no data yet; the drawing then shows placeholders.
     */
    var indexRow: HycosGetIndexes.Row? = null

    /**
     * Clears the old row before requesting new data, so the panel shows placeholders until
     * setIndexData arrives. A stored code that fromCodeString cannot resolve yields null, and then
     * no request is sent.
     */
    override fun start() {
        super.start()
        clear()
        stop()

        //既定の指数
        var indexName: IndexName? = IndexName.INDEX_NK225
        //引数から復元する
        val parameterIndexName = parameters[StoreKeys.INDEX] as? String
        if (parameterIndexName != null) {
            indexName = IndexName.fromCodeString(parameterIndexName)
        }
        //引数が無ければ既定の指数を保存する
        if (parameterIndexName == null) {
            // Saving the default means getIndexName, which reads only the parameters, resolves the
            // same index later.
            parameters[StoreKeys.INDEX] = IndexName.INDEX_NK225.codeString
        }

        indexName?.let {
            listener?.onRequestIndexData(this, it)
        }
    }

    override fun stop() {
        super.stop()
    }

    private fun clear() {
        indexRow = null
        invalidate()
    }

    /**
     * Called with the requested row; invalidate schedules a redraw with it.
     */
    override fun setIndexData(indexData: HycosGetIndexes.Row) {
        indexRow = indexData
        invalidate()
    }

    fun getIndexNameString(): String? {
        return getIndexName()?.labelString
    }

    fun getIndexName(): IndexName? {
        val parameterIndexName = parameters[StoreKeys.INDEX] as? String
        return IndexName.fromCodeString(parameterIndexName)
    }

    fun getDelayFlag(): DelayFlag? {
        return this.indexRow?.delayFlag
    }

    /**
     * Without a row, returns IllegalValueString. For BOND rows it shows the yield with "%"
     * appended (a null yield becomes IllegalValueString followed by "%"). Otherwise the close
     * string is split at "." and the integer part goes through getComma. For example, "38123.45"
     * gives getComma of 38123 followed by ".45".
     */
    fun getValue(): String? {
        //現在値 or 利回り
        val row = this.indexRow?: return IllegalValueString
        return if (IndexCategory.BOND == row.getCategory()) {
            //利回りの時
            "${this.indexRow?.yield ?: IllegalValueString}%"
        }
        else {
            //現在値
            this.indexRow?.close?.let {
                try {
                    val split = it.split(".")
                    val open = split[0].toInt().getComma()
                    if (2 <= split.size) {
                        "$open.${split[1]}"
                    } else {
                        open
                    }
                } catch (e: NumberFormatException) {
                    // An integer part that is not a number or is beyond Int range, such as
                    // "3000000000", ends up here.
                    IllegalValueString
                }
            } ?: IllegalValueString
        }
    }

    /**
     * Both flags are always true, marking this panel as configurable through the index settings.
     */
    override fun hasConfig(): Boolean {
        return true
    }

    override fun useIndexesConfig(): Boolean {
        return true
    }
}
