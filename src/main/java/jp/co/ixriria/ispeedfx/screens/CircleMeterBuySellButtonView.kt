/*
 * Draws a round sell or buy button: a Drawable fitted into a centred square inset to 80% of the
 * view's shorter side, plus an optional arc that sweeps around it. Each onDraw first copies the
 * view size, recomputes the square and sets the drawable bounds, so a resize shows on the next
 * frame. Setting animation to true starts a loop. onDraw draws the arc, steps its sweep by 72
 * degrees and posts animationOnDrawRunnable 33 ms later, which rebuilds the arc rectangle and
 * redraws. The loop ends once a full turn is passed and onDraw clears the flag.
 */
package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class CircleMeterBuySellButtonView
    : View {
    // Chooses the sweep direction in onDraw: SELL_BUTTON adds 72 degrees per frame and BUY_BUTTON
    // subtracts them, so the arc runs clockwise or anticlockwise from the top.
    enum class BuySellType {
        BUY_BUTTON, SELL_BUTTON
    }

    var buysellType = BuySellType.BUY_BUTTON
    var buttonFrameWidthPx = 0f
    var buttonFrameHeightPx = 0f
    var rectTopPoint = 0f
    var rectLeftPoint = 0f
    var rectBottomPoint = 0f
    var rectRightPoint = 0f
    var buysellButtonPaint: Paint? = null
    var buttonColorGradientCenter = Color.DKGRAY
    var buttonColorGradientRound = Color.DKGRAY
    // On an Android canvas 0 degrees points right and angles grow clockwise, so 270 starts the arc
    // at the top of the square.
    val BUTTON_SPARKLE_START_DEGREE = 270.0f
    val BUTTON_AROUND_DEGREE = 360.0f
    var currentDegree: Float = 0f
    // Setting it redraws at once; onDraw sets it back to false after one full sweep, which
    // triggers a last redraw without the arc.
    var animation: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var highLowPriceCirclePaint: Paint? = null
    var buttonSparkleAnimationRectF: RectF? = null
    val CIRCLE_MAGNIFICATION = 0.8

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attri: AttributeSet) : super(context, attri) {}

    var drawableImageBuySellButton: Drawable? = null

        get() = field
        set(value) {
            field = value

            invalidate()
        }

    // Runs between animation frames: rebuilds the arc paint and rectangle from the square of the
    // last onDraw, then asks for the next frame.
    private val animationOnDrawRunnable = Runnable {
        setButtonSparkleAnimation()
        invalidate()
    }

    // Builds the arc paint and rectangle before any animated frame needs them.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setButtonSparkleAnimation()
    }

    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)
        getFrameSize()
        setButtonCircleRect()
        setBuySellButton()

        buySellButtonView(canvas)

        if (animation) {
            buttonSparkleAnimationView(canvas)
            when (buysellType) {
                BuySellType.SELL_BUTTON -> {
                    // Trace for the sell button: frames draw sweeps 0, 72, 144, 216, 288 and 360.
                    // The step after 360 gives 432, which passes the limit, so the sweep resets
                    // and animation turns off after six frames, about 200 ms at 33 ms per frame.
                    currentDegree += 72f
                    if (currentDegree > BUTTON_AROUND_DEGREE) {
                        currentDegree = 0f
                        animation = false
                    }
                }
                BuySellType.BUY_BUTTON -> {
                    currentDegree -= 72f
                    if (currentDegree < BUTTON_AROUND_DEGREE * (-1)) {
                        currentDegree = 0f
                        animation = false
                    }
                }
            }
        }
        if (animation) {
            handler.postDelayed(animationOnDrawRunnable, UPDATE_CANVAS_TIME)
        }
    }

    fun getFrameSize() {
        buttonFrameWidthPx = this.width.toFloat()
        buttonFrameHeightPx = this.height.toFloat()
    }

    // Centres a square in the frame and shrinks it by CIRCLE_MAGNIFICATION. Example for 200 by 100
    // px: widthH 100, heightH 50 and side 50 give top 10, left 60, bottom 90 and right 140, an 80
    // by 80 square in the middle.
    fun setButtonCircleRect() {
        val widthH = buttonFrameWidthPx / 2
        val heightH = buttonFrameHeightPx / 2

        if (buttonFrameWidthPx - buttonFrameHeightPx >= 0) {
            val side = widthH - heightH
            rectTopPoint = 0f + (heightH * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = side + ((widthH - side) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = buttonFrameHeightPx - (heightH * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = buttonFrameWidthPx - side - ((widthH - side) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
        } else {
            val side = heightH - widthH
            rectTopPoint = side + ((heightH - side) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = 0f + (widthH * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = buttonFrameHeightPx - side - ((heightH - side) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = buttonFrameWidthPx - (widthH * (1 - CIRCLE_MAGNIFICATION)).toFloat()
        }
    }

    // A null drawable throws inside the try and is ignored, so nothing is drawn until one is set.
    fun setBuySellButton() {

        try {
            drawableImageBuySellButton!!.setBounds(
                    rectLeftPoint.toInt(),
                    rectTopPoint.toInt(),
                    rectRightPoint.toInt(),
                    rectBottomPoint.toInt())
        } catch (e: Exception) {}
    }

    fun buySellButtonView(canvas: Canvas?) {
        try {
            drawableImageBuySellButton!!.draw(canvas!!)
        } catch (e: Exception) {}
    }

    fun setButtonSparkleAnimation() {
        highLowPriceCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highLowPriceCirclePaint!!.style = Paint.Style.STROKE
        highLowPriceCirclePaint!!.strokeWidth = 10f
        highLowPriceCirclePaint!!.color = Color.parseColor("#FFFFFF")
        buttonSparkleAnimationRectF = RectF(
                rectLeftPoint,
                rectTopPoint,
                rectRightPoint,
                rectBottomPoint)

    }

    fun buttonSparkleAnimationView(canvas: Canvas?) {
        canvas!!.drawArc(
                this.buttonSparkleAnimationRectF!!,
                BUTTON_SPARKLE_START_DEGREE,
                currentDegree,
                false,
                highLowPriceCirclePaint!!)
    }

    companion object {
        const val UPDATE_CANVAS_TIME = 33L
    }
}
