/*
 * Turns a view's touch events into Listener callbacks, creating a new PointF from each event's
 * view-local x and y. onTouch switches on the masked action, so actions other than down, up, move
 * and cancel, such as extra pointers, reach the empty branch. A separate Runnable reports
 * longTouchDownPoint as a long tap while isLongTapping is set.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.PointF
import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * 画面をタッチした際の動作を管理する・判定するクラス
 */
class TrendLineGestureDetector(val handler: Handler) : View.OnTouchListener {
    private var longTouchDownPoint = PointF()
    private var touchDownPoint = PointF()
    var listener: Listener? = null

    var name = ""

    /**
     * Reports the long tap at most once per set flag: the flag is cleared before the callback, so
     * a repeated run returns early.
     */
    private val handleLongTap = Runnable {
        if (!isLongTapping) {
            // すでに処理されていたとみなす
            return@Runnable
        }
        isLongTapping = false
        listener?.onLongTouchDownInCanvasView(longTouchDownPoint)
    }

    // --------------------------------------------------------------------------------------------
    // - Methods
    // --------------------------------------------------------------------------------------------

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Cancel and unlisted actions keep this false.
        var result = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val start = PointF(event.x, event.y)
                // With no listener the down is not consumed; a false result lets the view's own
                // onTouchEvent handle it.
                result = listener?.onTouchDownInCanvasView(start) ?: false
            }

            MotionEvent.ACTION_UP -> {
                val end = PointF(event.x, event.y)
                listener?.onTouchEndInCanvasView(end)
                // Up and move report true even when no listener is set.
                result = true
            }

            MotionEvent.ACTION_MOVE -> {
                val location = PointF(event.x, event.y)
                listener?.onTouchMoveInCanvasView(location)
                result = true
            }

            MotionEvent.ACTION_CANCEL -> {
                val location = PointF(event.x, event.y)
                listener?.onTouchCancelInCanvasView()
            }

            else -> {

            }
        }

        return result
    }

    private var touchCounter: Int = 1
    private var isLongTapping: Boolean = false

    // --------------------------------------------------------------------------------------------
    // - Inner Classes and Listeners
    // --------------------------------------------------------------------------------------------

    /** 各種付加線を扱うViewのタッチイベントを伝えるリスナー  */
    interface Listener {
        /** タッチ開始  */
        fun onTouchDownInCanvasView(point: PointF): Boolean

        /** タッチ移動中  */
        fun onTouchMoveInCanvasView(point: PointF)

        /** タッチ終了  */
        fun onTouchEndInCanvasView(point: PointF)

        /** タッチキャンセル  */
        fun onTouchCancelInCanvasView()

        /** 長タッチ  */
        fun onLongTouchDownInCanvasView(point: PointF)
    }
}
