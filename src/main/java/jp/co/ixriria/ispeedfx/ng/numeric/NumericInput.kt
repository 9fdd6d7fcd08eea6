/*
 * A compound numeric field inflated from view_numeric_input: two step buttons repeat a step every
 * 100 ms while held, the middle button opens a NumberPadFragment dialog whose result comes back
 * over EventBus, and an optional unit button switches between thousands and ten-thousands. Every
 * change goes through setValue, which bounds and rounds doubleValue by the current NumericRule and
 * then calls onChangeValueInNumericInputView. The EventBus subscription lasts from attach to
 * detach, so number pad results arrive only while the view is attached. Assigning rule resizes the
 * unit button and, for currency pairs, rewrites the rule's step and bounds.
 */
package jp.co.ixriria.ispeedfx.ng.numeric

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.PreferencesUpdatedEvent
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Raw pixel width given to the unit button by the rule setter; updateX1000OrX10000 then sets it to
 * dpToPx(50) when units are in use.
 */
private val UNIT_BUTTON_WIDTH = 100

class NumericInput : LinearLayout {
    constructor(context: Context?) : super(context) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * setValue calls onChangeValueInNumericInputView unless told not to; timer steps, number pad
     * results and unit toggles also call onChangeValueByUserInput after it.
     */
    interface Listener {
        fun onChangeValueByUserInput(sender: NumericInput)
        fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput)
        fun onChangeValueInNumericInputView(sender: NumericInput)
        fun onRequestCurrentRate(sender: NumericInput): Double
    }
    var listener: Listener? = null
    @JvmName("setListenerValue") fun setListener(listener: Listener?) { this.listener = listener }
    /**
     * True means values are stepped and shown in thousands, false in ten-thousands; it only
     * affects stepping and display when rule.use1000Or10000 is set.
     */
    var is1000: Boolean = false
        private set
    fun setRule(rule: NumericRule) { this.rule = rule }
    fun getValueButton(): Button? = valueButton
    @set:JvmName("setRuleValue")
    var rule: NumericRule = NumericRule.default
        set(value) {
            field = value
            if (value.use1000Or10000) {
                x1000OrX10000Button?.visibility = View.VISIBLE
                updateX1000OrX10000()
            } else {
                x1000OrX10000Button?.visibility = View.INVISIBLE
            }

            (x1000OrX10000Button?.layoutParams as? LinearLayout.LayoutParams)?.run {
                width = if(value.use1000Or10000) UNIT_BUTTON_WIDTH else 0
                x1000OrX10000Button?.layoutParams = this
            }

            // For a currency pair this mutates the assigned rule object itself, so any holder of
            // the same object sees the new delta and bounds.
            if (rule.currencyPairCode != null)
                updatePriceDecimalPoints()

            updateX1000OrX10000()
            requestLayout()
        }
    var increaseButton: Button? = null
    var decreaseButton: Button? = null
    @get:JvmName("getValueButtonView")
    var valueButton: Button? = null
    var x1000OrX10000Button: Button? = null

    /**
     * Per-instance key sent to the number pad so onEvent can ignore results meant for other
     * inputs.
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * NaN means no value yet; setValue shows it as empty text.
     */
    private var doubleValue: Double = Double.NaN
    var timer: Timer? = null

    /**
     * Bound to the constructing thread's looper; timer ticks post here so view changes run on that
     * thread instead of the Timer thread.
     */
    val uiHandler = Handler()

    var value: Double
        get() = doubleValue
        set(value) = setValue(value)

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_numeric_input, this, true)

        setup()

        doubleValue = Double.NaN
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setup runs again on attach, finding the child buttons again and reinstalling their
        // listeners.
        setup()
        EventBus.getDefault().register(this)
        updateX1000OrX10000()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setup() {
        increaseButton = findViewById(R.id.increase)
        decreaseButton = findViewById(R.id.decrease)
        valueButton = findViewById(R.id.value)
        x1000OrX10000Button = findViewById(R.id.unit)

        // Returning true consumes every touch, so these buttons get no click events; down starts
        // repeating steps, up or cancel stops them.
        increaseButton?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> startTimer(1.0)
                MotionEvent.ACTION_UP -> stopTimer()
                MotionEvent.ACTION_CANCEL -> stopTimer()
            }
            true
        }
        decreaseButton?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> startTimer(-1.0)
                MotionEvent.ACTION_UP -> stopTimer()
                MotionEvent.ACTION_CANCEL -> stopTimer()
            }
            true
        }

        valueButton?.setOnClickListener {
            // The number pad gets the state through its arguments plus the rule directly; its
            // answer returns as an EventBus event carrying this id.
            val fragment = NumberPadFragment()
            fragment.arguments = Bundle().apply {
                putString(ArgumentKeys.ID, id)
                putBoolean(ArgumentKeys.IS1000, is1000)
                putParcelable(ArgumentKeys.RULE, rule)
                putDouble(ArgumentKeys.VALUE, value)
            }
            fragment.rule = rule
            showDialog(fragment)
        }

        x1000OrX10000Button?.setOnClickListener {
            if (rule.use1000Or10000) {
                setIs1000(!is1000)
                // Toggling resets the value to one unit, for example 1000 after switching to
                // thousands.
                setValue(if (is1000) 1E3 else 1E4)
                this.listener?.onChangeValueByUserInput(this)
            }
        }
    }

    // Steps the value every 100 ms while the button is held down
    private fun startTimer(sign: Double) {
        // Cancelling first keeps at most one timer per view if a second press arrives before a
        // release.
        stopTimer()

        timer = Timer()

        // A delay of 0 makes the first step happen at once on press, then every 100 ms until
        // stopTimer.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                uiHandler.post {
                    App.log("timertask sign=$sign delta=${rule.delta} value=$value")

                    // With units enabled the step is one whole unit, 1000 or 10000, instead of
                    // rule.delta.
                    val delta = if (!rule.use1000Or10000) rule.delta else if (is1000) 1E3 else 1E4

                    // An empty currency-pair field starts from the current bid; if no price is
                    // available the value stays NaN and the step below leaves it NaN.
                    if (rule.currencyPairCode != null && value.isNaN()) {
                        val currentPrice = APIInvoker.shared.currentPrice(rule.currencyPairCode!!)
                        if (currentPrice != null)
                            setValue(currentPrice.bid)
                    }

                    setValue(value + sign * delta)
                    this@NumericInput.listener?.onChangeValueByUserInput(this@NumericInput)
                }
            }
        }, 0, 100)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun updateX1000OrX10000() {
        val unitButtonWidth = dpToPx(50)
        (x1000OrX10000Button?.layoutParams as? LinearLayout.LayoutParams)?.run {
            if (!rule.use1000Or10000) {
                width = 0
                x1000OrX10000Button?.layoutParams = this
            } else {
                if (width != unitButtonWidth) {
                    width = unitButtonWidth
                    x1000OrX10000Button?.layoutParams = this
                }
            }
        }

        // Caps each step button's width at this view's layout height; only a positive fixed height
        // counts, since MATCH_PARENT and WRAP_CONTENT are negative.
        this.layoutParams?.height?.let { halfHeight ->
            if (halfHeight > 0) {
                listOf(increaseButton, decreaseButton).forEach {
                    (it?.layoutParams as? LinearLayout.LayoutParams)?.run {
                        if (halfHeight < width) {
                            width = halfHeight
                            it.layoutParams = this
                        }
                    }
                }
            }
        }

        if (rule.use1000Or10000)
            x1000OrX10000Button?.text = if(is1000) getLocalized("x1000Button") else getLocalized("x10000Button")
    }

    /**
     * Only the step and value buttons follow the enabled state; the unit button keeps its own.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        increaseButton?.isEnabled = enabled
        decreaseButton?.isEnabled = enabled
        valueButton?.isEnabled = enabled
    }

    @Subscribe
    fun onEvent(ev: NumberPadFragment.Event) {
        var npv = ev.data as? NumberPadFragment.NumberPadValue
        npv?.run {
            // Every attached NumericInput receives each number pad event, so the id check picks
            // the one that opened the pad.
            if (this@NumericInput.id == npv.id) {
                setIs1000(npv.is1000)
                setValue(npv.value)
                App.log("NumberPadEvent ${npv.value}")
                listener?.onChangeValueByUserInput(this@NumericInput)
            }
        }
    }

    @Subscribe
    fun onEvent(ev: PreferencesUpdatedEvent) {
        // Only currency-pair fields depend on the rateDelta preference, so only they recompute
        // delta and bounds.
        if (rule.currencyPairCode != null) {
            rule.delta = App.preferences.rateDelta
            updatePriceDecimalPoints()
        }
    }

    /**
     * The step is NGMath.pow10r of the negated decimalDigits times the rateDelta preference times
     * 10; minimum is that pow10r value and maximum is 1000 minus it.
     */
    private fun updatePriceDecimalPoints() {
        val r = App.preferences.rateDelta
        rule.delta = NGMath.pow10r(-rule.decimalDigits) * r * 10.0
        rule.minimum = NGMath.pow10r(-rule.decimalDigits)
        rule.maximum = 1_000 - NGMath.pow10r(-rule.decimalDigits) * 1
    }

    fun setValue(value: Double, doInvokeListener: Boolean = true) {
        // Stored before the NaN check, so a NaN input is kept as is and only clears the text.
        doubleValue = value
        when {
            value.isNaN() -> valueButton?.text = ""
            else -> {
                // Bounded via NGMath.inRange by rule.minimum and rule.maximum before any unit
                // rounding.
                doubleValue = NGMath.inRange(doubleValue, rule.minimum, rule.maximum)
                if (rule.use1000Or10000) {
                    if (!is1000)
                        // In ten-thousands mode the value is truncated toward zero to a multiple
                        // of 10000: 25300 becomes 20000 and shows 2, while in thousands mode 25300
                        // is kept and shows 25.
                        doubleValue = ((doubleValue / 1E4).toInt() * 10000).toDouble()
                    // Truncation can fall below the minimum: 15000 with minimum 15000 truncates to
                    // 10000, so it is raised to ceil(1.5) × 10000 = 20000.
                    if (!is1000 && doubleValue < rule.minimum)
                        doubleValue = Math.ceil(rule.minimum / 1E4) * 1E4
                    val displayedValue = doubleValue.toInt() / (if (is1000) 1000 else 10000 )
                    valueButton?.text = displayedValue.toInt().getComma()
                } else {
                    valueButton?.text = rule.formatValue(doubleValue)
                }
            }
        }
        if (doInvokeListener)
            listener?.onChangeValueInNumericInputView(this)
    }

    fun setIs1000(is1000: Boolean, keepValue: Boolean = false, doInvokeListener: Boolean = true) {
        this.is1000 = is1000
        // keepValue reapplies the current value so it is rounded and shown in the new unit;
        // without it only the label and widths change and the shown number stays as it was.
        if (keepValue) {
            val value = value
            updateX1000OrX10000()
            setValue(value, doInvokeListener)
        } else {
            updateX1000OrX10000()
        }
    }

    /**
     * No-op base so callers override only the callbacks they need; onRequestCurrentRate defaults
     * to NaN.
     */
    open class Adapter : Listener {
        override fun onChangeValueInNumericInputView(sender: NumericInput) {}
        override fun onChangeValueByUserInput(sender: NumericInput) {}
        override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {}
        override fun onRequestCurrentRate(sender: NumericInput): Double { return Double.NaN }
    }
}
