/*
 * Presents a ten-row settings list for the quick-input values used in rate, quantity, slippage and
 * pips-width entry, reading and writing them through App.preferences and saving after every
 * change. rowLayoutID and heightForRow fix each row's kind by index, and onSetupRow fills each row
 * and attaches its listeners. Editable buttons open a NumberPadFragment through showNumberPad,
 * which keeps the callback in handler. The result comes back as an EventBus event to onEvent,
 * which runs and clears that handler and then reloads the list. The slippage delta choices come
 * from Env configuration, read once in init.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericSegmentedRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.ng.numeric.NumberPadFragment
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuickInputNumberFragment: NGListFragment() {

    /**
     * Callback for the number pad that is currently open. showNumberPad sets it and onEvent uses
     * it once, so only one pad result can be pending and a later call replaces an earlier
     * callback.
     */
    private var handler: ((Double) -> Unit)? = null

    /**
     * Sent to NumberPadFragment as its ID and compared in onEvent, so pad results raised for other
     * screens are ignored.
     */
    private val id = "quick_input_number"

    /**
     * Candidate slippage deltas shown as the segments of row 6; assigned once in init.
     */
    private val slippageDeltas: List<Double>

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    init {
        var deltas = mutableListOf<Double>()
        // Reads the "SlippageDeltas" list from the "NumericInput" configuration map. Each entry
        // may be any Number and is widened to Double, so an integer 1 becomes 1.0.
        val dict = Env.any("NumericInput") as? Map<String, Any>
        (dict?.get("SlippageDeltas") as List<Number>).forEach {
            deltas.add(it.toDouble())
        }

        // An empty configured list falls back to four defaults. Row 6 reads indexes 0 to 3, so a
        // configured list needs at least four entries.
        slippageDeltas = if (deltas.isEmpty()) { listOf(0.1, 0.2, 0.5, 1.0) } else { deltas }
    }

    override val layoutID: Int
        get() = R.layout.fragment_generic_list

    override fun enableBackNavigation(): Boolean = true

    override fun titleType(): NGFragment.TitleType = NGFragment.TitleType.TEXT

    override fun titleText(): String = "PreferencesQuickInputNumber".getLocalized()

    /**
     * This count matches the index cases in rowLayoutID, heightForRow and onSetupRow, so changing
     * the rows means updating all four together.
     */
    override fun numberOfRows(): Int = 10

    override fun rowLayoutID(index: Int): Int =
        when (index) {
            0, 3, 5, 8 -> R.layout.row_section_header
            1 -> R.layout.row_preference_numeric1
            2, 4, 7, 9 -> R.layout.row_preference_numeric2
            6 -> R.layout.row_generic_segmented
            else -> 0
        }

    override fun heightForRow(index: Int): Int =
        when (index) {
            // Headers at 0, 3, 5 and 8 use the header row's own height; every other row is 55 dp
            // converted to pixels.
            0, 3, 5, 8 -> NGSectionHeaderRow.rowHeight
            else -> 55.dpToPx()
        }

    override fun onSetupRow(row: NGListRow, index: Int) {
        // No row reacts to selection; edits go through the row's input, buttons or segmented
        // control instead.
        row.canSelectRow = false

        when (index) {
            0 -> {
                val r = row as? NGSectionHeaderRow ?: return
                r.mainTitle = "Rate".getLocalized()
            }
            1 -> {
                val r = row as? PreferenceNumeric1Row ?: return
                val value = r.input?.value ?: return
                // The input is configured only while its value is NaN. After the first setup gives
                // it a value, later reloads leave its rule, value and listener untouched.
                if (!value.isNaN()) return

                val rule = NumericRule()
                rule.title = "DeltaPips".getLocalized()
                rule.minimum = 0.1
                rule.maximum = 99.9
                rule.decimalDigits = 1
                rule.delta = 0.1

                r.mainTitleLabel?.text = "DeltaPips".getLocalized()
                r.input?.rule = rule
                r.input?.setValue(pref.rateDelta, false)
                r.input?.listener = object : NumericInput.Adapter() {
                    override fun onChangeValueInNumericInputView(sender: NumericInput) {
                        // Each change of the input is written straight to rateDelta and saved,
                        // without opening the number pad.
                        pref.rateDelta = sender.value
                        pref.save()
                    }
                }
            }
            2 -> {
                val r = row as? PreferenceNumeric2Row ?: return
                r.mainTitleLabel?.text = "QuickInputPips".getLocalized()
                // Buttons 2 and 4 show the negative of buttons 1 and 3 and are not editable
                r.button1?.text = POSITIVE_RATE_FORMAT.format(pref.rateQuickInputs[0])
                r.button2?.text = NEGATIVE_RATE_FORMAT.format(pref.rateQuickInputs[0])
                r.button2?.isEnabled = false
                r.button3?.text = POSITIVE_RATE_FORMAT.format(pref.rateQuickInputs[1])
                r.button4?.text = NEGATIVE_RATE_FORMAT.format(pref.rateQuickInputs[1])
                r.button4?.isEnabled = false

                r.setOnClickListener(object : PreferenceNumeric2Row.OnClickListener {
                    override fun onClick(row: PreferenceNumeric2Row, tag: Int) {
                        // Tags 1 and 3 are ignored. For tags 0 and 2, tag / 2 picks
                        // rateQuickInputs entry 0 or 1.
                        if (tag == 1 || tag == 3) return

                        val rule = NumericRule()
                        rule.title = "Rate".getLocalized()
                        rule.minimum = 0.0
                        rule.maximum = 99.9
                        rule.decimalDigits = 1

                        val value = pref.rateQuickInputs[tag / 2].toDouble()
                        showNumberPad(rule, value) {
                            pref.rateQuickInputs[tag / 2] = it
                            pref.save()
                        }
                    }
                })
            }
            3 -> {
                val r = row as? NGSectionHeaderRow ?: return
                r.mainTitle = "Quantity".getLocalized()
            }
            4 -> {
                val r = row as? PreferenceNumeric2Row ?: return
                r.mainTitleLabel?.text = "QuickInput".getLocalized()
                // Quantities are shown truncated to whole numbers, so 2.0 displays as "2".
                r.button1?.text = "${pref.quantityQuickInputs[0].toInt()}"
                r.button2?.text = "${pref.quantityQuickInputs[1].toInt()}"
                r.button3?.text = "${pref.quantityQuickInputs[2].toInt()}"
                r.button4?.text = "${pref.quantityQuickInputs[3].toInt()}"

                r.setOnClickListener(object : PreferenceNumeric2Row.OnClickListener {
                    override fun onClick(row: PreferenceNumeric2Row, tag: Int) {
                        val rule = NumericRule.quantityRule(false)
                        rule.use1000Or10000 = false
                        rule.minimum = 0.0
                        // The pad's upper limit is the standard quantity rule's maximum divided by
                        // 1000; a maximum of 5000 becomes 5.
                        rule.maximum = rule.maximum / 1000.0

                        // Here tag indexes the four quantity entries directly, unlike the rate
                        // row.
                        val value = pref.quantityQuickInputs[tag].toInt().toDouble()
                        showNumberPad(rule, value) {
                            // The pad result is truncated toward zero before storing, so 2.9 is
                            // saved as 2.
                            pref.quantityQuickInputs[tag] = it.toInt()
                            pref.save()
                        }
                    }
                })
            }
            5 -> {
                val r = row as? NGSectionHeaderRow ?: return
                r.mainTitle = "Slippage".getLocalized()
            }
            6 -> {
                val r = row as? GenericSegmentedRow ?: return
                r.mainTitleLabel?.text = "DeltaPips".getLocalized()
                // The segments are the first four configured deltas, each formatted to one
                // decimal.
                r.segmented?.items = listOf(
                    SLIPPAGE_FORMAT.format(slippageDeltas[0]),
                    SLIPPAGE_FORMAT.format(slippageDeltas[1]),
                    SLIPPAGE_FORMAT.format(slippageDeltas[2]),
                    SLIPPAGE_FORMAT.format(slippageDeltas[3]))
                r.segmented?.items?.let {
                    for ((i, v) in it.withIndex()) {
                        // The stored slippageDelta is matched by its formatted text, not by Double
                        // equality, so 0.5 selects the "0.5" segment. Both sides use the same
                        // format, so the locale's decimal separator affects them equally. If
                        // nothing matches, the selection is left unchanged.
                        if (v == SLIPPAGE_FORMAT.format(pref.slippageDelta)) {
                            r.segmented?.selectedIndex = i
                            break
                        }
                    }
                }
                r.segmented?.listener = object : SegmentedControl.Listener {
                    override fun onChangeSegmented(segmented: SegmentedControl) {
                        // A null selection is ignored. Otherwise the segment position maps back to
                        // the same position in slippageDeltas.
                        val index = segmented.selectedIndex ?: return
                        pref.slippageDelta = slippageDeltas[index]
                        pref.save()
                    }
                }
            }
            7 -> {
                val r = row as? PreferenceNumeric2Row ?: return
                r.mainTitleLabel?.text = "QuickInputPips".getLocalized()
                r.button1?.text = SLIPPAGE_FORMAT.format(pref.slippageQuickInputs[0])
                r.button2?.text = SLIPPAGE_FORMAT.format(pref.slippageQuickInputs[1])
                r.button3?.text = SLIPPAGE_FORMAT.format(pref.slippageQuickInputs[2])
                r.button4?.text = SLIPPAGE_FORMAT.format(pref.slippageQuickInputs[3])

                r.setOnClickListener(object : PreferenceNumeric2Row.OnClickListener {
                    override fun onClick(row: PreferenceNumeric2Row, tag: Int) {
                        val rule = NumericRule.slippageRule(false)
                        // Replaces the standard slippage rule's step with 0.1.
                        rule.delta = 0.1

                        // tag indexes the four slippage entries directly.
                        val value = pref.slippageQuickInputs[tag].toDouble()
                        showNumberPad(rule, value) {
                            pref.slippageQuickInputs[tag] = it
                            pref.save()
                        }
                    }
                })
            }
            8 -> {
                val r = row as? NGSectionHeaderRow ?: return
                r.mainTitle = "PipsWidth".getLocalized()
            }
            9 -> {
                val r = row as? PreferenceNumeric2Row ?: return
                r.mainTitleLabel?.text = "QuickInputPips".getLocalized()
                r.button1?.text = SLIPPAGE_FORMAT.format(pref.plWidthQuickInputs[0])
                r.button2?.text = SLIPPAGE_FORMAT.format(pref.plWidthQuickInputs[1])
                r.button3?.text = SLIPPAGE_FORMAT.format(pref.plWidthQuickInputs[2])
                r.button4?.text = SLIPPAGE_FORMAT.format(pref.plWidthQuickInputs[3])

                r.setOnClickListener(object : PreferenceNumeric2Row.OnClickListener {
                    override fun onClick(row: PreferenceNumeric2Row, tag: Int) {
                        val rule = NumericRule()
                        rule.title = "PipsWidth".getLocalized()
                        rule.minimum = 0.0
                        // Pips width allows a wider range than the rate buttons: 0.0 to 999.9 with
                        // one decimal.
                        rule.maximum = 999.9
                        rule.decimalDigits = 1

                        val value = pref.plWidthQuickInputs[tag].toDouble()
                        showNumberPad(rule, value) {
                            pref.plWidthQuickInputs[tag] = it
                            pref.save()
                        }
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * The callback is stored before the dialog is shown, so it is already in place when the pad's
     * result event arrives. The ID, rule and starting value reach the pad through its arguments
     * bundle.
     */
    private fun showNumberPad(rule: NumericRule, value: Double, handler: (Double) -> Unit) {
        this.handler = handler
        val f = NumberPadFragment()
        val arguments = Bundle()
        arguments.putString(ArgumentKeys.ID, id)
        arguments.putParcelable(ArgumentKeys.RULE, rule)
        arguments.putDouble(ArgumentKeys.VALUE, value)
        f.arguments = arguments
        showDialogFragment(f)
    }

    /**
     * Runs on the main thread because reloadData redraws row views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: NumberPadFragment.Event) {
        val value = ev.data as? NumberPadFragment.NumberPadValue ?: return
        // The handler is invoked and then cleared, so a repeated event with the same ID does
        // nothing. The reload then redraws the buttons with the newly saved value.
        if (value.id == id) {
            this.handler?.invoke(value.value)
            this.handler = null
            reloadData(true)
        }
    }

    /**
     * Reads App.preferences on every access instead of keeping a reference in this fragment.
     */
    private val pref: Preferences
        get() = App.preferences
}

/**
 * Shows the negated form of a rate quick input, so 0.5 displays as −0.5.
 */
private val NEGATIVE_RATE_FORMAT = "\u2212%.1f" // マイナス符号

/**
 * Puts an explicit plus sign before positive rates, so 0.5 becomes "+0.5".
 */
private val POSITIVE_RATE_FORMAT = "+%.1f"

/**
 * One decimal and no sign, used for slippage and pips-width values, so 1.0 becomes "1.0".
 */
private val SLIPPAGE_FORMAT = "%.1f"
