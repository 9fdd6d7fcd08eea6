/*
 * A custom order row for entering an order rate. It shows an estimated profit/loss and a hint
 * button beside a numeric input. setRate(bid, ask) stores live quotes, and currentRate chooses bid
 * or ask from the side and condition to label the hint button. Tapping the button writes the hint
 * plus or minus one step into the input, and every input change is forwarded to
 * orderRowListener.onChangeRate. The pair and condition setters swap the input's numeric rule, and
 * refreshParts places the hint button on the side where the rate is expected to move. onInitRow
 * must run first, because until then every view field is null and the safe calls do nothing.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

class OrderRateRow : OrderRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Each assignment re-renders the P/L text through refreshPL.
     */
    var estimatePL: Double? = null
        set(value) {
            field = value
            refreshPL()
        }

    /**
     * LIMIT, STOP and TRAIL get localized titles. Null or any other code shows the illegal-value
     * string. The input rule is then switched, because TRAIL uses a different rule.
     */
    var executionCondition: ExecutionConditionCode? = null
        set(value) {
            field = value
            titleLabel?.text = value?.let {
                when (it) {
                    ExecutionConditionCode.LIMIT -> getLocalized("OrderLimit")
                    ExecutionConditionCode.STOP  -> getLocalized("OrderStop")
                    ExecutionConditionCode.TRAIL -> getLocalized("OrderTrail")
                    else -> getIllegalValueString()
                }
            } ?: getIllegalValueString()
            refreshRateInput()
        }

    var currencyPairCode: Int? = null
        set(value) {
            field = value
            if (value == null) { return }
            // A code of 0 means "no pair" and is stored as null. A code that symbol() cannot
            // resolve stops before the rule and unit are refreshed.
            if (value == 0) { field = null; return }
            val symbol = symbol(value) ?: return

            refreshRateInput()
            pl_unit?.text = when ("hk") {
                "hk" -> Def.BOOK_CCY_NAME
                else -> getLocalized(symbol.name2)
            }
        }

    var hintRate: Double? = null
        set(value) {
            field = value
            rate_button?.text = value?.let { value ->
                currentRateString
            } ?: getIllegalValueString()
        }

    /**
     * Null or NaN leaves the button text untouched. Otherwise the value pins the hint, and
     * setRate(bid, ask) stops overwriting the button text while this holds a number.
     */
    var forceHintRate: Double? = null
        set(value) {
            field = value
            if (value == null || value.isNaN()) { return }
            hintRate = value

            val symbol = currencyPairCode?.let { symbol(it) }

            rate_button?.text = symbol?.let {
                hintFormat.format(it.formatPrice(value))
            } ?: getIllegalValueString()
        }

    var pl_title: TextView? = null
    var pl      : TextView? = null
    var pl_unit : TextView? = null
    var rate_button: Button? = null
    var input: NumericInput? = null
    /**
     * These stay NaN until setRate(bid, ask) is called, and currentRate returns null while either
     * is NaN.
     */
    var currentBid: Double = Double.NaN
    var currentAsk: Double = Double.NaN
    /**
     * refreshParts sets these. hintDiff is the step offset (-1, 0 or +1) applied on tap, and
     * hintFormat places the arrow marker around the hint text.
     */
    var hintDiff = 0
    var hintFormat = "%s"
    var isFirstAnimation: Boolean = true

    override fun onInitRow() {
        super.onInitRow()
        pl_title = findViewById(R.id.pl_title)
        pl       = findViewById(R.id.pl)
        pl_unit  = findViewById(R.id.pl_unit)
        rate_button = findViewById(R.id.rate_button)
        input    = findViewById(R.id.input)

        titleLabel?.text  = getLocalized("OrderStop")
        pl_title?.text   = getLocalized("OrderEstimatedPL")
        pl?.text         = getIllegalValueString()

        rate_button?.setOnClickListener { _ ->
            val symbol = currencyPairCode?.let { symbol(it) } ?: return@setOnClickListener
            val hintRate = hintRate ?: return@setOnClickListener
            // Adds hintDiff steps of the size NGMath.pow10r gives for the pair's decimal digits.
            // With hintDiff -1 the input gets one step below the hint.
            input?.value = hintRate + NGMath.pow10r(-symbol.decimalDigits) * hintDiff
        }

        input?.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                orderRowListener?.onChangeRate(this@OrderRateRow)
            }
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        pl_unit?.setTextColor(Skin.basic)
        pl_title?.setTextColor(Skin.basic)
        pl?.setTextColor(Skin.neutral)
    }

    /**
     * Refreshes the input rule, then the hint button's visibility and position. TRAIL hides the
     * button and returns before the hint or its position is updated.
     */
    fun refreshParts(animated: Boolean = false) {
        val itemWidth = dpToPxFloat(100)
        val buySellCode = buySellMark
        val condition   = executionCondition

        refreshRateInput()

        // Refresh rate button visibility
        if (condition == ExecutionConditionCode.TRAIL) {
            rate_button?.visibility = View.INVISIBLE
            return
        } else {
            rate_button?.visibility = View.VISIBLE
        }

        // Refresh rate button position
        if ((buySellCode == null) || (condition == null)) {
            hintFormat = "%s"
            hintDiff = 0
            hintRate = getRate()
            input?.let { input ->
                rate_button?.let { rate_button ->
                    val cx = (input.left + input.right - rate_button.width) / 2
                    rate_button.x = cx.toFloat()
                }
            }
            return
        }

        // Positive: hint goes on the increase side, negative: on the decrease side
        val myBuySellFactor = if (buySellCode == BuySellCode.SELL) +1 else -1
        val conditionFactor = if (condition == ExecutionConditionCode.LIMIT) +1 else -1
        val rate = myBuySellFactor * conditionFactor

        var x = 0f
        if (rate > 0) {
            hintFormat = "%s＜"
            hintDiff = 1
            x = input?.increaseButton?.x ?: x
        } else {
            hintFormat = "＜%s"
            hintDiff = -1
            // Places a slot one itemWidth (100dp) wide so that it ends at the decrease button's
            // right edge.
            x = input?.decreaseButton?.right?.minus(itemWidth) ?: x
        }
        hintRate = currentRate

        val rateButton = rate_button ?: return
        if (animated) {
            // The position is recomputed after a 10 ms delay on the calling thread's Looper,
            // reading the input's buttons again at that time instead of reusing x.
            Handler().postDelayed({
                var x = 0f
                if (rate > 0) {
                    x = input?.increaseButton?.x ?: x
                } else {
                    x = input?.decreaseButton?.right?.minus(itemWidth) ?: x
                }
                if (isFirstAnimation) { rateButton.x = x; isFirstAnimation = false }
                else                  { rateButton.x = x }
            }, 10)
        } else {
            rateButton.x = x
        }
    }

    /**
     * Without a pair no rule is set. TRAIL uses the trail rule, and every other condition uses the
     * pair-specific rate rule.
     */
    private fun refreshRateInput() {
        val pairCode = currencyPairCode ?: return
        val condition = executionCondition
        if (condition == ExecutionConditionCode.TRAIL) {
            input?.rule = NumericRule.CREATOR.trailRule()
        } else {
            input?.rule = NumericRule.CREATOR.rateRule(pairCode)
        }
    }

    /**
     * Returns without changes if the pair is unknown. TRAIL shows the placeholder in the neutral
     * colour. Otherwise a null estimatePL leaves the previous text, and a number is passed to
     * BL.calcExpectedPL and comma-formatted, with the colour chosen by App.preferences from the
     * raw estimate.
     */
    fun refreshPL() {
        val pair   = currencyPairCode?.let { symbol(it) } ?: return

        val condition = executionCondition
        if (condition == ExecutionConditionCode.TRAIL) {
            pl?.text = getIllegalValueString()
            pl?.setTextColor(App.preferences.getNeutralColor())
        } else {
            val pl = this.estimatePL ?: return
            this.pl?.text = when ("hk") {
                "hk" -> BL.calcExpectedPL(pair.currencyPairCode, pl)?.let { getComma(it) } ?: getIllegalValueString()
                else -> pl.format(pair.bookDecimalDigits, true, true)
            }
            this.pl?.setTextColor(App.preferences.getColorForValue(pl))
        }
        pl_unit?.text = when ("hk") {
            "hk" -> Def.BOOK_CCY_NAME
            else -> currencyPairCode?.let { symbol(it) }?.name2?.let { getLocalized(it) }
        }
    }

    fun setRate(bid: Double, ask: Double) {
        currentBid = bid
        currentAsk = ask

        // A null or NaN forceHintRate lets the live quote drive both hintRate and the button text.
        if ((forceHintRate?.isNaN() ?: true)) {
            hintRate = currentRate
            rate_button?.text = hintFormat.format(currentRateString)
        }
    }

    /**
     * Reads the input's current value. It needs the input found by onInitRow.
     */
    fun getRate(): Double {
        return input!!.value
    }

    /**
     * Writes with the second argument false, then notifies orderRowListener directly.
     */
    fun setRate(value: Double) {
        input?.setValue(value, false)
        orderRowListener?.onChangeRate(this)
    }

    /**
     * BUY STOP uses ask, and BUY otherwise uses bid. SELL STOP uses bid, and SELL otherwise uses
     * ask. No side uses bid. For example, with bid 150.10 and ask 150.12, BUY LIMIT yields 150.10.
     */
    val currentRate: Double?
        get() {
            if (currentBid.isNaN() || currentAsk.isNaN()) { return null }
            return when (buySellMark) {
                BuySellCode.BUY  -> if (executionCondition == ExecutionConditionCode.STOP) currentAsk else currentBid
                BuySellCode.SELL -> if (executionCondition == ExecutionConditionCode.STOP) currentBid else currentAsk
                else             -> currentBid
            }
        }

    /**
     * Uses the pair's own price formatting, or the illegal-value string when the rate or the
     * symbol is missing.
     */
    val currentRateString: String
        get() {
            val currentRate = currentRate
            val symbol = currencyPairCode?.let { symbol(it) }
            if ((currentRate == null) || (symbol == null)) { return getIllegalValueString() }
            return symbol.formatPrice(currentRate)
        }

}
