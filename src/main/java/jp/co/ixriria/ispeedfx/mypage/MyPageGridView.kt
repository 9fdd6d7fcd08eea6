/*
 * One cell of the my-page grid, painted gray with an add icon drawn in its center. The owner sets
 * the cell's coordinates gx and gy and a listener, and the listener's hasItem is asked on each
 * touch whether the cell holds an item. On a cell with no item, pressing darkens the background
 * until release or cancel. A confirmed single tap on a visible cell passes gx and gy to
 * onTapGridView.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import jp.co.welvevik.ispeed_fx.R

class MyPageGridView : LinearLayout {
    /**
     * Receives taps and answers hasItem on every touch event; while null, the cell counts as
     * empty, so it still takes touches, but taps go nowhere.
     */
    var listener: Listener? = null
    /**
     * Grid coordinates the cell reports back to the listener; the view never sets them itself, so
     * they stay 0 until the owner assigns them.
     */
    var gx: Int = 0
    var gy: Int = 0

    private val paint: Paint = Paint()
    /**
     * Decoded once per instance at construction; its pixel width sets the scale used in onDraw.
     */
    private var imageAdd: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_add)
    private var isTouching: Boolean = false

    private val NORMAL_COLOR = Color.argb(255, 102, 102, 102)
    /**
     * Darker gray shown only while a finger is down on an empty cell.
     */
    private val ACTIVE_COLOR = Color.argb(255, 72, 72, 72)

    constructor(context: Context?) : super(context) {
        // Besides the idle color, setting a background lets the LinearLayout run onDraw, which it
        // skips by default when it has none.
        setBackgroundColor(NORMAL_COLOR)

        // The detector waits out the double-tap timeout before confirming, so onTapGridView runs a
        // short delay after the finger lifts.
        val detector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Hidden cells swallow the tap without reporting it.
                if (visibility == View.VISIBLE) {
                    listener?.onTapGridView(gx, gy)
                }
                return true
            }
        })

        // Touches are only consumed on empty cells; occupied cells let the item handle them.
        setOnTouchListener { _, event ->
            if (listener?.hasItem(gx, gy) == true) {
                false
            } else {
                // Only down, up and cancel change the color; move and other actions leave it as it
                // is.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> setTouching(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setTouching(false)
                }
                // The detector must see every event of the gesture, the down included, to
                // recognize a tap.
                detector.onTouchEvent(event)
                // Returning true keeps the rest of the gesture coming to this listener.
                true
            }
        }
    }

    /**
     * Same setup as the one-argument constructor; the four copies must be changed together.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(NORMAL_COLOR)

        val detector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (visibility == View.VISIBLE) {
                    listener?.onTapGridView(gx, gy)
                }
                return true
            }
        })

        setOnTouchListener { _, event ->
            if (listener?.hasItem(gx, gy) == true) {
                false
            } else {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> setTouching(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setTouching(false)
                }
                detector.onTouchEvent(event)
                true
            }
        }
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(NORMAL_COLOR)

        val detector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (visibility == View.VISIBLE) {
                    listener?.onTapGridView(gx, gy)
                }
                return true
            }
        })

        setOnTouchListener { _, event ->
            if (listener?.hasItem(gx, gy) == true) {
                false
            } else {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> setTouching(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setTouching(false)
                }
                detector.onTouchEvent(event)
                true
            }
        }
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setBackgroundColor(NORMAL_COLOR)

        val detector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (visibility == View.VISIBLE) {
                    listener?.onTapGridView(gx, gy)
                }
                return true
            }
        })

        setOnTouchListener { _, event ->
            if (listener?.hasItem(gx, gy) == true) {
                false
            } else {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> setTouching(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setTouching(false)
                }
                detector.onTouchEvent(event)
                true
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Draw the add icon centered, sized to a third of the view height.
        val size = height / 3
        // Integer division: a 300×150 view gives size 50, rx (300-50)/2 = 125 and ry (150-50)/2 =
        // 50.
        val rx = (width - height / 3) / 2
        val ry = (height - height / 3) / 2

        // Width-based factor applied to both axes, so the bitmap keeps its aspect ratio; ry
        // assumes the scaled height equals size, which holds for a square bitmap. A 100-pixel-wide
        // bitmap with size 50 gives 0.5.
        val scale = 1.0f * size / imageAdd.width

        // Save and restore keep the scale from reaching children drawn after this view.
        canvas.save()
        canvas.scale(scale, scale)
        // Offsets are divided by scale because the canvas is scaled; 125 / 0.5 = 250 in scaled
        // units lands at 125 pixels.
        canvas.drawBitmap(imageAdd, rx / scale, ry / scale, paint)
        canvas.restore()
    }

    private fun setTouching(value: Boolean) {
        // Color follows the flag at once; nothing else writes isTouching.
        isTouching = value
        setBackgroundColor(if (isTouching) ACTIVE_COLOR else NORMAL_COLOR)
    }

    /**
     * hasItem is asked on each touch event; onTapGridView fires only after a confirmed single tap
     * on a visible cell that had no item.
     */
    interface Listener {
        fun onTapGridView(gx: Int, gy: Int)
        fun hasItem(gx: Int, gy: Int): Boolean
    }
}
