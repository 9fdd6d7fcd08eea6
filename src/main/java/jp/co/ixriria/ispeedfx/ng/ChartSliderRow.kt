/*
 * A list row for one chart setting, holding an integer chosen with a seek bar or with up and down
 * buttons that repeat while held, plus a color picked from ten palette swatches. onInitRow binds
 * the child views and touch handlers, and setValues then loads the range, value and color. The
 * seek bar keeps its progress offset by minValue, and the value property converts between progress
 * and the real number. Seek bar drags, timer steps and color changes all report through
 * sliderListener with both the current value and color. Palette mode swaps the seek bar area for
 * the palette area, and picking a swatch sets the color and closes the palette again.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import java.util.Timer
import java.util.TimerTask
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setBackgroundDrawableCompat
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import kotlin.math.max
import kotlin.math.min

class ChartSliderRow : NGListRow {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The label is bound only in onInitRow, so a skin update before that is skipped by the
     * null-safe call.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()
        mainTitleLabel?.setTextColor(Skin.basic)
    }

    /**
     * Every later setter and method works through the view references bound here, so this must run
     * before setValues or the color setter is used.
     */
    override fun onInitRow() {
        super.onInitRow()

        mainTitleLabel = findViewById(R.id.main_title)
        setCanSelectRow(false)

        valueLabel = findViewById(R.id.value)

        incButton = findViewById<Button>(R.id.inc)?.apply {
            text = "\u25B2"
        }
        // Pressing starts a repeating +1 step and lifting or cancelling stops it; returning true
        // consumes every event, so the button's own click handling never runs and this listener
        // still receives the matching UP or CANCEL. Move events are ignored, so the repeat
        // continues while the finger stays down.
        incButton?.setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTimer(1)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopTimer()
                }
            }
            true
        }

        decButton = findViewById<Button>(R.id.dec)?.apply {
            text = "\u25BC"
        }
        // Same press-and-hold handling as the increment button, stepping by -1.
        decButton?.setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTimer(-1)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopTimer()
                }
            }
            true
        }
        // setValues detaches this listener and reattaches it, so the listener registered here is
        // live only outside that call.
        seekBar = findViewById<AppCompatSeekBar>(R.id.seekbar)?.apply {
            setOnSeekBarChangeListener(onSeekBarChangeListener)
        }
        seekBarArea = findViewById(R.id.seekbar_area)
        paletteArea = findViewById(R.id.palette_area)

        paletteModeButton = findViewById(R.id.palette_mode_button)

        paletteColorButton1 = findViewById(R.id.palette_color_button_1)
        paletteColorButtonCheck1 = findViewById(R.id.palette_color_button_check_1)
        paletteColorButton2 = findViewById(R.id.palette_color_button_2)
        paletteColorButtonCheck2 = findViewById(R.id.palette_color_button_check_2)
        paletteColorButton3 = findViewById(R.id.palette_color_button_3)
        paletteColorButtonCheck3 = findViewById(R.id.palette_color_button_check_3)
        paletteColorButton4 = findViewById(R.id.palette_color_button_4)
        paletteColorButtonCheck4 = findViewById(R.id.palette_color_button_check_4)
        paletteColorButton5 = findViewById(R.id.palette_color_button_5)
        paletteColorButtonCheck5 = findViewById(R.id.palette_color_button_check_5)
        paletteColorButton6 = findViewById(R.id.palette_color_button_6)
        paletteColorButtonCheck6 = findViewById(R.id.palette_color_button_check_6)
        paletteColorButton7 = findViewById(R.id.palette_color_button_7)
        paletteColorButtonCheck7 = findViewById(R.id.palette_color_button_check_7)
        paletteColorButton8 = findViewById(R.id.palette_color_button_8)
        paletteColorButtonCheck8 = findViewById(R.id.palette_color_button_check_8)
        paletteColorButton9 = findViewById(R.id.palette_color_button_9)
        paletteColorButtonCheck9 = findViewById(R.id.palette_color_button_check_9)
        paletteColorButton10 = findViewById(R.id.palette_color_button_10)
        paletteColorButtonCheck10 = findViewById(R.id.palette_color_button_check_10)
    }

    /**
     * The raw key is kept in the field because paletteClose compares it against ChartKeys sigma
     * keys, while the label shows the localized text. A non-null value is required.
     */
    var mainTitle: String? = null
        set(value) {
            field = value
            mainTitleLabel?.text = value!!.getLocalized()
        }

    var minValue: Int = 0
    var maxValue: Int = 0
    /**
     * The seek bar only counts from 0 to maxValue - minValue, so the getter adds minValue back and
     * the setter clamps to [minValue, maxValue] before subtracting. Example: min 5, max 50,
     * setting 60 clamps to 50 and gives progress 45, which reads back as 50. With no seek bar the
     * getter returns minValue.
     */
    var value: Int
        get() {
            return (seekBar?.progress ?: 0) + minValue
        }
        set(value) {
            seekBar?.let {
                // The seek bar fires onProgressChanged while progress is being set, and this flag
                // lets that callback update the label without notifying the listener for a
                // programmatic change.
                isDisabledNotify = true
                it.progress = min(maxValue, max(minValue, value)) - minValue
                isDisabledNotify = false
            }
        }
    /**
     * After updating the check mark and the mode button, the listener is notified on every
     * assignment, with no isDisabledNotify guard. That includes the assignment inside setValues.
     */
    var color: Int = 0
        set(value) {
            field = value
            paletteCheckWrite(value)
            paletteModeButtonColorChange(value)

            sliderListener?.onChangeSliderValue(this, this.value, value)
        }
    var step: Int = 0
    private var isDisabledNotify: Boolean = false
    var mainTitleLabel: TextView? = null
    var valueLabel: TextView? = null
    /**
     * Values are stored as scaled integers. When this is non-zero, the label shows the value
     * divided by NGMath.pow10(decimalDigits) with that many fraction digits, while listeners still
     * get the raw integer.
     */
    var decimalDigits: Int = 0

    var incButton: Button? = null
    var decButton: Button? = null
    var seekBar: AppCompatSeekBar? = null
    var seekBarArea: LinearLayout? = null
    var paletteArea: LinearLayout? = null
    var paletteModeButton: Button? = null

    var paletteColorButton1: LinearLayout? = null
    var paletteColorButtonCheck1: ImageView? = null
    var paletteColorButton2: LinearLayout? = null
    var paletteColorButtonCheck2: ImageView? = null
    var paletteColorButton3: LinearLayout? = null
    var paletteColorButtonCheck3: ImageView? = null
    var paletteColorButton4: LinearLayout? = null
    var paletteColorButtonCheck4: ImageView? = null
    var paletteColorButton5: LinearLayout? = null
    var paletteColorButtonCheck5: ImageView? = null
    var paletteColorButton6: LinearLayout? = null
    var paletteColorButtonCheck6: ImageView? = null
    var paletteColorButton7: LinearLayout? = null
    var paletteColorButtonCheck7: ImageView? = null
    var paletteColorButton8: LinearLayout? = null
    var paletteColorButtonCheck8: ImageView? = null
    var paletteColorButton9: LinearLayout? = null
    var paletteColorButtonCheck9: ImageView? = null
    var paletteColorButton10: LinearLayout? = null
    var paletteColorButtonCheck10: ImageView? = null

    /**
     * Both branches compute the same integer minValue + progress and differ only in the label
     * text. The float round trip returns that integer to the listener unchanged.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            val f = if (decimalDigits == 0) {
                val v = minValue + progress
                valueLabel?.text = "${progress + minValue}"
                v.toFloat()
            } else {
                val v = minValue + progress
                val g = (progress + minValue).toFloat() / NGMath.pow10(decimalDigits)
                valueLabel?.text = "%1.${decimalDigits}f".format(g)
                v.toFloat()
            }
            // User drags notify here. Programmatic sets through the value setter only refresh the
            // label, and the timer notifies separately.
            if (!isDisabledNotify) {
                sliderListener?.onChangeSliderValue(this@ChartSliderRow, f.toInt(), color)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }

    }

    /**
     * The value is the unscaled integer, and colorValue is the row's current color, so callers get
     * both on any change.
     */
    interface Listener {
        fun onChangeSliderValue(sender: ChartSliderRow, value: Int, colorValue: Int)
    }

    var sliderListener: Listener? = null

    /**
     * The listener is detached first so that setting max and progress does not run
     * onProgressChanged, and the label is written directly instead. minValue and maxValue must be
     * set before this.value, because its setter clamps with them. Example: min 2, max 20, value 10
     * gives seek bar max 18 and progress 8. Assigning color near the end triggers one listener
     * callback.
     */
    fun setValues(value: Int, colorValue: Int, min: Int, max: Int, step: Int = 1, decimalDigits: Int = 0) {
        seekBar?.setOnSeekBarChangeListener(null)
        minValue = min
        maxValue = max
        this.decimalDigits = decimalDigits
        this.step = step
        // 1, min~max
        // 2, 0~max-min
        // 上を見るとわかるように 2, の考え方にする
        seekBar?.max = max - min
        this.value = value
        this.color = colorValue
        valueLabel?.text = if (decimalDigits == 0) {
            "$value"
        } else {
            val g = value.toFloat() / NGMath.pow10(decimalDigits)
            "%1.${decimalDigits}f".format(g)
        }
        // Reattaching only after the progress has been set means the initial setup is not reported
        // as a user change.
        seekBar?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        App.log("min=$min max=$max value=$value")
    }

    var timer: Timer? = null

    /**
     * Any running timer is cancelled first, so at most one repeat runs. The task fires at once and
     * then every 200 ms on the Timer's background thread, and each tick posts the step to the
     * view's handler so the seek bar is changed on the UI thread. Holding for about one second
     * gives ticks at 0, 200, …, 1000 ms, which is six steps.
     */
    private fun startTimer(delta: Int) {
        stopTimer()

        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                App.log("timer value=${value} delta=$delta")
                handler.post(object : Runnable {
                    override fun run() {
                        // This goes through the clamping setter, so holding at a bound leaves the
                        // value there. The setter suppresses the seek bar notification, which is
                        // why the listener is called explicitly 10 ms later.
                        value += delta

                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                sliderListener?.onChangeSliderValue(this@ChartSliderRow, this@ChartSliderRow.value, color)
                            }
                        }, 10)
                    }
                })
            }
        }, 0, 200)
    }

    /**
     * Cancel stops future ticks, but runnables already posted to the handler still run.
     */
    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    /** tchnicaltype 別のmode */
    var technicalType: String = ""

    /** パレットモードタイプ */
    var isPaletteMode = false

    /**
     *
     * パレットカラー選択時
     *
     */
    fun paletteColorSelect(color: Int) {

        // The color setter notifies the listener before the palette closes.
        this.color = color

        paletteClose()
    }


    /**
     *
     * パレットメインボタン選択時
     *
     */
    fun paletteModeButtonFunction() {


        // This toggles palette mode. On leaving it, the areas are restored by technicalType: SMA
        // shows the seek bar and BOLLINGER hides both. For any other type the visibility stays as
        // it was, although the flag is still cleared.
        if (isPaletteMode) {

            when (technicalType) {
                ChartKeys.SMA -> {

                    seekBarArea?.visibility = View.VISIBLE
                    paletteArea?.visibility = View.GONE
                }
                ChartKeys.BOLLINGER -> {

                    seekBarArea?.visibility = View.GONE
                    paletteArea?.visibility = View.GONE
                }
            }
            isPaletteMode = false
        } else {

            seekBarArea?.visibility = View.GONE
            paletteArea?.visibility = View.VISIBLE
            isPaletteMode = true
        }
    }


    /**
     * Swatches are compared in order from 1 to 10, and the first whose ColorDrawable background
     * equals the color gets the check, so a duplicate color marks only the lower-numbered swatch.
     * A null or unmatched color leaves the existing checks as they are. Every swatch background
     * reached must be a ColorDrawable.
     */
    fun paletteCheckWrite(color: Int?) {

        // each button's background is read only when the earlier ones did not match
        when {

            color == (paletteColorButton1?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck1?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton2?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck2?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton3?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck3?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton4?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck4?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton5?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck5?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton6?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck6?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton7?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck7?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton8?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck8?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton9?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck9?.visibility = View.VISIBLE
                return
            }

            color == (paletteColorButton10?.background as ColorDrawable).color -> {

                paletteCheckReset()
                paletteColorButtonCheck10?.visibility = View.VISIBLE
                return
            }
        }
    }


    /**
     *
     * パレットチェックリセット
     *
     */
    fun paletteCheckReset() {

        // All ten check marks are hidden so that paletteCheckWrite can then show exactly one.
        paletteColorButtonCheck1?.visibility = View.GONE
        paletteColorButtonCheck2?.visibility = View.GONE
        paletteColorButtonCheck3?.visibility = View.GONE
        paletteColorButtonCheck4?.visibility = View.GONE
        paletteColorButtonCheck5?.visibility = View.GONE
        paletteColorButtonCheck6?.visibility = View.GONE
        paletteColorButtonCheck7?.visibility = View.GONE
        paletteColorButtonCheck8?.visibility = View.GONE
        paletteColorButtonCheck9?.visibility = View.GONE
        paletteColorButtonCheck10?.visibility = View.GONE
    }


    /**
     *
     * パレットメインボタンの色を合わせる
     *
     */
    fun paletteModeButtonColorChange(color: Int?) {

        // A null color leaves the button's current background unchanged.
        if (color == null) return

        // A new drawable is built on each call: a shape with 20 dp corners filled with the chosen
        // color and a 2 dp PaletteAreaColor border.
        val shape = GradientDrawable()
        shape.cornerRadius = dpToPxFloat(20)
        shape.setColor(color)
        shape.setStroke(dpToPx(2), resources.getColor(R.color.PaletteAreaColor))

        paletteModeButton?.setBackgroundDrawableCompat(shape)
    }


    /**
     *
     * パレットの状態を元の状態に戻す
     *
     */
    fun paletteClose() {

        // The layout is chosen by the raw mainTitle key rather than technicalType, unlike
        // paletteModeButtonFunction. Sigma rows hide both areas, and every other title shows the
        // seek bar again.
        when (mainTitle) {

            ChartKeys.SIGMA_1, ChartKeys.SIGMA_2, ChartKeys.SIGMA_0 -> {

                seekBarArea?.visibility = View.GONE
                paletteArea?.visibility = View.GONE
            }

            else -> {
                seekBarArea?.visibility = View.VISIBLE
                paletteArea?.visibility = View.GONE
            }
        }

        isPaletteMode = false
    }
}
