package jp.co.ixriria.ispeedfx.chart

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.HorizontalScrollView

class NGHorizontalScrollView : HorizontalScrollView {
  constructor(context: Context) : super(context) {
    setup(context)
  }
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setup(context)
  }
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    setup(context)
  }



  /**
   * Every constructor calls setup, so this is set before any touch arrives.
   */
  private lateinit var scaleGestureDetector: ScaleGestureDetector
  var onScrollChangedListener: OnScrollChangedListener? = null
  var onScaleGestureListener: ScaleGestureDetector.OnScaleGestureListener? = null
  var isScrollDisabled: Boolean = false
  var isScaleing: Boolean = false

  private fun setup(context: Context) {
    this.scaleGestureDetector = ScaleGestureDetector(
      context,
      object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
          return onScaleGestureListener?.onScale(detector) ?: false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
          // Once a pinch starts, all touches go to the detector until onScaleEnd clears this flag.
          isScaleing = true
          return onScaleGestureListener?.onScaleBegin(detector) ?: false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
          isScaleing = false
          onScaleGestureListener?.onScaleEnd(detector)
        }
      }
    )
  }

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    // While scrolling is disabled, this view never intercepts, so children get the touches.
    if (isScrollDisabled) return false
    return super.onInterceptTouchEvent(ev)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    return when {
      // An active pinch is checked first, so it continues even if scrolling is disabled
      // mid-gesture.
      isScaleing ->  scaleGestureDetector.onTouchEvent(ev)
      // While disabled, only ACTION_CANCEL is reported as handled.
      isScrollDisabled -> ev.action == MotionEvent.ACTION_CANCEL
      // A second finger hands the gesture to the scale detector instead of scrolling.
      ev.pointerCount >= 2 ->  scaleGestureDetector.onTouchEvent(ev)
      else ->  super.onTouchEvent(ev)
    }
  }

  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
    super.onScrollChanged(l, t, oldl, oldt)
    // The listener runs after super, so the new scroll position is already applied.
    onScrollChangedListener?.onScrollChanged(l, t, oldl, oldt)
  }

  override fun overScrollBy(
    deltaX: Int,
    deltaY: Int,
    scrollX: Int,
    scrollY: Int,
    scrollRangeX: Int,
    scrollRangeY: Int,
    maxOverScrollX: Int,
    maxOverScrollY: Int,
    isTouchEvent: Boolean
  ): Boolean {
    // Always allow a vertical overscroll of 100
    return super.overScrollBy(
      deltaX,
      deltaY,
      scrollX,
      scrollY,
      scrollRangeX,
      scrollRangeY,
      maxOverScrollX,
      100,
      isTouchEvent
    )
  }

  interface OnScrollChangedListener {
    fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
  }
}
