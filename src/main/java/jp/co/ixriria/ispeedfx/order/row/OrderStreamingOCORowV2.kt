/*
 * Drives a form row for the profit and loss legs of a streaming OCO order. Checkboxes turn each
 * leg on, numeric inputs hold the widths, segmented controls pick the loss condition (stop or
 * trail) and the expiration, and text views show the estimated profit and loss. onInitRow must run
 * before any property below is used, because they all touch the lateinit views, and setupListener
 * is called after it. User edits flow through refresh, which enables controls and swaps the loss
 * input's rule and value, and then through refreshProfitLoss, which recomputes the estimates; each
 * change is reported through onChangeStreamingOCO.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.resetPL
import jp.co.ixriria.ispeedfx.foundation.extension.setPL
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

@Suppress("unused")
class OrderStreamingOCORowV2 : OrderRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var currencyPairCode: Int = 0
        set(value) {
            // Setting the pair relabels both estimate units with the symbol's localized name2, or
            // blanks them when symbol returns null, then reruns refresh so the estimates use the
            // new pair's book digits.
            field = value
            val symbol = symbol(value)
            val unitString = symbol?.name2?.getLocalized() ?: ""
            estimated_profit_unit.text = unitString
            estimated_loss_unit.text = unitString
            refresh()
        }
    var quantity: Int = 0
        set(value) { field = value; refreshProfitLoss() }

    lateinit var profit_input: NumericInput
    lateinit var condition_segment: SegmentedControl
    lateinit var expiration_segment: SegmentedControl
    lateinit var estimated_profit_unit: TextView
    lateinit var profit_check: CheckBox
    lateinit var loss_check: CheckBox
    lateinit var loss_input: NumericInput
    lateinit var estimated_loss_unit: TextView
    lateinit var estimated_profit: TextView
    lateinit var estimated_loss: TextView

    override fun onInitRow() {
        super.onInitRow()

        profit_input = findViewById(R.id.profit_input)
        condition_segment = findViewById(R.id.condition_segment)
        expiration_segment = findViewById(R.id.expiration_segment)
        estimated_profit_unit = findViewById(R.id.estimated_profit_unit)
        profit_check = findViewById(R.id.profit_check)
        loss_check = findViewById(R.id.loss_check)
        loss_input = findViewById(R.id.loss_input)
        estimated_loss_unit = findViewById(R.id.estimated_loss_unit)
        estimated_profit = findViewById(R.id.estimated_profit)
        estimated_loss = findViewById(R.id.estimated_loss)

        NumericRule.plWidthRule().let {
            it.title = "ProfitWidth".getLocalized()
            profit_input.rule = it
        }
        // The order STOP, TRAIL must match lossExecutionCondition, which reads index 1 as TRAIL;
        // likewise TODAY, WEEK, GTC below must match the index mapping in expiration.
        condition_segment.items = listOf(ExecutionConditionCode.STOP.labelString, ExecutionConditionCode.TRAIL.labelString)
        expiration_segment.items = listOf(ExpirationCode.TODAY.labelString, ExpirationCode.WEEK.labelString, ExpirationCode.GTC.labelString)

        refresh()
    }

    var profitWidth: Double?; get() = profit_input.value
        set(value) {
            // A null value is ignored and the input keeps its old value. Because the listener is
            // detached during the write, neither the estimates nor orderRowListener are updated by
            // this setter.
            value?.let {
                // Set the value without notifying the listener
                val listener = profit_input.listener
                profit_input.listener = null
                profit_input.value = it
                profit_input.listener = listener
            }
        }
    var profitEnabled: Boolean; get() = profit_check.isChecked
        set(value) { profit_check.isChecked = value; refresh() }

    var lossEnabled: Boolean; get() = loss_check.isChecked
        set(value) { loss_check.isChecked = value; refresh() }

    /**
     * Any index other than 1, including none selected, reads as STOP; the setter maps every
     * non-TRAIL value to index 0.
     */
    var lossExecutionCondition: ExecutionConditionCode; get() = if (condition_segment.selectedIndex == 1) ExecutionConditionCode.TRAIL else ExecutionConditionCode.STOP
        set(value) { condition_segment.selectedIndex = when(value) { ExecutionConditionCode.TRAIL -> 1; else -> 0 } }

    /**
     * Stop width and trail value are kept in separate fields because loss_input shows only one at
     * a time; refresh reloads the one that matches the newly chosen condition.
     */
    private var _lossWidth : Double? = null
    var lossWidth: Double?; get() = _lossWidth
        set(value) {
            _lossWidth = value
            // The input is updated only while STOP is selected; otherwise the width is just stored
            // until refresh switches to STOP. A null clears the stored width but leaves the input
            // untouched.
            when(lossExecutionCondition) {
                ExecutionConditionCode.STOP -> value?.let { loss_input.value = it }
                else -> Unit
            }
        }


    private var _lossTrail : Double? = null
    var lossTrail: Double?; get() = _lossTrail
        set(value) {
            _lossTrail = value
            // This mirrors lossWidth: the input shows the value only while TRAIL is selected.
            when(lossExecutionCondition) {
                ExecutionConditionCode.TRAIL -> value?.let { loss_input.value = it }
                else -> Unit
            }
        }

    /**
     * An index outside 0..2 gives null, and setting null passes null to selectedIndex.
     */
    var expiration: ExpirationCode?; get() = when(expiration_segment.selectedIndex) { 0 -> ExpirationCode.TODAY; 1 -> ExpirationCode.WEEK; 2-> ExpirationCode.GTC; else -> null }
        set(value) { expiration_segment.selectedIndex = when(value) { ExpirationCode.TODAY -> 0; ExpirationCode.WEEK -> 1; ExpirationCode.GTC->2; else->null }}

    /**
     * The method returns without touching the labels if the symbol is missing.
     * A leg whose width is missing shows the illegal-value string.
     */
    private fun refreshProfitLoss() {
        // The widths are read before the symbol lookup. A null symbol returns early, so both
        // labels keep whatever they showed before.
        val profitWidth = profitWidth
        val lossWidth = lossWidth
        val symbol = symbol(currencyPairCode) ?: return

        if (profitEnabled && profitWidth != null) {
            // Example: a width of 20 with a quantity of 1000 gives 20 * 1000 / 100.0 = 200 before
            // it is multiplied by the pow10r factor for the negated book digits.
            val value = profitWidth * quantity / 100.0 * NGMath.pow10r(-symbol.bookDecimalDigits)
            estimated_profit.setPL(value, symbol.bookDecimalDigits, true)
        } else {
            estimated_profit.text = getIllegalValueString()
            estimated_profit.resetPL()
        }

        // A trailing loss gets no estimate and always shows the illegal-value string. Negating the
        // width makes a positive width give a negative loss figure.
        if (lossEnabled && lossExecutionCondition != ExecutionConditionCode.TRAIL && lossWidth != null) {
            val value = -lossWidth * quantity / 100.0 * NGMath.pow10r(-symbol.bookDecimalDigits)
            estimated_loss.setPL(value, symbol.bookDecimalDigits, true)
        } else  {
            estimated_loss.text = getIllegalValueString()
            estimated_loss.resetPL()
        }
    }

    private fun refresh(){
        // Each input is editable only while its checkbox is ticked, and expiration stays editable
        // while either leg is on.
        profit_input.isEnabled = profit_check.isChecked
        condition_segment.isEnabled = loss_check.isChecked
        loss_input.isEnabled = loss_check.isChecked
        expiration_segment.isEnabled = profit_check.isChecked || loss_check.isChecked

        // The condition decides both the input rule and which stored value is loaded, so a stop
        // width is never shown under the trail rule or the other way round.
        when(lossExecutionCondition) {
            ExecutionConditionCode.TRAIL -> {
                loss_input.rule = NumericRule.trailRule()
                lossTrail?.let {
                    loss_input.value = it
                }
            }
            ExecutionConditionCode.STOP -> {
                NumericRule.plWidthRule().let {
                    it.title = "LossWidth".getLocalized()
                    loss_input.rule = it
                }
                lossWidth?.let {
                    loss_input.value = it
                }
            }
            else -> Unit
        }

        refreshProfitLoss()
    }

    /**
     * Call this once after onInitRow. It replaces any listeners already set on these controls and
     * ends with refresh, so the row matches the current state.
     */
    fun setupListener() {
        profit_check.setOnCheckedChangeListener { _, _ -> refresh();orderRowListener?.onChangeStreamingOCO(this) }
        profit_input.listener = (object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                refreshProfitLoss()
                orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORowV2)
            }
        })
        loss_check.setOnCheckedChangeListener { _, _ -> refresh();orderRowListener?.onChangeStreamingOCO(this) }
        condition_segment.listener = (object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // Choosing TRAIL forces the expiration to GTC before refresh swaps the loss rule.
                when(lossExecutionCondition) {
                    ExecutionConditionCode.TRAIL -> expiration = ExpirationCode.GTC
                    else -> Unit
                }
                refresh()
                orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORowV2)
            }
        })
        loss_input.listener = (object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                // User entry goes straight into the backing field for the current condition,
                // bypassing the lossWidth and lossTrail setters so the value is not written back
                // into the input.
                when(lossExecutionCondition) {
                    ExecutionConditionCode.TRAIL -> _lossTrail = sender.value
                    else -> _lossWidth = sender.value
                }
                refreshProfitLoss()
                orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORowV2)
            }
        })
        expiration_segment.listener = (object : SegmentedControl.Listener {
            // Expiration does not affect the estimates, so this listener only notifies.
            override fun onChangeSegmented(segmented: SegmentedControl) {
                orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORowV2)
            }
        })

        refresh()
    }
}
