/*
 * Base row view for a scrolling list. It paints a background chosen from the row's index, turns
 * touches into tap, long-press or command-dismiss callbacks on Listener, and animates a highlight
 * color while the row is pressed. A touch-down schedules two delayed tasks on one Handler.
 * Touch-up, cancel, or the long-press task itself clears those tasks, so each gesture ends in at
 * most one callback. touchedLocation is written by the down task and read on touch-up to measure
 * how far the finger moved. Subclasses fill onInitRow and onUpdateSkin, and updateSkin resets the
 * stripe color before calling the hook, so a subclass's colors win.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.distanceTo

/**
 * Child views need these tags to be found by getTitleTextView and getValueView.
 */
val ROW_TITLE_TAG: String = "row_title"
val ROW_VALUE_TAG: String = "row_value"

open class NGListRow : LinearLayout {

    var data: Any? = null
    // セル配置順
    var index: Int = 0
    /**
     * JvmName moves the property accessors to getTypeValue/setTypeValue, so the explicit
     * getType/setType below do not clash with them on the JVM.
     */
    @get:JvmName("getTypeValue") @set:JvmName("setTypeValue")
    var type: Int = 0
    /**
     * Both pending touch tasks share this Handler, so one removeCallbacksAndMessages(null) call
     * cancels them together.
     */
    private var motionHandler: Handler = Handler()
    /**
     * Written only by setRowSelected and read by ACTION_UP. When it is false, touch-up reports no
     * tap and returns false.
     */
    @set:JvmName("setRowSelectingValue")
    public var isRowSelecting: Boolean = false
    /**
     * Screen point saved by the 20 ms down task. It stays null until that task runs, and the
     * long-press task clears it, so the next touch-up ends without a tap.
     */
    private var touchedLocation: PointF? = null
    public var isSetup: Boolean = false
    /**
     * When false, onTouchEvent returns false for every event, so the touch goes to the parent.
     * Section header rows set this in onInitRow.
     */
    @set:JvmName("setCanSelectRowValue")
    public var canSelectRow: Boolean = true

    @get:JvmName("isDisplayCommandValue") @set:JvmName("setDisplayCommandValue")
    public var isDisplayCommand: Boolean = false

    @set:JvmName("setListenerValue")
    var listener: Listener? = null

    @set:JvmName("setNoStripeColorsValue")
    public var noStripeColors: Boolean = false

    // the Java-style accessors that callers use
    fun getType(): Int = type
    fun setType(type: Int) { this.type = type }
    fun setRowSelecting(selecting: Boolean) { isRowSelecting = selecting }
    fun setCanSelectRow(canSelect: Boolean) { canSelectRow = canSelect }
    fun isDisplayCommand(): Boolean = isDisplayCommand
    fun setDisplayCommand(display: Boolean) { isDisplayCommand = display }
    fun setListener(listener: Listener?) { this.listener = listener }
    fun setNoStripeColors(noStripe: Boolean) { noStripeColors = noStripe }

