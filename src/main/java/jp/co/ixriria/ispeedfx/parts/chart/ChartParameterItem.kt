/*
 * Builds one row of the chart-settings screen, which lets the user edit a numeric chart parameter,
 * pick a line colour or turn a line on or off, and posts every change on the default EventBus as
 * Event, BarEvent or TransactionLineEvent. One of setup, setupChartKind or setupTransactionLine
 * must be called before the row is used, because the listeners read the lateinit fields they fill.
 * The seek bar, the hold-to-repeat inc/dec buttons driven by a Timer, and the ten- and
 * twelve-swatch palettes all end in an EventBus post. Each post is tagged with technicalName and
 * either a config key, a bar element type or a transaction line type. The opacity flag isSwitch
 * and the chosen colour currentSelectColor together decide the stroke sent for a line.
 */
package jp.co.ixriria.ispeedfx.parts.chart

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

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.ChartTechnicalUpdate
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.trend.TransactionLineUpdate
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.setBackgroundDrawableCompat
import jp.co.ixriria.ispeedfx.order.ChartModel

import org.greenrobot.eventbus.EventBus

/**
 * Custom LinearLayout whose child views are looked up lazily by id, so none of the properties
 * below may be read before the layout has been inflated into this view.
 */
class ChartParameterItem : LinearLayout {

    /**
     * Carries a change to one technical-indicator setting; posted by the seek bar listener, the
     * isSwitch setter and the palette handlers when the row is not in chart-kind or
     * transaction-line mode.
     */
    data class Event(val data: ChartTechnicalUpdate)
    /**
     * Posted only by doublePaletteFunction when isChartKind is true.
     */
    data class BarEvent(val data: ChartBarUpdate)
    /**
     * Posted only by doublePaletteFunction when isTransactionLine is true.
     */
    data class TransactionLineEvent(val data: TransactionLineUpdate)

    val mainTitle: TextView by lazy { findViewById<TextView>(R.id.main_title) }
    /**
     * Nullable, unlike the other child views, so layouts without a switch icon still work: the
     * isSwitch setter skips the icon update through ?. but still posts its event.
     */
    val switchCheckBox: ImageView? by lazy { findViewById<ImageView>(R.id.switch_check_box) }

    val seekBar: AppCompatSeekBar by lazy { findViewById<AppCompatSeekBar>(R.id.seekbar) }
    val incButton: Button by lazy { findViewById<Button>(R.id.inc) }
    val decButton: Button by lazy { findViewById<Button>(R.id.dec) }
    val valueLabel: TextView by lazy { findViewById<TextView>(R.id.value) }

    val seekBarArea: LinearLayout by lazy { findViewById<LinearLayout>(R.id.seekbar_area) }

