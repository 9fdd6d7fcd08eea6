/*
 * An order-form row for entering a trade quantity. It shows either the orderable quantity or a
 * pip-cost line, and can also show an account-margin line. onInitRow looks up the child views,
 * sets their localized titles, installs the quantity rule and adds a listener that reports every
 * value or unit change to orderRowListener.onChangeQuantity. Until onInitRow has run, the view
 * fields are null, so the setters below only store their value. updatePipCost reads the current
 * quantity and fills the pip-cost and margin texts, but only while the pip-cost group is visible.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

class OrderQuantityRow : OrderRow {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * A null value shows the same placeholder that onInitRow sets at start-up; any other value is
     * shown with comma grouping.
     */
    var orderableQuantity: Long? = null
        set(value) {
            field = value
            if (value != null) { orderableLabel?.text = value.comma }
            else { orderableLabel?.text = getIllegalValueString() }
        }

    var quantity: Int?
        get() = numericInput?.value?.toInt()
        set(value) {
            // Null is ignored, which leaves the current input value unchanged.
            if (value == null) return
            val quantity = value
            // Detach the listener so a programmatic change does not fire change callbacks
            val listener = numericInput?.listener
            numericInput?.listener = null
            numericInput?.value = quantity.toDouble()
            numericInput?.listener = listener
        }

    var maximumQuantity: Int? = null
        set(value) {
            field = value
            if (value != null) {
                // Setting null keeps whatever maximum the rule already had. onInitRow replaces the
                // rule, so a maximum set before then is not kept.
                numericInput?.rule?.maximum = value.toDouble()
            }
        }

    var pipCostMode: Boolean = false
        set(value) {
            field = value
            grp_orderable?.visibility = if (value) { View.GONE } else { View.VISIBLE }
            grp_pipcost?.visibility = if (value) { View.VISIBLE } else { View.GONE }
        }

    fun is1000(): Boolean? {
        // Returns false, never null, when the input view has not been found.
        return numericInput?.is1000 ?: false
    }

    fun set1000(value: Boolean?) {
        if (value == null) return
        numericInput?.setIs1000(value, false)
    }

    var initMrMode: Boolean = false
        set(value) {
            field = value
            initmr_title?.visibility = if (value) View.VISIBLE else View.GONE
            initmr_text?.visibility = if (value) View.VISIBLE else View.GONE
        }

    var orderableTitleLabel: TextView? = null
    var orderableLabel: TextView? = null
    var numericInput: NumericInput? = null
    var grp_orderable: LinearLayout? = null
    var grp_pipcost: LinearLayout? = null

    var initmr_title: TextView? = null
    var initmr_text: AppCompatTextView? = null

    var pipcost_text : AppCompatTextView? = null

    override fun onInitRow() {
        super.onInitRow()

        this.orderableTitleLabel = findViewById(R.id.orderable_title)
        this.orderableLabel = findViewById(R.id.orderable)

        this.numericInput = findViewById(R.id.input)

        this.grp_orderable = findViewById(R.id.grp_orderable)
        this.grp_pipcost = findViewById(R.id.grp_pipcost)

        this.initmr_title = findViewById(R.id.initmr_title)
        this.initmr_text = findViewById(R.id.initmr_text)

        this.pipcost_text = findViewById(R.id.pipcost_text)

        this.orderableTitleLabel?.text = "OrderableQuantity".localized
        // Starts with the placeholder until orderableQuantity is assigned.
        this.orderableLabel?.text = getIllegalValueString()
        this.initmr_title?.text = "AccountMargin".localized

        this.numericInput?.rule = NumericRule.quantityRule()

        this.numericInput?.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                this@OrderQuantityRow.orderRowListener?.onChangeQuantity(this@OrderQuantityRow)
            }

            override fun onChangeX1000OrX10000InNumericInputView(sender: NumericInput) {
                // The listener is notified after the base handling, so a unit switch counts as a
                // quantity change.
                super.onChangeX1000OrX10000InNumericInputView(sender)
                this@OrderQuantityRow.orderRowListener?.onChangeQuantity(this@OrderQuantityRow)
            }

        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        this.orderableTitleLabel?.setTextColor(Skin.basic)
        this.orderableLabel?.setTextColor(Skin.basic)
    }

    fun updatePipCost(currencyPairCode: Int) {
        // The mode is read from the group's visibility, not from pipCostMode; a missing group
        // counts as off.
        val isPipCostMode = this.grp_pipcost?.visibility == View.VISIBLE
        if (isPipCostMode) {
            this.quantity?.let {
                // calc pipcost & display
                val cost = BL.calcPipCost(currencyPairCode, it)
                this.pipcost_text?.text = cost.comma

                // 通貨毎の証拠金(1000単位あたり)×数量/1000
                val margin = Symbols.getMargin(currencyPairCode)
                // `it` is an Int, so it / 1000 is integer division. A quantity of 2500 gives 2, so
                // marginPrice is margin × 2.
                val marginPrice = margin * (it / 1000)

                // The margin is followed by the preferences' bookType, separated by a space.
                this.initmr_text?.text = "${marginPrice.comma} ${App.preferences.bookType}"

            }
        }
    }
}