    /**
     * Read from resources at construction and drawn only when noStripeColors is true.
     */
    public var borderColor: Int = ContextCompat.getColor(context, R.color.tableViewCellBorderColor)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context) {
        this.setup()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setup()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.setup()
    }

    open public fun onInitRow() {
        // need override in subclass
    }
    open public fun onUpdateSkin() {
        // need override in subclass
    }

    private fun setup() {
        // LinearLayout skips onDraw by default, and clearing this flag lets onDraw paint the
        // bottom border.
        this.setWillNotDraw(false)
    }

    /**
     * When noStripeColors is set, the even color is always used. Otherwise parity decides: index 3
     * gives the odd color, and index 4 gives the even color.
     */
    private fun rowBackgroundColor(): Int {

        return if (this.noStripeColors) {
            ContextCompat.getColor(context, R.color.tableViewCellEvenBackgroundColor)
        } else if (!this.noStripeColors && index % 2 != 0) {
            ContextCompat.getColor(context, R.color.tableViewCellOddBackgroundColor)
        } else {
            ContextCompat.getColor(context, R.color.tableViewCellEvenBackgroundColor)
        }
    }

    private fun updateBackgroundColor() {
        this.setBackgroundColor(this.rowBackgroundColor())
    }

    /**
     * The stripe is applied first, so any background a subclass sets in onUpdateSkin replaces it.
     */
    public fun updateSkin() {
        this.updateBackgroundColor()
        this.onUpdateSkin()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null || !this.canSelectRow) return false

        Handler()
        if (motionHandler == null) {
            motionHandler = Handler()
        }

        when (event.action) {
            // Two tasks are queued. At 20 ms the row is highlighted and the start point saved. At
            // 500 ms a long press fires. A touch-up before 20 ms finds isRowSelecting false and
            // reports nothing.
            MotionEvent.ACTION_DOWN -> {
                Handler()
                val touchedPoint = PointF(event.rawX, event.rawY)
                touchedLocation = null
                // delay
                motionHandler.postDelayed(Runnable{
                    // A touch on a row showing its command only dismisses the command. No
                    // highlight is shown and no start point is saved.
                    if (this.isDisplayCommand) {
                        listener?.onDeselectCommand(this)
                        return@Runnable
                    }
                    setRowSelected(true)
                    touchedLocation = touchedPoint
                }, 20)
                // long press
                motionHandler.postDelayed(Runnable{
                    // Clearing touchedLocation makes the later touch-up end without a tap.
                    // Removing callbacks stops the handler queue from running any more work for
                    // this gesture.
                    setRowSelected(true)
                    touchedLocation = null
                    listener?.onLongPressRow(this)
                    motionHandler.removeCallbacksAndMessages(null)
                }, 500)
                // Returning true claims the gesture, so the later up and cancel events come to
                // this view.
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                motionHandler.removeCallbacksAndMessages(null)
                setRowSelected(false)
                return false
            }
            MotionEvent.ACTION_UP -> {
                motionHandler.removeCallbacksAndMessages(null)

                if (isRowSelecting) {
                    // No start point means the long press already fired, so only the highlight is
                    // cleared.
                    val location = touchedLocation ?: run { setRowSelected(false); return true }
                    val distance = location.distanceTo(PointF(event.rawX, event.rawY))
                    setRowSelected(false)
                    // Tap tolerance: a 3 dp move still counts as a tap, while a 10 dp move only
                    // clears the highlight.
                    if (distance <= 5.dpToPx()) {
                        // tap
                        listener?.onSelectRow(this)
                    }
                    return true
                } else {
                    return false
                }
            }
        }

        // ACTION_MOVE and every other action land here.
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Striped rows rely on the alternating color, so the divider line is drawn only in
        // no-stripe mode.
        if (!this.noStripeColors) return

        paint.strokeWidth = 1.dpToPxFloat()
        paint.color = this.borderColor
        // Drawing at height - 1 keeps the line inside the view's bounds.
        canvas.drawLine(0f, (this.height - 1).toFloat(), this.width.toFloat(), (this.height - 1).toFloat(), paint)
    }

    public fun setRowSelected(selected: Boolean, animated: Boolean = true) {
        val selectedColor = if (selected) Skin.tableViewCellSelected else this.rowBackgroundColor()

        // The flag changes at once, before the animation ends, so ACTION_UP sees the new state.
        isRowSelecting = selected

        if (animated) {
            val duration: Long = 60
            val colorDrawable = this.background as? ColorDrawable
            // A background that is not a plain ColorDrawable makes the fade start from 0, which is
            // transparent.
            val color = colorDrawable?.color ?: 0

            // ArgbEvaluator blends each channel over 60 ms, and every frame calls
            // setBackgroundColor.
            val coloranimation = ValueAnimator.ofObject(ArgbEvaluator(), color, selectedColor)
            coloranimation.setDuration(duration);
            coloranimation.addUpdateListener{
                val animatedColor = it.animatedValue
                this.setBackgroundColor(animatedColor as Int)
            };
            coloranimation.start();
        } else {
            this.setBackgroundColor(selectedColor)
        }
    }

    /**
     * onLongPressRow and onDeselectCommand come from the delayed Handler tasks. onSelectRow is
     * called directly during ACTION_UP.
     */
    public interface Listener {
        fun onLongPressRow(sender: NGListRow)
        fun onSelectRow(sender: NGListRow)
        fun onDeselectCommand(sender: NGListRow)
    }

    /**
     * findViewWithTag searches this view and its descendants. The result is null if the tag is
     * absent or the view is not a TextView.
     */
    public fun getTitleTextView(): TextView? = this.findViewWithTag<View>(ROW_TITLE_TAG) as? TextView
    public fun getValueView(): View? = this.findViewWithTag(ROW_VALUE_TAG)
    public fun getValueTextView(): TextView? = this.getValueView() as? TextView
}
