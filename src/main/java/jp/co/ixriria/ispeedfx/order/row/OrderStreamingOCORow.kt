/*
 * Shows an order row with two optional width inputs (profit and loss), each switched on by its own
 * checkbox, an expiration selector, and estimated profit and loss amounts with currency units.
 * onInitRow binds the child views, rules and expiration items. setupListener must be called
 * afterwards, because it attaches to those views so that every checkbox, input or expiration
 * change refreshes the row and reports it through orderRowListener. The quantity, pair and enabled
 * setters recompute the estimates, while the width setters write their value without notifying.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R

import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.resetPL
import jp.co.ixriria.ispeedfx.foundation.extension.setPL
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

class OrderStreamingOCORow : OrderRow {

	/**
	 * Every assignment recomputes both estimates, since quantity multiplies each of them.
	 */
	var quantity: Int = 0
		set(value) {
			field = value
			refreshProfitLoss()
		}

	/**
	 * The pair code is looked up as a symbol, its localized name2 goes into both unit labels
	 * (empty when there is no symbol or no name), and then enablement and estimates are refreshed.
	 */
	var currencyPairCode: Int = 0
		set(value) {
			field = value
			val symbol = symbol(value)

			// symbolがnullの場合は単位を空にする
			var unit = ""
			if( symbol != null ){
				unit = symbol.name2?.getLocalized() ?: ""
			}
			estimatedProfitUnitLabel?.text = unit
			estimatedLossUnitLabel?.text = unit

			refresh()
		}

	var rowTitleLabel: TextView? = null
	var profitTitleLabel: TextView? = null
	var lossTitleLabel: TextView? = null
	var profitInput: NumericInput? = null
	var lossInput: NumericInput? = null
	var profitCheck: CheckBox? = null
	var lossCheck: CheckBox? = null
	var estimatedProfitTitleLabel: TextView? = null
	var estimatedProfitLabel: TextView? = null
	var estimatedProfitUnitLabel: TextView? = null
	var estimatedLossTitleLabel: TextView? = null
	var estimatedLossLabel: TextView? = null
	var estimatedLossUnitLabel: TextView? = null
	var expirationTitleLabel: TextView? = null
	var expirationSegmented: SegmentedControl? = null
	var profitPipsLabel: TextView? = null
	var lossPipsLabel: TextView? = null

	//*****************************************************************************
	// OrderRow
	//*****************************************************************************

	override fun onInitRow() {
		super.onInitRow()

		rowTitleLabel = findViewById(androidx.media.R.id.title)
		profitTitleLabel = findViewById(R.id.profit_title)
		lossTitleLabel = findViewById(R.id.loss_title)
		profitInput = findViewById(R.id.profit)
		lossInput = findViewById(R.id.loss)
		profitCheck = findViewById(R.id.profit_check)
		lossCheck = findViewById(R.id.loss_check)
		estimatedProfitTitleLabel = findViewById(R.id.estimated_profit_title)
		estimatedProfitLabel = findViewById(R.id.estimated_profit)
		estimatedProfitUnitLabel = findViewById(R.id.estimated_profit_unit)
		estimatedLossTitleLabel = findViewById(R.id.estimated_loss_title)
		estimatedLossLabel = findViewById(R.id.estimated_loss)
		estimatedLossUnitLabel = findViewById(R.id.estimated_loss_unit)
		expirationTitleLabel = findViewById(R.id.expiration_title)
		expirationSegmented = findViewById(R.id.segmented)
		profitPipsLabel = findViewById(R.id.profit_pips)
		lossPipsLabel = findViewById(R.id.loss_pips)

		rowTitleLabel?.text = "SettlementOrderTitle".getLocalized()

		/*
		 * UI部品の設定
		 */
		var rule = NumericRule.plWidthRule()
		rule.title = "ProfitWidth".getLocalized()
		profitInput?.rule = rule

		// rule is reassigned to a second plWidthRule() result before retitling, instead of editing
		// the object already given to profitInput.
		rule = NumericRule.plWidthRule()
		rule.title = "LossWidth".getLocalized()
		lossInput?.rule = rule

		// The item order sets segment indices 0 to 2, which the expiration getter and setter map
		// to TODAY, WEEK and GTC, so a reorder here must be mirrored there.
		expirationSegmented?.items = listOf(
			ExpirationCode.TODAY.labelString,
			ExpirationCode.WEEK.labelString,
			ExpirationCode.GTC.labelString
		)

	}

	/**
	 * Views that onInitRow left null get no listener here.
	 */
	fun setupListener() {
		// A toggle re-enables the inputs and the expiration control through refresh, then reports
		// the row change.
		profitCheck?.setOnCheckedChangeListener {
			_, _ ->
			refresh()
			orderRowListener?.onChangeStreamingOCO(this)
		}

		lossCheck?.setOnCheckedChangeListener {
			_, _ ->
			refresh()
			orderRowListener?.onChangeStreamingOCO(this)
		}

		profitInput?.listener = object: NumericInput.Adapter() {
			override fun onChangeValueInNumericInputView(sender: NumericInput) {
				refreshProfitLoss()
				orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORow)
			}
		}
		// The loss input shares the very same adapter object, so an edit in either input
		// recomputes both estimates and notifies with this row.
		lossInput?.listener = profitInput?.listener

		expirationSegmented?.listener = object: SegmentedControl.Listener {
			override fun onChangeSegmented(segmented: SegmentedControl) {
				orderRowListener?.onChangeStreamingOCO(this@OrderStreamingOCORow)
			}
		}
	}

	var expiration: ExpirationCode?
		get() {
			// Any index outside 0 to 2, including no selection, reads as null.
			return when (expirationSegmented?.selectedIndex) {
				0 -> ExpirationCode.TODAY
				1 -> ExpirationCode.WEEK
				2 -> ExpirationCode.GTC
				else -> null
			}
		}
		set(value) {
			// A null value sets a null index.
			expirationSegmented?.selectedIndex = when (value) {
				ExpirationCode.TODAY -> 0
				ExpirationCode.WEEK -> 1
				ExpirationCode.GTC -> 2
				else -> null
			}
		}

	var profitWidth: Double?
		get() = profitInput?.value
		set(value) {
			// The value is written with the listener detached, so setting it from code reports
			// nothing through orderRowListener; null leaves the current value, and the estimates
			// are not recomputed here.
			if (value != null) {
				val listener = profitInput?.listener
				profitInput?.listener = null
				profitInput?.value = value
				profitInput?.listener = listener
			}
		}

	var lossWidth: Double?
		get() = lossInput?.value
		set(value) {
			if (value != null) {
				val listener = lossInput?.listener
				lossInput?.listener = null
				lossInput?.value = value
				lossInput?.listener = listener
			}
		}

	var profitEnabled: Boolean
		get() {
			return profitCheck?.isChecked ?: false
		}
		set(value) {
			// When the state changes, CheckBox calls the listener installed by setupListener,
			// which also notifies orderRowListener; refresh then runs once more either way.
			profitCheck?.isChecked = value
			refresh()
		}

	var lossEnabled: Boolean
		get() {
			return lossCheck?.isChecked ?: false
		}
		set(value) {
			lossCheck?.isChecked = value
			refresh()
		}

	//*****************************************************************************
	// Private
	//*****************************************************************************

	private fun refreshProfitLoss() {
		val profit = profitWidth
		val loss = lossWidth
		val symbol = symbol(currencyPairCode)
		// Without a symbol, neither estimate can be scaled, so both labels show
		// illegalValueString.
		if (symbol == null) {
			estimatedProfitLabel?.text = illegalValueString
			estimatedLossLabel?.text = illegalValueString
			return
		}

		// A side shows an amount only when it is checked and its input has a value; for example,
		// width 20 and quantity 5 give 20 * 5 / 100 = 1.0, which is then scaled by pow10r of minus
		// bookDecimalDigits and formatted with that many digits.
		if (profitEnabled && profit != null) {
			// 利益pipsを新規の注文のbuy/sell毎を考慮しない設定にする
			val value = profit * quantity / 100.0 * NGMath.pow10r(-symbol.bookDecimalDigits)
			estimatedProfitLabel?.setPL(value, symbol.bookDecimalDigits)
		} else {
			estimatedProfitLabel?.text = illegalValueString
			estimatedProfitLabel?.resetPL()
		}

		if (lossEnabled && loss != null) {
			// 損益pipsを新規の注文のbuy/sell毎を考慮しない設定にする
			val value = -loss * quantity / 100.0 * NGMath.pow10r(-symbol.bookDecimalDigits)
			estimatedLossLabel?.setPL(value, symbol.bookDecimalDigits)
		} else {
			estimatedLossLabel?.text = illegalValueString
			estimatedLossLabel?.resetPL()
		}
	}

	private fun refresh() {
		// Each input is enabled only while its checkbox is checked, and the expiration control
		// stays enabled while either side is checked.
		profitInput?.isEnabled = profitCheck?.isChecked ?: false
		lossInput?.isEnabled = lossCheck?.isChecked ?: false

		expirationSegmented?.isEnabled = (profitCheck?.isChecked ?: false) || (lossCheck?.isChecked ?: false)

		refreshProfitLoss()
	}

	//*****************************************************************************
	// Constructor
	//*****************************************************************************

	constructor(context: Context): super(context)
	constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)
}