    val paletteArea: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_area) }
    val doublePaletteArea: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_area) }
    val paletteModeButton: Button by lazy { findViewById<Button>(R.id.palette_mode_button) }

    val paletteColorButton1: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_1) }
    val paletteColorButton2: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_2) }
    val paletteColorButton3: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_3) }
    val paletteColorButton4: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_4) }
    val paletteColorButton5: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_5) }
    val paletteColorButton6: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_6) }
    val paletteColorButton7: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_7) }
    val paletteColorButton8: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_8) }
    val paletteColorButton9: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_9) }
    val paletteColorButton10: LinearLayout by lazy { findViewById<LinearLayout>(R.id.palette_color_button_10) }
    val paletteColorButtonCheck1: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_1) }
    val paletteColorButtonCheck2: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_2) }
    val paletteColorButtonCheck3: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_3) }
    val paletteColorButtonCheck4: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_4) }
    val paletteColorButtonCheck5: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_5) }
    val paletteColorButtonCheck6: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_6) }
    val paletteColorButtonCheck7: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_7) }
    val paletteColorButtonCheck8: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_8) }
    val paletteColorButtonCheck9: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_9) }
    val paletteColorButtonCheck10: ImageView by lazy { findViewById<ImageView>(R.id.palette_color_button_check_10) }

    val doublePaletteColorButton1: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_1) }
    val doublePaletteColorButton2: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_2) }
    val doublePaletteColorButton3: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_3) }
    val doublePaletteColorButton4: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_4) }
    val doublePaletteColorButton5: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_5) }
    val doublePaletteColorButton6: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_6) }
    val doublePaletteColorButton7: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_7) }
    val doublePaletteColorButton8: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_8) }
    val doublePaletteColorButton9: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_9) }
    val doublePaletteColorButton10: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_10) }
    val doublePaletteColorButton11: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_11) }
    val doublePaletteColorButton12: LinearLayout by lazy { findViewById<LinearLayout>(R.id.double_palette_color_button_12) }

    val doublePaletteColorButtonCheck1: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_1) }
    val doublePaletteColorButtonCheck2: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_2) }
    val doublePaletteColorButtonCheck3: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_3) }
    val doublePaletteColorButtonCheck4: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_4) }
    val doublePaletteColorButtonCheck5: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_5) }
    val doublePaletteColorButtonCheck6: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_6) }
    val doublePaletteColorButtonCheck7: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_7) }
    val doublePaletteColorButtonCheck8: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_8) }
    val doublePaletteColorButtonCheck9: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_9) }
    val doublePaletteColorButtonCheck10: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_10) }
    val doublePaletteColorButtonCheck11: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_11) }
    val doublePaletteColorButtonCheck12: ImageView by lazy { findViewById<ImageView>(R.id.double_palette_color_button_check_12) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Holds the running repeat timer while an inc or dec button is pressed; null otherwise.
     * stopTimer clears it.
     */
    var timer: Timer? = null
    /**
     * Sent as the technicalName, barName or transactionName of every posted update, so any post
     * before one of the setup methods throws UninitializedPropertyAccessException.
     */
    lateinit var technicalName: String
    lateinit var configKey: String
    /**
     * Only setup assigns this. setupChartKind and setupTransactionLine leave it unset, so in those
     * modes only code paths that avoid config are reachable (see doublePaletteClose).
     */
    lateinit var config: ChartModel.ConfigItem

    /**
     * Each assignment, even of the current value, updates the icon and posts a stroke update for
     * currentSelectColor under ChartKeys.stroke(configKey), so technicalName and configKey must
     * already be set.
     */
    var isSwitch: Boolean = false
        set(value) {
            field = value
            // On uses ChartCommon.colorOpacityChange on the stored colour and off uses
            // colorTransparencyChange; paletteFunction and doublePaletteFunction make the same
            // choice, so a colour picked later keeps the current on/off state.
            if (value) {
                switchCheckBox?.setImageResource(R.drawable.select_on_w)
                EventBus.getDefault().post(ChartParameterItem.Event(
                        ChartTechnicalUpdate(
                                technicalName = technicalName,
                                configKey = ChartKeys.stroke(configKey),
                                value = ChartCommon.colorToStroke(
                                        ChartCommon.colorOpacityChange(currentSelectColor)))
                ))
            } else {
                switchCheckBox?.setImageResource(R.drawable.select_off)
                EventBus.getDefault().post(ChartParameterItem.Event(
                        ChartTechnicalUpdate(
                                technicalName = technicalName,
                                configKey = ChartKeys.stroke(configKey),
                                value = ChartCommon.colorToStroke(
                                        ChartCommon.colorTransparencyChange(currentSelectColor)))
                ))
            }
        }

    /**
     * Wires all listeners once the children exist, because the lazy findViewById lookups would
     * return nothing before inflation finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Pressing starts a repeating +1 step, and lifting or cancelling stops it, so holding the
        // button keeps stepping the seek bar until release.
        incButton.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTimer(1)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopTimer()
                }
            }
            // Returning true consumes every touch, so the Button's own click and pressed-state
            // handling never runs and the timer is the only effect of a press.
            true
        }

        // Same as the inc button but steps by -1.
        decButton.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTimer(-1)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopTimer()
                }
            }
            true
        }

        // The listener is a field initialised before this method runs, since property initialisers
        // run in the constructor.
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)

        // Each swatch click posts an update built from technicalName and configKey, so tapping a
        // swatch before setup fails on the lateinit fields.
        paletteButton()
        doublePaletteButton()
    }

    /**
     * Exactly one of these three flags is set by the setup method last called; setup clears the
     * other two, and it decides which branch doublePaletteFunction takes.
     */
    var isMiniChart = false
    var isChartKind = false
    var isTransactionLine = false

    /**
     * Maps the parameter's range onto a zero-based seek bar: with minimumValue 5, maximumValue 50
     * and value 20, max becomes 45 and progress 15, and the listener adds 5 back so the label
     * shows 20.
     */
    fun setup(technicalName: String, configKey: String, config: ChartModel.ConfigItem, value: Int, isMiniChart: Boolean) {
        this.technicalName = technicalName
        this.configKey = configKey
        this.config = config

        this.isMiniChart = isMiniChart
        this.isChartKind = false
        this.isTransactionLine = false

        mainTitle.text = config.title.localized

        // max is set before progress so the new progress is not clamped by the range left from an
        // earlier setup.
        seekBar.max = config.maximumValue - config.minimumValue
        // Remembered because SeekBar does not call its listener when progress is set to the value
        // it already has.
        val previousProgress = seekBar.progress
        seekBar.progress = value - config.minimumValue
        // Calls the listener by hand in that case so the label is still rewritten for the new
        // config and an update is still posted for the new technicalName and configKey.
        if (seekBar.progress == previousProgress) {
            onSeekBarChangeListener.onProgressChanged(seekBar, seekBar.progress, false)
        }
    }

    /**
     * Colour restored by resetToDefaultColor; only setupChartKind and setupTransactionLine assign
     * it.
     */
    var defaultColor: Int = 0
    /**
     * Puts the row in bar-colour mode: colour picks go out as BarEvent keyed by technicalName and
     * the current barElementType; config is left unset.
     */
    fun setupChartKind(technicalName: String, title: String, defaultColor: Int) {
        this.technicalName = technicalName
        // configKey is blanked rather than left stale, since it is a lateinit read by the Event
        // branches.
        this.configKey = ""

        this.isMiniChart = false
        this.isChartKind = true
        this.isTransactionLine = false

        this.defaultColor = defaultColor

        mainTitle.text = title
    }

    /**
     * Same as setupChartKind, but colour picks go out as TransactionLineEvent with the current
     * transactionLineType.
     */
    fun setupTransactionLine(technicalName: String, title: String, defaultColor: Int) {
        this.technicalName = technicalName
        this.configKey = ""

        this.isMiniChart = false
        this.isChartKind = false
        this.isTransactionLine = true

        this.defaultColor = defaultColor

        mainTitle.text = title
    }

    /**
     * Puts the seek bar back at config.defaultValue. If progress already equals it, the listener
     * is not called and no event is posted, unlike setup.
     */
    fun resetToDefault() {
        seekBar.progress = config.defaultValue - config.minimumValue
        paletteClose()
    }

    /**
     * Goes through the same path as a swatch tap, so the default colour is checked in the
     * twelve-swatch palette, shown on the mode button and posted for whichever mode the row is in.
     */
    fun resetToDefaultColor() {
        doublePaletteFunction(defaultColor)
        doublePaletteClose()
    }

    /**
     * Cleared by paletteClose and doublePaletteClose; it is never set to true in this class.
     */
    var isPaletteMode : Boolean = false

    /**
     * Schedules a tick with no initial delay and then every 200 ms, so a press steps once at once
     * and holding for one second gives about six steps.
     */
    private fun startTimer(i: Int) {
        // Cancels any earlier timer first, so at most one repeat timer runs per row even if a new
        // press arrives before the last release.
        stopTimer()
        timer = Timer()
        // TimerTask runs on the Timer's own thread, so each tick is posted to the view's handler
        // so the seek bar is only changed on the UI thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post(TimerTickRunnable(itemView = this@ChartParameterItem, value = i))
            }
        }, 0, 200)
    }

    /**
     * Cancel stops further ticks, but a tick already posted to the handler can still run once
     * after release.
     */
    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    // Steps the seek bar by the given amount while it stays within range.
    private class TimerTickRunnable(itemView: ChartParameterItem, value: Int) : Runnable {
        val itemView = itemView
        val value = value
        override fun run() {
            // The bounds are the seek bar's own 0..max range, so a step that would leave it is
            // dropped instead of clamped: with a range of 0..45 and progress 45, +1 is ignored
            // while -1 still moves to 44.
            if (itemView.seekBar.progress + value in 0 .. itemView.config.maximumValue - itemView.config.minimumValue) {
                itemView.seekBar.progress += value
            }
        }
    }

    /**
     * The single place that turns progress into the parameter value; it is called by the SeekBar
     * for user drags, timer ticks and programmatic changes, and by setup directly.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Undoes the offset applied in setup, so progress 0 means config.minimumValue.
            val value = progress + config.minimumValue
            // With decimalDigits 0 the whole-number value is shown as is; otherwise the integer is
            // scaled down for display only, and the posted value stays the unscaled integer.
            if (config.decimalDigits == 0) {
                valueLabel.text = value.toString()
            } else {
                // The pattern is built from decimalDigits, so 2 gives "%1.2f"; Locale.JAPAN fixes
                // the decimal separator as a point whatever the device locale.
                valueLabel.text = String.format(Locale.JAPAN, "%1.${config.decimalDigits}f", value.toFloat() / NGMath.pow10(config.decimalDigits))
            }
            // Posted on every progress change, including ones set from code, so subscribers see
            // each timer step and each reset.
            EventBus.getDefault().post(ChartParameterItem.Event(
                    ChartTechnicalUpdate(
                            technicalName = technicalName,
                            configKey = configKey,
                            value = value)
            ))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Ten-swatch palette; button N always sends PALETTE_LINEN_COLOR.
     */
    private fun paletteButton() {
        paletteColorButton1.setOnClickListener { ChartCommon.PALETTE_LINE1_COLOR.let { paletteFunction(it) } }
        paletteColorButton2.setOnClickListener { ChartCommon.PALETTE_LINE2_COLOR.let { paletteFunction(it) } }
        paletteColorButton3.setOnClickListener { ChartCommon.PALETTE_LINE3_COLOR.let { paletteFunction(it) } }
        paletteColorButton4.setOnClickListener { ChartCommon.PALETTE_LINE4_COLOR.let { paletteFunction(it) } }
        paletteColorButton5.setOnClickListener { ChartCommon.PALETTE_LINE5_COLOR.let { paletteFunction(it) } }
        paletteColorButton6.setOnClickListener { ChartCommon.PALETTE_LINE6_COLOR.let { paletteFunction(it) } }
        paletteColorButton7.setOnClickListener { ChartCommon.PALETTE_LINE7_COLOR.let { paletteFunction(it) } }
        paletteColorButton8.setOnClickListener { ChartCommon.PALETTE_LINE8_COLOR.let { paletteFunction(it) } }
        paletteColorButton9.setOnClickListener { ChartCommon.PALETTE_LINE9_COLOR.let { paletteFunction(it) } }
        paletteColorButton10.setOnClickListener { ChartCommon.PALETTE_LINE10_COLOR.let { paletteFunction(it) } }
    }

    /**
     * Twelve-swatch palette: buttons 7 and 11 send PALETTE_LINE11_COLOR and PALETTE_LINE12_COLOR,
     * so from button 8 on, the button number and the colour number no longer match (button 8 sends
     * LINE7, button 12 sends LINE10).
     */
    private fun doublePaletteButton() {
        doublePaletteColorButton1.setOnClickListener { ChartCommon.PALETTE_LINE1_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton2.setOnClickListener { ChartCommon.PALETTE_LINE2_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton3.setOnClickListener { ChartCommon.PALETTE_LINE3_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton4.setOnClickListener { ChartCommon.PALETTE_LINE4_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton5.setOnClickListener { ChartCommon.PALETTE_LINE5_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton6.setOnClickListener { ChartCommon.PALETTE_LINE6_COLOR.let { doublePaletteFunction(it) } }
        // If this mapping is changed, the matching swatch background in the layout must change
        // too, since doublePaletteCheckWrite finds the check mark by comparing backgrounds.
        doublePaletteColorButton7.setOnClickListener { ChartCommon.PALETTE_LINE11_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton8.setOnClickListener { ChartCommon.PALETTE_LINE7_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton9.setOnClickListener { ChartCommon.PALETTE_LINE8_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton10.setOnClickListener { ChartCommon.PALETTE_LINE9_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton11.setOnClickListener { ChartCommon.PALETTE_LINE12_COLOR.let { doublePaletteFunction(it) } }
        doublePaletteColorButton12.setOnClickListener { ChartCommon.PALETTE_LINE10_COLOR.let { doublePaletteFunction(it) } }
    }

    /**
     * Last colour picked, stored after ChartCommon.colorOpacityChange; read again by the isSwitch
     * setter to re-send the stroke when the switch is toggled.
     */
    var currentSelectColor : Int = 0

    /**
     * Set from outside before a colour is picked; read only when the BarEvent is built, so
     * changing it later does not resend anything.
     */
    var barElementType : ChartBarUpdate.BarElementType = ChartBarUpdate.BarElementType.POSITIVE
    /**
     * Read only when a TransactionLineEvent is built, in the same way as barElementType.
     */
    var transactionLineType : TransactionLineUpdate.TransactionLineType = TransactionLineUpdate.TransactionLineType.BUY

    /**
     * Order: mark the swatch, recolour the mode button, close the palette, then post. paletteClose
     * reads config.title, so this path needs setup to have been called.
     */
    private fun paletteFunction(color: Int) {
        paletteCheckWrite(color)
        paletteModeButtonColorChange(color)
        paletteClose()
        // Mini charts get the raw colour under configKey + ChartKeys.COLOR and ignore isSwitch;
        // other charts get a stroke under ChartKeys.stroke(configKey) that follows the switch
        // state.
        if (isMiniChart) {
            EventBus.getDefault().post(ChartParameterItem.Event(
                    ChartTechnicalUpdate(
                            technicalName = technicalName,
                            configKey = configKey + ChartKeys.COLOR,
                            value = ChartCommon.colorToStroke(color))
            ))
        } else {
            val style: StrokeStyle = if (isSwitch) {
                ChartCommon.colorToStroke(ChartCommon.colorOpacityChange(color = color))
            } else {
                ChartCommon.colorToStroke(ChartCommon.colorTransparencyChange(color = color))
            }

            EventBus.getDefault().post(ChartParameterItem.Event(
                    ChartTechnicalUpdate(
                            technicalName = technicalName,
                            configKey = ChartKeys.stroke(configKey),
                            value = style)
            ))
        }
    }

    /**
     * Like paletteFunction but for the twelve-swatch palette, and it also serves the chart-kind
     * and transaction-line modes, which never read config.
     */
    private fun doublePaletteFunction(color: Int) {
        doublePaletteCheckWrite(color)
        paletteModeButtonColorChange(color)
        doublePaletteClose()
        // Branches are checked in this order, so a row flagged as a mini chart never posts
        // BarEvent or TransactionLineEvent.
        if (isMiniChart) {
            EventBus.getDefault().post(ChartParameterItem.Event(
                    ChartTechnicalUpdate(
                            technicalName = technicalName,
                            configKey = configKey + ChartKeys.COLOR,
                            value = ChartCommon.colorToStroke(color))
            ))
        } else if (isChartKind) {
            // Bar and transaction-line colours always go through colorOpacityChange, whatever
            // isSwitch holds.
            EventBus.getDefault().post(ChartParameterItem.BarEvent(
                    ChartBarUpdate(
                            barName = technicalName,
                            barElementType = barElementType,
                            value = ChartCommon.colorToStroke(ChartCommon.colorOpacityChange(color = color)))
            ))
        } else if (isTransactionLine) {
            EventBus.getDefault().post(ChartParameterItem.TransactionLineEvent(
                    TransactionLineUpdate(
                            transactionName = technicalName,
                            transactionLineType = transactionLineType,
                            value = ChartCommon.colorToStroke(ChartCommon.colorOpacityChange(color = color)))
            ))
        } else {
            val style: StrokeStyle = if (isSwitch) {
                ChartCommon.colorToStroke(ChartCommon.colorOpacityChange(color = color))
            } else {
                ChartCommon.colorToStroke(ChartCommon.colorTransparencyChange(color = color))
            }

            EventBus.getDefault().post(ChartParameterItem.Event(
                    ChartTechnicalUpdate(
                            technicalName = technicalName,
                            configKey = ChartKeys.stroke(configKey),
                            value = style)
            ))
        }
    }

    /**
     * Shows the check mark on the first swatch whose ColorDrawable colour equals the adjusted
     * colour; every swatch must have a ColorDrawable background or the cast throws
     * ClassCastException.
     */
    fun paletteCheckWrite (color : Int) {
        // Matching uses the adjusted colour, so a swatch is marked only if its background colour
        // equals what colorOpacityChange returns for the chosen colour.
        currentSelectColor = ChartCommon.colorOpacityChange(color = color)
        // Reset happens only inside a matching branch, so a colour that matches no swatch leaves
        // the previous check mark showing.
        when (currentSelectColor) {
            (paletteColorButton1.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck1.visibility = View.VISIBLE
            }
            (paletteColorButton2.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck2.visibility = View.VISIBLE
            }
            (paletteColorButton3.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck3.visibility = View.VISIBLE
            }
            (paletteColorButton4.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck4.visibility = View.VISIBLE
            }
            (paletteColorButton5.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck5.visibility = View.VISIBLE
            }
            (paletteColorButton6.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck6.visibility = View.VISIBLE
            }
            (paletteColorButton7.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck7.visibility = View.VISIBLE
            }
            (paletteColorButton8.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck8.visibility = View.VISIBLE
            }
            (paletteColorButton9.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck9.visibility = View.VISIBLE
            }
            (paletteColorButton10.background as ColorDrawable).color -> {
                paletteCheckReset()
                paletteColorButtonCheck10.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Twelve-swatch version of paletteCheckWrite, with the same first-match rule, ColorDrawable
     * precondition and behaviour when nothing matches.
     */
    fun doublePaletteCheckWrite (color : Int) {
        currentSelectColor = ChartCommon.colorOpacityChange(color = color)
        when (currentSelectColor) {
            (doublePaletteColorButton1.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck1.visibility = View.VISIBLE
            }
            (doublePaletteColorButton2.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck2.visibility = View.VISIBLE
            }
            (doublePaletteColorButton3.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck3.visibility = View.VISIBLE
            }
            (doublePaletteColorButton4.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck4.visibility = View.VISIBLE
            }
            (doublePaletteColorButton5.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck5.visibility = View.VISIBLE
            }
            (doublePaletteColorButton6.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck6.visibility = View.VISIBLE
            }
            (doublePaletteColorButton7.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck7.visibility = View.VISIBLE
            }
            (doublePaletteColorButton8.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck8.visibility = View.VISIBLE
            }
            (doublePaletteColorButton9.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck9.visibility = View.VISIBLE
            }
            (doublePaletteColorButton10.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck10.visibility = View.VISIBLE
            }
            (doublePaletteColorButton11.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck11.visibility = View.VISIBLE
            }
            (doublePaletteColorButton12.background as ColorDrawable).color -> {
                doublePaletteCheckReset()
                doublePaletteColorButtonCheck12.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides all ten marks so that at most one stays visible after paletteCheckWrite.
     */
    fun paletteCheckReset () {
        paletteColorButtonCheck1.visibility = View.GONE
        paletteColorButtonCheck2.visibility = View.GONE
        paletteColorButtonCheck3.visibility = View.GONE
        paletteColorButtonCheck4.visibility = View.GONE
        paletteColorButtonCheck5.visibility = View.GONE
        paletteColorButtonCheck6.visibility = View.GONE
        paletteColorButtonCheck7.visibility = View.GONE
        paletteColorButtonCheck8.visibility = View.GONE
        paletteColorButtonCheck9.visibility = View.GONE
        paletteColorButtonCheck10.visibility = View.GONE
    }

    fun doublePaletteCheckReset () {
        doublePaletteColorButtonCheck1.visibility = View.GONE
        doublePaletteColorButtonCheck2.visibility = View.GONE
        doublePaletteColorButtonCheck3.visibility = View.GONE
        doublePaletteColorButtonCheck4.visibility = View.GONE
        doublePaletteColorButtonCheck5.visibility = View.GONE
        doublePaletteColorButtonCheck6.visibility = View.GONE
        doublePaletteColorButtonCheck7.visibility = View.GONE
        doublePaletteColorButtonCheck8.visibility = View.GONE
        doublePaletteColorButtonCheck9.visibility = View.GONE
        doublePaletteColorButtonCheck10.visibility = View.GONE
        doublePaletteColorButtonCheck11.visibility = View.GONE
        doublePaletteColorButtonCheck12.visibility = View.GONE
    }

    /**
     * A null colour returns before anything changes, so currentSelectColor and the button keep
     * their old values.
     */
    fun paletteModeButtonColorChange (color : Int?){
        currentSelectColor = ChartCommon.colorOpacityChange(color = color ?: return)
        val drawable = GradientDrawable()
        // Rebuilt on each call: a rounded GradientDrawable filled with the chosen colour and
        // outlined with PaletteAreaColor, then set as the mode button's background.
        drawable.cornerRadius = 20.dpToPxFloat()
        drawable.setColor(currentSelectColor)
        drawable.setStroke(2.dpToPx(),resources.getColor(R.color.PaletteAreaColor))
        paletteModeButton.setBackgroundDrawableCompat(drawable)
    }

    /**
     * Hides the palette and shows the seek bar again, except for the four SIGMA titles, whose seek
     * bar stays hidden.
     */
    fun paletteClose(){
        // Compares config.title with the ChartKeys constants directly, so it needs setup to have
        // run.
        if ((config.title == ChartKeys.SIGMA_0) || (config.title == ChartKeys.SIGMA_1 ) || (config.title == ChartKeys.SIGMA_2) || (config.title == ChartKeys.SIGMA_3 )){
            seekBarArea.visibility = View.GONE
            paletteArea.visibility = View.GONE
        }
        else{
            seekBarArea.visibility = View.VISIBLE
            paletteArea.visibility = View.GONE
        }
        isPaletteMode = false
    }

    /**
     * Chart-kind and transaction-line rows are checked first because config is never set for them
     * and reading config.title would throw; they only hide the palette and leave the seek bar area
     * unchanged.
     */
    fun doublePaletteClose(){
        if (isChartKind || isTransactionLine) {
            doublePaletteArea.visibility = View.GONE
        } else {
            if ((config.title == ChartKeys.SIGMA_0) || (config.title == ChartKeys.SIGMA_1) || (config.title == ChartKeys.SIGMA_2) || (config.title == ChartKeys.SIGMA_3)) {
                seekBarArea.visibility = View.GONE
                doublePaletteArea.visibility = View.GONE
            } else {
                seekBarArea.visibility = View.VISIBLE
                doublePaletteArea.visibility = View.GONE
            }
        }
        isPaletteMode = false
    }


}
