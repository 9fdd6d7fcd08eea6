/*
 * Shows a numeric keypad dialog that edits one number under a NumericRule and posts the result on
 * EventBus when OK is tapped. onCreateDialog reads the id, rule, unit flag and start value from
 * the arguments, wires the key, quick-input and unit buttons, and hides controls the rule does not
 * use. The value lives only as text in valueLabel: the doubleValue and stringValue properties
 * convert to and from that text, and every edit goes through the stringValue setter, which
 * enforces decimal places, sign and range. The dialog registers on EventBus while started and
 * closes itself on orientation events.
 */
package jp.co.ixriria.ispeedfx.ng.numeric

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.LandscapeEvent
import jp.co.ixriria.ispeedfx.PortraitEvent
import jp.co.ixriria.ispeedfx.foundation.BidAskPrice
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.symbol

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NumberPadFragment : DialogFragment() {
    var rootView: View? = null
    var valueLabel: TextView? = null
    var cancelButton: Button? = null
    var okButton: Button? = null
    var currentRateButton: Button? = null
    var x1000OrX10000Button: Button? = null
    var quickInputLabel: TextView? = null
    var quickInputArea: LinearLayout? = null
    var hintLabel: TextView? = null

    var id: String = ""
    var rule: NumericRule = NumericRule.default

    /**
     * Holds the keypad buttons found by tag; cleared first so a second onCreateDialog call does
     * not keep stale buttons.
     */
    var controlButtons: MutableList<Button> = mutableListOf()
    /**
     * Slots for the four quick-input buttons in layout order; slot i is paired with
     * rule.quickInputs[i].
     */
    var quickInputButtons: MutableList<Button?> = mutableListOf()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val activity = requireActivity()
        val args = requireArguments()

        val layoutId = if (Device.isLandscape(context)) R.layout.number_pad_landscape else R.layout.number_pad
        val inflater = activity.layoutInflater
        val view = inflater.inflate(layoutId, null)

        val builder = AlertDialog.Builder(activity, R.style.AppTheme_DefaultDialog)

        // Both ID and RULE arguments are required; a missing one throws here, before any view is
        // wired.
        this.id = args.getString(ArgumentKeys.ID)!!
        this.rule = args.getParcelable<NumericRule>(ArgumentKeys.RULE)!!

        // タイトル
        builder.setTitle(this.rule.title)
        builder.setView(view)

        // The tags must match the tags set on the layout buttons; keys with no matching view are
        // skipped.
        val controlButtonTags = arrayOf(
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "00", ".", "AC", "BS"
        )
        this.controlButtons.clear()
        for (tag in controlButtonTags) {
            val button = view.findViewWithTag<Button>(tag)
            if (button != null) {
                this.controlButtons.add(button)
                button.setOnClickListener { v ->
                    if (v is Button) {
                        this.onTapControlButton(v)
                    }
                }
                // The decimal key is made invisible rather than removed, so the key grid keeps its
                // shape when the rule allows no decimals or works in 1000/10000 units.
                if (tag == "." && (this.rule.decimalDigits == 0 || this.rule.use1000Or10000)) {
                    button.visibility = View.INVISIBLE
                }
            }
        }

        this.rootView = view
        this.okButton = view.findViewById<View>(R.id.ok) as Button?
        this.cancelButton = view.findViewById<View>(R.id.cancel) as Button?
        this.currentRateButton = view.findViewById<View>(R.id.current_rate) as Button?
        this.valueLabel = view.findViewById<View>(R.id.value) as TextView?
        this.quickInputArea = view.findViewById<View>(R.id.quick_inputs) as LinearLayout?
        this.x1000OrX10000Button = view.findViewById<View>(R.id.unit) as Button?
        this.hintLabel = view.findViewById<View>(R.id.hint) as TextView?

        // ローカライズ
        this.okButton?.text = "OK".getLocalized()
        this.cancelButton?.text = "Cancel".getLocalized()
        this.currentRateButton?.text = "CurrentRate".getLocalized()

        this.quickInputLabel = view.findViewById<View>(R.id.quick_input_title) as TextView?
        this.quickInputButtons.add(view.findViewById<View>(R.id.quick_input1) as Button?)
        this.quickInputButtons.add(view.findViewById<View>(R.id.quick_input2) as Button?)
        this.quickInputButtons.add(view.findViewById<View>(R.id.quick_input3) as Button?)
        this.quickInputButtons.add(view.findViewById<View>(R.id.quick_input4) as Button?)

        // Delta-style quick inputs get a pips heading, absolute ones the plain heading.
        quickInputLabel?.text = (if (rule.quickInputIsDelta) "QuickInputsPips" else "QuickInputs").getLocalized()

        // プロパティ初期化
        this.is1000 = args.getBoolean(ArgumentKeys.IS1000)
        this.doubleValue = args.getDouble(ArgumentKeys.VALUE)

        // Unused buttons are detached and their fields nulled, so the later listener and skin
        // calls skip them.
        if (!rule.useCurrentRate) {
            currentRateButton?.removeFromParent()
            currentRateButton = null
        }
        if (!rule.use1000Or10000) {
            x1000OrX10000Button?.removeFromParent()
            x1000OrX10000Button = null
        }

        // クイック入力ボタン初期化
        this.rule.quickInputs?.let { quickInputs ->
            for (i in quickInputs.indices) {
                // Button labels: with decimals, deltas are shown signed after scaling by
                // NGMath.pow10r(-decimalDigits) times 10, absolute values with the rule's decimal
                // places; with no decimals, the value is truncated to an integer.
                val text = if (this.rule.decimalDigits > 0) {
                    if (rule.quickInputIsDelta) {
                        quickInputs[i]!!.times(NGMath.pow10r(-this.rule.decimalDigits).times(10)).format(this.rule.decimalDigits, needSign = true)
                    } else {
                        quickInputs[i]!!.format(this.rule.decimalDigits, needSign = rule.quickInputIsDelta)
                    }
                } else {
                    quickInputs[i]!!.toInt().toString()
                }
                this.quickInputButtons[i]?.let { button ->
                    button.text = text
                    // The raw quick value is kept as the tag; the click handler reads the value
                    // from the rule by index.
                    button.tag = quickInputs[i]
                    button.setOnClickListener { this.onTapQuickInput(i) }
                }
            }
        } ?: run {
            // With no quick inputs, the area is shrunk to 5 dp and its children hidden instead of
            // removed.
            val params = this.quickInputArea?.layoutParams as? LinearLayout.LayoutParams
            params?.let {
                it.height = 5.dpToPx()
                this.quickInputArea?.layoutParams = it
            }
            val count = this.quickInputArea?.childCount ?: 0
            for (i in 0 until count) {
                this.quickInputArea?.getChildAt(i)?.visibility = View.INVISIBLE
            }
        }


        // In unit mode the range is shown as comma-grouped whole numbers; otherwise the rule
        // formats the bounds.
        if (this.rule.use1000Or10000) {
            this.hintLabel?.text = String.format(
                "InputRange".getLocalizedF(),
                this.rule.minimum.toInt().getComma(),
                this.rule.maximum.toInt().getComma()
            )
        } else {
            this.hintLabel?.text = String.format(
                "InputRange".getLocalizedF(),
                this.rule.formatValue(this.rule.minimum),
                this.rule.formatValue(this.rule.maximum))
        }

        // リスナ取り付け
        this.okButton?.setOnClickListener { this.onTapOK() }
        this.cancelButton?.setOnClickListener { this.onTapCancel() }
        this.currentRateButton?.setOnClickListener { this.onTapCurrentRate() }
        // Toggling the unit flips is1000 and then resets the value to one whole unit (1000.0 or
        // 10000.0), which the setter turns into a label of "1".
        this.x1000OrX10000Button?.setOnClickListener {
            if (this.rule.use1000Or10000) {
                this.is1000 = !this.is1000
                this.doubleValue = if (this.is1000) 1000.0 else 10000.0
            }
        }

        this.updateSkin()

        val dialog = builder.create()
        // Only the OK and Cancel buttons close the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            view.requestLayout()
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()

        // In landscape the window is resized after it exists; e.g. a 2000 x 1000 px display gives
        // a 1600 x 950 px dialog.
        if (Device.isLandscape(context)) {
            val dialog = this.dialog ?: return
            dialog.window?.attributes?.let { wAttr ->
                val wMetrics: DisplayMetrics = resources.displayMetrics
                wAttr.width = (wMetrics.widthPixels * 0.8).toInt()
                wAttr.height = (wMetrics.heightPixels * 0.95).toInt()
                dialog.window?.attributes = wAttr
            }
        }
    }


    // region ** Event Handlers **

    private fun onTapControlButton(sender: Button) {
        // Each key builds a new candidate string and assigns it to stringValue, whose setter may
        // drop it, so a rejected key leaves the label as it was.
        when {
            sender.tag == "AC" -> {
                this.stringValue = "0"
            }
            sender.tag == "BS" -> {
                val value = this.stringValue
                // Deleting the last character leaves "0" instead of an empty label.
                if (value.length == 1) {
                    this.stringValue = "0"
                } else {
                    val revised = value.substring(0, value.length - 1)
                    this.stringValue = revised
                }
            }
            sender.tag == "." -> {
                this.stringValue = "${this.stringValue}."
            }
            sender.tag == "00" -> {
                // "00" is applied as two single zeros, so each zero passes the setter's checks
                // separately and the first can succeed even if the second is rejected.
                this.stringValue = "${this.stringValue}0"
                this.stringValue = "${this.stringValue}0"
            }
            // Single-digit tags append their digit to the current text.
            sender.tag.toString().toIntOrNull()?.let { it >= 0 || it <= 9 } == true -> {
                this.stringValue = "${this.stringValue}${sender.tag}"
            }
        }
    }

    private fun onTapOK() {
        // The id lets subscribers tell which field this value belongs to; the event is posted
        // before the dialog is dismissed.
        val value = NumberPadValue(this.id, this.doubleValue, is1000)
        EventBus.getDefault().post(Event(value))
        this.dismiss()
    }

    private fun onTapCancel() {
        this.dismiss()
    }

    private fun onTapCurrentRate() {
        // Without a currency pair, or when the symbol or price is not found, the tap does nothing;
        // otherwise the bid price becomes the value and is clamped by the doubleValue setter.
        val code = rule.currencyPairCode ?: return
        code.symbol()?.let { symbol ->
            APIInvoker.shared.currentPrice(symbol.currencyPairCode)?.let { price: BidAskPrice ->
                this.doubleValue = price.bid
            }
        }
    }

    private fun onTapQuickInput(index: Int) {
        // Quick values are read from the rule by index; an index outside the list does nothing.
        rule.quickInputs?.getOrNull(index)?.let { quickValue ->
            var currentValue = quickValue
            if (rule.use1000Or10000) {
                // In unit mode the quick value is first multiplied by the unit, e.g. 5 with is1000
                // becomes 5000.
                currentValue *= if (this.is1000) 1000 else 10000
            }
            var value: Double
            if (rule.quickInputIsDelta) {
                // A delta is scaled by NGMath.pow10r(-decimalDigits) times 10 and added to the
                // current value; an absolute value replaces it, negated when the rule is
                // minus-only.
                currentValue = NGMath.pow10r(-rule.decimalDigits).times(10).times(currentValue)
                value = this.doubleValue + currentValue
            } else {
                if (rule.minus) {
                    value = -currentValue
                } else {
                    value = currentValue
                }
            }
            this.doubleValue = value
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to the started state so the orientation handlers below run only
        // while the dialog is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEvent(ev: PortraitEvent) {
        // 盤面切り替え時
        this.dismiss()
    }

    @Subscribe
    fun onEvent(ev: LandscapeEvent) {
        // 盤面切り替え時
        this.dismiss()
    }

    // endregion

    // region ** Internal **

    private fun updateSkin() {
        // Colours come from named skin entries, while the hint and quick-input labels are fixed to
        // black.
        this.okButton?.setTextColor("NumberPadOKButtonTextColor".getSkinColor())
        this.okButton?.setBackgroundColor("NumberPadOKButtonBackgroundColor".getSkinColor())
        this.cancelButton?.setTextColor(Skin.basic)
        this.cancelButton?.setBackgroundColor("ButtonBackgroundColor".getSkinColor())
        this.currentRateButton?.setTextColor(Skin.basic)
        this.currentRateButton?.setBackgroundColor("ButtonBackgroundColor".getSkinColor())
        valueLabel?.setTextColor("NumberPadValueTextColor".getSkinColor())
        valueLabel?.setBackgroundColor("NumberPadValueBackgroundColor".getSkinColor())
        hintLabel?.setTextColor(Color.BLACK)
        quickInputLabel?.setTextColor(Color.BLACK)
    }

    /**
     * The numeric view of the label text; in unit mode the label holds the count of units, e.g.
     * label "5" with is1000 reads as 5000.0, and unparsable text reads as 0.0.
     */
    private var doubleValue: Double
        get() {
            this.stringValue.toDoubleOrNull()?.let { value ->
                return if (rule.use1000Or10000) value * if (is1000) 1000 else 10000 else value
            }
            return 0.0
        }
        set(value) {
            // In unit mode the value is divided by the unit and truncated, e.g. 12345.0 with
            // is1000 gives "12"; otherwise NaN becomes "0" and other values are clamped to the
            // rule's range and formatted to its decimal places.
            if (rule.use1000Or10000) {
                val d = value / if (is1000) 1000.0 else 10000.0
                this.stringValue = d.toInt().toString()
            } else {
                if (value.isNaN()) {
                    this.stringValue = "0"
                } else {
                    this.stringValue = NGMath.inRange(value, rule.minimum, rule.maximum).format(rule.decimalDigits)
                }
            }
        }

    private var stringValue: String
        get() {
            // Commas used for digit grouping are removed so the text parses as a number.
            return valueLabel?.text.toString().replace(",", "")
        }
        set(newValue) {
            var value = newValue
            // For minus-only rules the leading '-' is stripped here and put back below, so keys
            // edit the magnitude: "-12" plus "3" becomes "-123".
            if (rule.minus) {
                if (value.isNotEmpty() && value.first() == '-') {
                    value = value.substring(1)
                }
            }
            value = value.replace(",", "")
            // Repeated decimal points collapse to one, e.g. "1.." becomes "1.".
            while (value.contains("..")) {
                value = value.replace("..", ".")
            }

            // 小数点以下の桁制限
            val dotIndex = value.indexOf(".")
            if (dotIndex >= 0) {
                // Too many fractional digits rejects the whole edit, e.g. "1.234" with two decimal
                // places leaves the label unchanged.
                if (rule.decimalDigits < value.length - 1 - dotIndex) return
            }

            // Leading zeros are removed, e.g. "007" becomes "7"; an all-zero string becomes "0"
            // and ".5" becomes "0.5".
            value = value.length.let { value.replace("^0+".toRegex(), "") }
            if (value.isEmpty()) {
                value = "0"
            } else if (value.first() == '.') {
                value = "0$value"
            }

            if (rule.minus) {
                if (value.isNotEmpty() && value.first() != '-') {
                    value = "-$value"
                }
            }

            // Text that does not parse as a number is dropped without changing the label.
            val doubleValue = value.toDoubleOrNull() ?: return
            var stringValue: String
            if (rule.use1000Or10000) {
                stringValue = value.toInt().getComma()
            } else {
                stringValue = value
            }
            // The range check uses the real amount, so in unit mode the typed count is multiplied
            // by the unit first.
            val veryifyDoubleValue = if (rule.use1000Or10000) doubleValue * if (this.is1000) 1000 else 10000 else doubleValue

            // 入力値範囲チェック（0 は常に許可）
            if (((veryifyDoubleValue < rule.minimum) || (rule.maximum < veryifyDoubleValue)) && !veryifyDoubleValue.equals(0.0)) {
                return
            }

            // With three-digit commas the integer value is shown grouped.
            if (rule.useThreeDigitComma) {
                stringValue = value.toInt().getComma()
            }

            this.valueLabel?.text = stringValue
        }

    var is1000: Boolean = false
        set(value) {
            // The current value is read under the old unit and written back under the new one,
            // e.g. label "5" in thousands (5000) becomes "0" in ten-thousands, since 5000 / 10000
            // is truncated.
            val d = this.doubleValue
            field = value
            this.x1000OrX10000Button?.text = (if (value) "x1000Button" else "x10000Button").getLocalized()
            this.doubleValue = d
        }
    // endregion

    // region ** Event **

    data class NumberPadValue(val id: String, val value: Double, val is1000: Boolean = false)

    /**
     * Carries a NumberPadValue under the NUMBER_PAD_INPUT event type; posted only from onTapOK.
     */
    class Event(value: NumberPadValue) : BaseEvent(NGEventType.NUMBER_PAD_INPUT, value)
    // endregion

}
