/*
 * Draws a horizontal row of numberOfDots circles centred in the view. A dot uses the active skin
 * colour when its index is in selectDots and the inactive colour otherwise. Changing either
 * property redraws the view and restarts a three-second fade of the whole view's alpha from 1 to
 * 0, so the indicator shows on each change and then fades away.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor

class DotIndicator : View {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Assigning this or selectDots restarts the fade even when the new value equals the old one.
     */
    var numberOfDots: Int = 0
        set(value) { field = value; invalidate(); fadeOut() }

    var selectDots: Array<Int> = arrayOf()
        set(value) { field = value; invalidate(); fadeOut() }

    val activeColor: Int = getSkinColor("PageControlActiveColor")

    val inactiveColor: Int = getSkinColor("PageControlInactiveColor")

    val backgroundColor: Int = Color.argb(15, 0, 0, 0)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setBackgroundColor(backgroundColor)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no dots, only the translucent background set on attach is visible.
        if (numberOfDots == 0) { return }
        paint.style = Paint.Style.FILL
        // The radius is a fifth of the height, so a view 50px tall gives dots 10px in radius, 20px
        // across.
        val radius = this.height.toFloat() / 5
        val dotMargin = 20.dpToPxFloat()
        val cx = this.width / 2.toFloat()
        val cy = this.height / 2.toFloat()
        for (i in 0 until numberOfDots) {
            // Dots step dotMargin apart, centred on cx; e.g. 3 dots at 20dp sit at
            // cx-20dp, cx, cx+20dp.
            val x = (cx - (numberOfDots - 1) * dotMargin / 2) + dotMargin * i
            paint.color = if (selectDots.contains(i)) { activeColor } else { inactiveColor }
            canvas.drawCircle(x, cy, radius, paint)
        }
    }

    private var fadeAnimator: ValueAnimator? = null

    private fun fadeOut() {
        // Cancelling the previous animator stops two fades from writing alpha at the same time.
        fadeAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(1f, 0f)
        fadeAnimator = animator
        animator.addUpdateListener { alpha = it.animatedValue as Float }
        animator.duration = 3000
        animator.start()
    }
}
