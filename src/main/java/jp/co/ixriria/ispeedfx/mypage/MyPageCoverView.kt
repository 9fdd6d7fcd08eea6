/*
 * Overlay frame holding one centred white label on a rounded, half-transparent black background,
 * raised 2dp. While visible, it intercepts and consumes every touch, so neither its children nor
 * the views behind it react. getText and setText read and write the label's text.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.setBackgroundDrawableCompat

class MyPageCoverView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    var label: TextView? = null

    /**
     * This runs after the super call of whichever constructor is used, so every instance gets its
     * label.
     */
    init {
        setup()
    }

    private fun setup() {
        label = TextView(context)
        addView(label)

        label?.run {
            GradientDrawable().also {
                it.cornerRadius = 3.dpToPxFloat()
                it.setColor(Color.argb(127, 0, 0, 0))
                setBackgroundDrawableCompat(it)
            }
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        // The elevation lifts the cover above siblings drawn at zero elevation.
        elevation = 2.dpToPxFloat()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Once the cover is not visible, touches follow the normal FrameLayout rules.
        return if (visibility == View.VISIBLE) { true }
        else { super.onInterceptTouchEvent(ev) }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming every event keeps touches from falling through to the views behind the cover.
        return true
    }

    fun getText(): String? = label?.text?.toString()

    fun setText(value: String?) { label?.text = value }
}
