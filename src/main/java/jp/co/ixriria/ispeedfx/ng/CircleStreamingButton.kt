/*
 * Draws a round streaming-rate button: the price split into three seven-segment text pieces, a
 * short-lived up or down arrow after each tick, and a DEMO label in demo logins. A press released
 * inside the circle posts a buy or sell order event. Setting rate records the tick direction,
 * passes the price and digit count to priceParts, redraws and schedules the arrow's reset. onDraw
 * first reads the view size and rebuilds the circle square, then places every piece at fixed
 * fractions of width and height, with text sizes scaled by the shorter side. The view tag picks
 * buy or sell, and a shared timestamp blocks touches on every instance for 500 ms after an
 * accepted order.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.PriceParts
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

import kotlin.math.hypot

import org.greenrobot.eventbus.EventBus

class CircleStreamingButton : Button {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * X coefficients are fractions of the view width and Y coefficients fractions of its height,
     * giving each text baseline origin; at width 300 the right piece starts at 0.615 × 300 = 184.5
     * px.
     */
    val LEFT_PART_POINT_X_COEFFICIENT = 0.3976216f
    val LEFT_PART_POINT_Y_COEFFICIENT = 0.38418117f

    val RIGHT_PART_POINT_X_COEFFICIENT = 0.615f
    val RIGHT_PART_POINT_Y_COEFFICIENT = 0.72f

    val CENTER_PART_POINT_X_COEFFICIENT = 0.235f
    val CENTER_PART_POINT_Y_COEFFICIENT = 0.72f

    /**
     * Used only on buy buttons whose leftPart has 2 or 3 characters; at width 300 they move the
     * left piece to 160 or 140 px instead of the default 119.3. The Y value is the same in all
     * three cases.
     */
    val LEFT_PART_POINT_X_COEFFICIENT_ONE_DIGITS = 0.53333336f
    val LEFT_PART_POINT_Y_COEFFICIENT_ONE_DIGITS = 0.38418117f

    val LEFT_PART_POINT_X_COEFFICIENT_TWO_DIGITS = 0.46666667f
    val LEFT_PART_POINT_Y_COEFFICIENT_TWO_DIGITS = 0.38418117f

    /**
     * Multiplied by standardLength (the shorter side); at 230 px the left, right and centre sizes
     * are about 21.3, 37.4 and 56.0 px, and a 5-character leftPart drops the left size to (0.0928
     * − 0.02) × 230 ≈ 16.8 px.
     */
    val LEFT_PART_SIZE_MAGNIFICATION = 0.09280743f
    val RIGHT_PART_SIZE_MAGNIFICATION = 0.16241299f
    val CENTER_PART_SIZE_MAGNIFICATION = 0.24347825f
    val RATE_TEXT_LENGTH_8_STRING_SIZE_PLUS = 0.02f

    /**
     * Arrow rectangle bounds as fractions of width and height. At 328 × 230 the sell arrow spans x
     * 205–250 and the buy arrow x 70–115, both over y 64–96.
     */
    val INDICATOR_LEFT_RECT_SELL_COEFFICIENT = 0.625f
    val INDICATOR_LEFT_RECT_Buy_COEFFICIENT = 0.21341464f

    val INDICATOR_TOP_RECT_COEFFICIENT = 0.27826086f


    val INDICATOR_RIGHT_RECT_SELL_COEFFICIENT = 0.7621951f
    val INDICATOR_RIGHT_RECT_BUY_COEFFICIENT = 0.35060975f

    val INDICATOR_BOTTOM_RECT_COEFFICIENT = 0.4173913f


    /**
     * How long an UP or DOWN arrow stays after the latest tick before run clears it.
     */
    private val DRAW_TIMEOUT_MILLIS = 1000L

    var buttonFrameWidthPx: Float = 0f//ボタンの幅
    var buttonFrameHeightPx: Float = 0f//ボタンの高さ

    /**
     * Set by setButtonCircleRect. The arrow block in onDraw declares locals named rectTopPoint and
     * rectBottomPoint that hide these two fields.
     */
    var rectRightPoint = 0f // 四角の右端Ｘ
    var rectTopPoint = 0f  // 四角の上端Ｙ
    var rectLeftPoint = 0f // 四角の左端Ｘ
    var rectBottomPoint = 0f // 四角の下端Ｙ

    /**
     * With value 1 every (1 - AREA_MAGNIFICATION) term is zero, so the rect is the centred square
     * whose side is the shorter dimension.
     */
    var AREA_MAGNIFICATION = 1 // サークルの描画範囲調整


    var standardLength = 0f//標準の長さ
    /**
     * Read by onTouchEvent for the hit test and set only in setButtonCircleRect, so it keeps the
     * size of the last draw.
     */
    var ariaRadius = 0f // サークルの半径



    /**
     * Posted by the rate setter; clears the arrow and redraws once the timeout passes with no
     * newer tick.
     */
    private val run: Runnable = Runnable {
        indicator = TickIndicator.NEUTRAL
        invalidate()
    }
    private val runFlash: Runnable = Runnable {
        setFlashing(false)
    }

    /**
     * Becomes UP or DOWN only in the rate setter, and only when both the old and new rate are
     * numbers.
     */
    private var indicator: TickIndicator = TickIndicator.NEUTRAL

    // 通貨ペアに合わせて小数桁数を更新する
    var currencyPairCode = 0
        set(value) {
            // If symbol returns null, decimalDigits keeps its previous value. The new count
            // reaches priceParts only at the next rate change, because only the rate setter copies
            // it.
            field = value
            symbol(currencyPairCode)?.let {
                decimalDigits = it.decimalDigits
            }
        }

    var isOrderLocked = false
        set(value) {
            // Redraws so the arrow switches between normal and disabled bitmaps.
            field = value
            invalidate()
        }

    var rate = Double.NaN
        set(value) {
            // A repeated value does nothing: no redraw and no restart of the reset timer. A NaN is
            // never equal to itself, so assigning NaN again still runs the rest.
            if (field == value) {
                return
            }
            // The first number after NaN, or a change to NaN, leaves the arrow as it was; 150.10
            // followed by 150.12 sets UP.
            if (!field.isNaN() && !value.isNaN()) {
                if (field < value) {
                    indicator = TickIndicator.UP
                } else if (value < field) {
                    indicator = TickIndicator.DOWN
                }
            }
            field = value

            priceParts.decimalDigits = decimalDigits
            priceParts.price = value
            invalidate()

            // Each tick with an arrow showing restarts the one-second timer, so the arrow clears
            // one second after the latest tick. With no handler, no reset is posted and the arrow
            // stays until a later tick.
            if (indicator != TickIndicator.NEUTRAL) {
                handler?.let {
                    it.removeCallbacks(run)
                    it.postDelayed(run, DRAW_TIMEOUT_MILLIS)
                }
            }
        }

    private var decimalDigits = 0

    private var priceParts = PriceParts()
    private var isFlashing = false

    private val demoPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val leftPartsPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rightPartsPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val centerPartsPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)


    private var demoTextColor = Color.WHITE
    private val demoBackgroundColor = Color.CYAN

    /**
     * All colours and bitmaps are read once, when the view is constructed.
     */
    private val buyTextColor = getSkinColor("StreamingBuyButtonForegroundColor")
    private val sellTextColor = getSkinColor("StreamingSellButtonForegroundColor")
    private val buyBackgroundColor = ContextCompat.getColor(context, R.color.StreamingBuyButtonBackgroundColor)
    private val sellBackgroundColor = ContextCompat.getColor(context, R.color.StreamingSellButtonBackgroundColor)
    private val borderColor = getSkinColor("ButtonBorderColor")
    private val buyFlashColor = getSkinColor("StreamingBuyFlashButtonBackgroundColor")
    private var disableBackgroundColor = getSkinColor("StreamingDisableButtonBackgroundColor")
    private val disableFlashColor = getSkinColor("StreamingDisableFlashButtonBackgroundColor")

    private val buyMarkBackgroundColor = ContextCompat.getColor(context, R.color.StreamingBuyButtonMarkBackgroundColor)
    private val buyMarkTextColor = getSkinColor("StreamingBuyButtonMarkForegroundColor")
    private val sellMarkBackgroundColor = ContextCompat.getColor(context, R.color.StreamingSellButtonMarkBackgroundColor)
    private val sellMarkTextColor = getSkinColor("StreamingSellButtonMarkForegroundColor")

    private val demoFGColor = getSkinColor("DemoForegroundColor")
    private val demoBGColor = getSkinColor("DemoBackgroundColor")

    private var upImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up)
    private var upImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up_desable)
    private var downImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down)
    private var downImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down_desable)

    private var isNarrow = Device.isNarrowDisplay(context)

    companion object {
        // Shared by every instance; written only when a release is accepted as an order.
        var globalButtonTime: Long = 0
    }

    init {

        // Keeps the rectangular Button background from showing behind the round drawing.
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * getDrawSize has to run before setButtonCircleRect, which reads the frame sizes it sets.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        getDrawSize()
        setButtonCircleRect()
        val textColor = if (isBuy()) buyTextColor else sellTextColor

        // デモログイン時は DEMO 表示
        if (App.isDemoLogin()) {
            // The DEMO box covers the bottom fifth of the height: the left half on sell buttons,
            // the right half on buy buttons. It is drawn even when no price is shown.
            var demoTextBounds = RectF(0f, 0f, 0f, 0f)
            demoTextBounds = if (isSell()) {
                RectF(0f, buttonFrameHeightPx * 0.8f, buttonFrameWidthPx * 0.5f, buttonFrameHeightPx)
            } else {
                RectF(buttonFrameWidthPx * 0.5f, buttonFrameHeightPx * 0.8f, buttonFrameWidthPx, buttonFrameHeightPx)
            }

            demoPaint.textSize = 20.dpToPxFloat()
            demoPaint.color = demoBGColor
            demoPaint.style = Paint.Style.FILL
            canvas.drawRect(demoTextBounds, demoPaint)

            demoPaint.color = demoFGColor
            canvas.drawTextInRect("DEMO", demoTextBounds, demoPaint)
        }

        // Without a numeric, non-zero price nothing more is drawn, including the arrow.
        if (rate.isNaN() || priceParts.price == 0.0) {
            return
        }

        // At 328 × 230 the base length is 230.
        if (buttonFrameWidthPx <= buttonFrameHeightPx) {
            standardLength = buttonFrameWidthPx//短い方（幅）を基準
        } else {
            standardLength = buttonFrameHeightPx//短い方（高さ）を基準
        }



        // 左の座標ｘ
        val leftPartPointX = if (priceParts.leftPart.length == 2 && isBuy()) {
            buttonFrameWidthPx * LEFT_PART_POINT_X_COEFFICIENT_ONE_DIGITS
        } else if (priceParts.leftPart.length == 3 && isBuy()) {
            buttonFrameWidthPx * LEFT_PART_POINT_X_COEFFICIENT_TWO_DIGITS
        } else {
            buttonFrameWidthPx * LEFT_PART_POINT_X_COEFFICIENT
        }
        // 左の座標ｙ
        var leftPartPointY = if (priceParts.leftPart.length == 2 && isBuy()) {
            buttonFrameHeightPx * LEFT_PART_POINT_Y_COEFFICIENT_ONE_DIGITS
        } else if (priceParts.leftPart.length == 3 && isBuy()) {
            buttonFrameHeightPx * LEFT_PART_POINT_Y_COEFFICIENT_TWO_DIGITS
        } else {
            buttonFrameHeightPx * LEFT_PART_POINT_Y_COEFFICIENT
        }

        // 右の座標ｘ
        val rightPartPointX = buttonFrameWidthPx * RIGHT_PART_POINT_X_COEFFICIENT
        // 右の座標ｙ
        val rightPartPointY = buttonFrameHeightPx * RIGHT_PART_POINT_Y_COEFFICIENT


        // 中心の座標ｘ
        val centerPartPointX = buttonFrameWidthPx * CENTER_PART_POINT_X_COEFFICIENT
        // 中心の座標ｙ
        val centerPartPointY = buttonFrameHeightPx * CENTER_PART_POINT_Y_COEFFICIENT

        // 左部分
        leftPartsPaint.color = textColor

        // レートが8文字のときは文字を小さくする
        if (priceParts.leftPart.length == 5) {

            // The smaller size applies only when leftPart is exactly 5 characters.
            leftPartsPaint.textSize = standardLength * (LEFT_PART_SIZE_MAGNIFICATION - RATE_TEXT_LENGTH_8_STRING_SIZE_PLUS)
        } else {

            leftPartsPaint.textSize = standardLength * LEFT_PART_SIZE_MAGNIFICATION

        }

        // 左部フォント


        leftPartsPaint.setTypeface(Typeface.createFromAsset(context.resources.assets, "dseg7classiclight.ttf"))
        // 左部分
        canvas.drawText(priceParts.leftPart, leftPartPointX, leftPartPointY, leftPartsPaint)

        // 右部分
        rightPartsPaint.color = textColor

        rightPartsPaint.textSize = standardLength * RIGHT_PART_SIZE_MAGNIFICATION// 右部サイズ
        // The typeface is loaded from assets again on every draw, for each of the three pieces.
        rightPartsPaint.setTypeface(Typeface.createFromAsset(context.resources.assets, "dseg7classicbold.ttf"))// 右部フォント
        // 右部分
        canvas.drawText(priceParts.rightPart, rightPartPointX, rightPartPointY, rightPartsPaint)


        // 中心部分
        centerPartsPaint.color = textColor
        centerPartsPaint.textSize = standardLength * CENTER_PART_SIZE_MAGNIFICATION // 中心部サイズ
        centerPartsPaint.setTypeface(Typeface.createFromAsset(context.resources.assets, "dseg7classicbold.ttf"))// 中心部フォント
        // 中心部分
        canvas.drawText(priceParts.centerPart, centerPartPointX, centerPartPointY, centerPartsPaint)


        // レート上下表示部分
        if (indicator != TickIndicator.NEUTRAL) {

            // 左の座標ｘ(売)
            val rectLeftPointSell = buttonFrameWidthPx * INDICATOR_LEFT_RECT_SELL_COEFFICIENT
            // 左の座標ｘ（買）
            val rectLeftPointBuy = buttonFrameWidthPx * INDICATOR_LEFT_RECT_Buy_COEFFICIENT
            // 上の座標Ｙ（共通）
            val rectTopPoint = buttonFrameHeightPx * INDICATOR_TOP_RECT_COEFFICIENT
            // 右の座標ｘ（売）
            val rectRightPointSell = buttonFrameWidthPx * INDICATOR_RIGHT_RECT_SELL_COEFFICIENT
            // 右の座標ｘ（買）
            val rectRightPointBuy = buttonFrameWidthPx * INDICATOR_RIGHT_RECT_BUY_COEFFICIENT
            // 下の座標ｙ（共通）
            val rectBottomPoint = buttonFrameHeightPx * INDICATOR_BOTTOM_RECT_COEFFICIENT


            // Sell buttons place the arrow toward the right side and buy buttons toward the left.
            var firmLocationForIndicator = RectF(0f, 0f, 0f, 0f)

            firmLocationForIndicator = if (isSell()) {
                RectF(rectLeftPointSell, rectTopPoint, rectRightPointSell, rectBottomPoint)

            } else {
                RectF(rectLeftPointBuy, rectTopPoint, rectRightPointBuy, rectBottomPoint)
            }
            // When the order is locked, the disabled arrow variants are used. The outer check
            // already excludes NEUTRAL, so the null branch is not reached from here.
            val resId: Bitmap? = when (indicator) {
                TickIndicator.UP ->{
                    if (isOrderLocked) upImageDisabled else upImage
                }
                TickIndicator.DOWN -> {
                    if (isOrderLocked) downImageDisabled else downImage
                }
                else -> {
                    null
                }
            }
            resId?.let {
                // A null source rect draws the whole bitmap, scaled to fit the target rect.
                canvas.drawBitmap(resId, null, firmLocationForIndicator, indicatorPaint)
            }
        }
    }

    fun flash() {
        // Calling again within 500 ms cancels the pending clear, so the flag stays set until 500
        // ms after the last call.
        setFlashing(true)
        handler?.let {
            it.removeCallbacks(runFlash)
            it.postDelayed(runFlash, 500L)
        }
    }

    private fun setFlashing(value: Boolean) {
        isFlashing = value
        invalidate()
    }

    // 買キーの場合　true　
    fun isBuy(): Boolean {
        // Any other tag, including none, makes the button a sell button.
        return this.tag == "buy"
    }

    // 売キーの場合 true
    fun isSell(): Boolean {
        return !isBuy()
    }

    // ボタンの描画サイズを取得
    fun getDrawSize() {
        buttonFrameWidthPx = width.toFloat()
        buttonFrameHeightPx = height.toFloat()
    }

    /**
     * Landscape 328 × 230 gives wh 49 and squareCenter 115, so the rect is 49, 0, 279, 230 with
     * radius 115. Portrait 200 × 300 gives wh 50 and rect 0, 50, 200, 250 with radius 100.
     */
    fun setButtonCircleRect() {
        val wCenter = buttonFrameWidthPx / 2f
        val hCenter = buttonFrameHeightPx / 2f
        if (buttonFrameWidthPx - buttonFrameHeightPx >= 0) {//横長
            var wh = wCenter - hCenter  // 幅と高さの差の半分
            var squareCenter = (wCenter - wh)
            rectTopPoint = (hCenter * (1 - AREA_MAGNIFICATION))
            rectLeftPoint = (wh + squareCenter * (1 - AREA_MAGNIFICATION))
            rectBottomPoint = (buttonFrameHeightPx - hCenter * (1 - AREA_MAGNIFICATION))
            rectRightPoint = (buttonFrameWidthPx - wh - squareCenter * (1 - AREA_MAGNIFICATION))
            ariaRadius = wCenter - rectLeftPoint
        } else {//縦長
            var wh = hCenter - wCenter
            var squareCenter = (hCenter - wh)
            rectTopPoint = (wh + squareCenter * (1 - AREA_MAGNIFICATION))
            rectLeftPoint = (wCenter * (1 - AREA_MAGNIFICATION))
            rectBottomPoint = (buttonFrameHeightPx - wh - squareCenter * (1 - AREA_MAGNIFICATION))
            rectRightPoint = (buttonFrameWidthPx - wCenter * (1 - AREA_MAGNIFICATION))
            ariaRadius = wCenter - rectLeftPoint
        }
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Within 500 ms of any button's accepted release, the event is consumed and super is
        // skipped, so normal Button handling gets nothing. A negative difference falls outside the
        // range and is handled normally.
        if (System.currentTimeMillis() - globalButtonTime in 0L..500L) { //タイミングが短い場合には
            return true
        } else {
            // The hit circle is centred at the button centre with 75% of ariaRadius as its
            // radius, and only a release counts. ariaRadius is set only while drawing, so before
            // the first draw it is 0 and no ordinary touch passes.
            if ((hypot(event.x.toDouble() - buttonFrameWidthPx / 2.0, event.y.toDouble() - buttonFrameHeightPx / 2.0) <= ariaRadius * 0.75)  && event.action == KeyEvent.ACTION_UP) {
                // The shared time is stamped before the event is posted, so presses on other
                // buttons are blocked from this moment.
                globalButtonTime = System.currentTimeMillis()
                if (isSell()) {
                    EventBus.getDefault().post(CircleMeterSellOrderEvent())
                }else{
                    EventBus.getDefault().post(CircleMeterBuyOrderEvent())
                }

            }
        }
        // Accepted releases also reach the normal Button handling after the order event is posted.
        return super.onTouchEvent(event)// タイミングが適切な場合はこの処理が実行される
    }

}
