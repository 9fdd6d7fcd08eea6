/*
 * Row holding a numeric slippage input. onInitRow binds the input, gives it the slippage rule and
 * forwards each value change to the row listener as onChangeSlippage. The slippage property reads
 * and writes the input's value.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

/**
 * 注文画面のスリッページを入力するための行
 */
class OrderSlippageRow : OrderRow {

    /**
     * スリッページ入力用の NumericInput
     */
    private var slippageInput: NumericInput? = null
    /**
     * Reads null while the input is unbound. Assigning null is ignored rather than clearing the
     * input, and an assignment made before onInitRow has no effect.
     */
    var slippage: Double?
        get() = slippageInput?.value
        set(slippage) {
            if (slippage != null)
                slippageInput?.value = slippage
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        slippageInput = findViewById(R.id.input)
        slippageInput?.rule = NumericRule.slippageRule()
        slippageInput?.listener = (object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                orderRowListener?.onChangeSlippage(this@OrderSlippageRow)
            }
        })
    }

    fun getSlippageInput(): NumericInput? {
        return slippageInput
    }

    fun setSlippageInput(slippageInput: NumericInput?) {
        this.slippageInput = slippageInput
    }


}
