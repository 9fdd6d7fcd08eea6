/*
 * Describes how one numeric input field behaves: its allowed range, decimal places, step size,
 * display format and four quick-input buttons. The companion factories build a preset rule for
 * each field kind from App.preferences and, for rates, from the Env "NumericInput" map and the
 * currency pair's Symbol. formatValue turns a value into display text from the same flags.
 * writeToParcel and the Parcel constructor carry a rule between Android components and must read
 * and write fields in the same order.
 */
package jp.co.ixriria.ispeedfx.ng.numeric

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.Symbol

class NumericRule() : Parcelable {

    /**
     * The companion is named CREATOR because Android's Parcelable contract looks the creator up
     * under that name.
     */
    companion object CREATOR : Parcelable.Creator<NumericRule> {

        override fun createFromParcel(parcel: Parcel): NumericRule {
            return NumericRule(parcel)
        }

        override fun newArray(size: Int): Array<NumericRule?> {
            return arrayOfNulls(size)
        }

        /**
         * Every read returns the same instance, and its fields are mutable vars, so a change made
         * through one caller is seen by all others.
         */
        val default: NumericRule
            get() = defaultRule

        private val defaultRule = NumericRule()

        /**
         * Builds a rule for a price field of one currency pair. Its quick inputs are signed steps,
         * not absolute values.
         */
        fun rateRule(currencyPairCode: Int): NumericRule {
            // The cast assumes Env stores a string-keyed map under "NumericInput".
            val rules = Env.any("NumericInput") as Map<String, Any>

            val rule = NumericRule()
            // An unknown currencyPairCode throws here, before any field is set.
            val symbol: Symbol = jp.co.ixriria.ispeedfx.ng.symbol(currencyPairCode) ?: throw IllegalArgumentException()
            // A missing key, or a value that is not a Double, falls back to 0.1 and 10.0.
            rule.minimum = rules["RateMinimum"] as? Double ?: 0.1
            rule.maximum = rules["RateMaximum"] as? Double ?: 10.0
            rule.decimalDigits = symbol.decimalDigits
            rule.useCommaDelimiter = false
            rule.useCurrentRate = true
            rule.use1000Or10000 = false
            rule.title = getLocalized("Rate")
            rule.delta = App.preferences.rateDelta
            val rateQuickInputs = App.preferences.rateQuickInputs
            // Each stored step is used both up and down; for example, stored steps 0.01 and 0.05
            // give [0.01, -0.01, 0.05, -0.05].
            rule.quickInputs = arrayOf(
                    rateQuickInputs[0],
                    -rateQuickInputs[0],
                    rateQuickInputs[1],
                    -rateQuickInputs[1]
            )
            rule.quickInputIsDelta = true
            rule.currencyPairCode = currencyPairCode

            return rule
        }

        /**
         * Whole-unit quantities from 1,000 to 9,999,000. The stored quick inputs are converted to
         * Double so they fit the quickInputs array type.
         */
        fun quantityRule(useQuickInput: Boolean = true): NumericRule {
            val rule = NumericRule()
            rule.minimum = 1000.0
            rule.maximum = 9999000.0
            rule.decimalDigits = 0
            rule.useCommaDelimiter = true
            rule.useCurrentRate = false
            rule.use1000Or10000 = true
            rule.title = getLocalized("Quantity")

            val quantityQuickInputs = App.preferences.quantityQuickInputs
            // When useQuickInput is false, quickInputs is null, which writeToParcel sends as four
            // NaN values.
            if (useQuickInput) {
                rule.quickInputs = arrayOf(
                        quantityQuickInputs[0].toDouble(),
                        quantityQuickInputs[1].toDouble(),
                        quantityQuickInputs[2].toDouble(),
                        quantityQuickInputs[3].toDouble()
                )
            } else {
                rule.quickInputs = null
            }

            return rule
        }

        /**
         * The range is 0.0 to 99.9 in steps of one decimal place. The step size and the quick
         * inputs come from the slippage preferences.
         */
        fun slippageRule(useQuickInput: Boolean = true): NumericRule {
            val rule = NumericRule()
            rule.minimum = 0.0
            rule.maximum = 99.9
            rule.decimalDigits = 1
            rule.delta = App.preferences.slippageDelta
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.title = getLocalized("Slippage")

            val slippageQuickInputs = App.preferences.slippageQuickInputs
            if (useQuickInput) {
                rule.quickInputs = arrayOf(
                        slippageQuickInputs[0],
                        slippageQuickInputs[1],
                        slippageQuickInputs[2],
                        slippageQuickInputs[3]
                )
            } else {
                rule.quickInputs = null
            }


            return rule
        }

        /**
         * The range and decimal places differ from slippageRule, but the step and the title are
         * the same ones that slippageRule uses.
         */
        fun plWidthRule(useQuickInput: Boolean = true): NumericRule {
            val rule = NumericRule()
            rule.minimum = 0.1
            rule.maximum = 499.9
            rule.decimalDigits = 1
            rule.delta = App.preferences.slippageDelta
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.title = getLocalized("Slippage")

            val plWidthQuickInputs = App.preferences.plWidthQuickInputs
            if (useQuickInput) {
                rule.quickInputs = arrayOf(
                        plWidthQuickInputs[0],
                        plWidthQuickInputs[1],
                        plWidthQuickInputs[2],
                        plWidthQuickInputs[3]
                )
            } else {
                rule.quickInputs = null
            }

            return rule
        }

        /**
         * The step is fixed at 0.1 rather than taken from preferences, and the title comes from an
         * Android string resource.
         */
        fun trailRule(): NumericRule {
            val rule = NumericRule()
            rule.minimum = 0.1
            rule.maximum = 499.9
            rule.decimalDigits = 1
            rule.delta = 0.1
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.title = App.context.getString(R.string.trail_margin)
            val plWidthQuickInputs = App.preferences.plWidthQuickInputs
            rule.quickInputs = arrayOf(
                    plWidthQuickInputs[0],
                    plWidthQuickInputs[1],
                    plWidthQuickInputs[2],
                    plWidthQuickInputs[3]
            )
            return rule
        }

        /**
         * A non-negative pip distance that shares the rate step and the profit/loss-width quick
         * inputs.
         */
        fun limitPips(): NumericRule {
            val rule = NumericRule()
            rule.minimum = 0.0
            rule.maximum = 9999.9
            rule.decimalDigits = 1
            rule.delta = App.preferences.rateDelta
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.title = "Pips"

            val plWidthQuickInputs = App.preferences.plWidthQuickInputs
            rule.quickInputs = arrayOf(
                    plWidthQuickInputs[0],
                    plWidthQuickInputs[1],
                    plWidthQuickInputs[2],
                    plWidthQuickInputs[3]
            )

            return rule
        }

        /**
         * The mirror of limitPips: every allowed value lies from -9999.9 up to zero, and the minus
         * flag is set.
         */
        fun stopPips(): NumericRule {
            val rule = NumericRule()
            rule.minimum = -9999.9
            rule.maximum = -0.0
            rule.decimalDigits = 1
            rule.delta = App.preferences.rateDelta
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.minus = true
            rule.title = "Pips"

            val plWidthQuickInputs = App.preferences.plWidthQuickInputs
            rule.quickInputs = arrayOf(
                    plWidthQuickInputs[0],
                    plWidthQuickInputs[1],
                    plWidthQuickInputs[2],
                    plWidthQuickInputs[3]
            )

            return rule
        }

        // アラート入力
        fun plAlertRule(useQuickInput: Boolean = false): NumericRule {
            // Whole amounts up to 999,999,999 with a step of 1. formatValue groups the digits with
            // commas through useThreeDigitComma, and no quick-input buttons are set.
            val rule = NumericRule()
            rule.minimum = 0.0
            rule.maximum = 999999999.0
            rule.decimalDigits = 0
            rule.delta = 1.0
            rule.useCommaDelimiter = false
            rule.useCurrentRate = false
            rule.use1000Or10000 = false
            rule.useThreeDigitComma = true
            rule.title = getLocalized("plAlertSettingProfitLossInputTitle")
            rule.quickInputs = null
            return rule
        }

    }

    /**
     * Every field starts at the value set in init and is changed afterwards by the factories or by
     * the Parcel constructor.
     */
    var minimum: Double
    var maximum: Double
    var decimalDigits: Int
    var delta: Double
    var use1000Or10000: Boolean
    var useCurrentRate: Boolean
    var useCommaDelimiter: Boolean
    var useThreeDigitComma: Boolean
    var quickInputIsDelta: Boolean
    /**
     * Only a null array or exactly four non-null, non-NaN values survive a parcel round trip. Any
     * other array arrives as null.
     */
    var quickInputs: Array<Double?>?
    var title: String
    var minus: Boolean
    var currencyPairCode: Int?

    init {
        // These defaults also apply to useThreeDigitComma, minus and currencyPairCode after
        // reading from a Parcel, because writeToParcel does not write those three.
        minimum = 0.0
        maximum = 0.0
        decimalDigits = 0
        delta = 0.0
        use1000Or10000 = false
        useCurrentRate = false
        useCommaDelimiter = false
        useThreeDigitComma = false
        quickInputIsDelta = false
        quickInputs = null
        title = ""
        minus = false
        currencyPairCode = null
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them: four doubles and an
     * int, four flag bytes, four quick-input doubles, then the title.
     */
    constructor(parcel: Parcel) : this() {
        minimum = parcel.readDouble()
        maximum = parcel.readDouble()
        decimalDigits = parcel.readInt()
        delta = parcel.readDouble()
        use1000Or10000 = parcel.readByte() != 0.toByte()
        useCurrentRate = parcel.readByte() != 0.toByte()
        useCommaDelimiter = parcel.readByte() != 0.toByte()
        quickInputIsDelta = parcel.readByte() != 0.toByte()
        val quickInput1 = parcel.readDouble()
        val quickInput2 = parcel.readDouble()
        val quickInput3 = parcel.readDouble()
        val quickInput4 = parcel.readDouble()
        // A NaN in any slot means the writer had no valid quick inputs, so the whole array becomes
        // null.
        quickInputs = if (quickInput1.isNaN() || quickInput2.isNaN() || quickInput3.isNaN() || quickInput4.isNaN()) {
            null
        } else {
            arrayOf(quickInput1, quickInput2, quickInput3, quickInput4)
        }
        // A null title is read back as an empty string.
        title = parcel.readString() ?: ""
    }

    /**
     * Whole-number modes truncate the value with toInt before grouping, so 12345.9 becomes
     * getComma(12345). useCommaDelimiter does not affect this method.
     */
    fun formatValue(value: Double): String = if (use1000Or10000) {
        getComma(value.toInt())
    } else if (useThreeDigitComma) {
        getComma(value.toInt())
    } else if (decimalDigits == 0) {
        // This also truncates the value; for example, 99.9 with decimalDigits 0 prints "99".
        String.format(Locale.JAPAN, "%d", value.toInt())
    } else {
        // Builds the pattern from decimalDigits; for example, 3 gives "%.3f", so 145.1234 prints
        // "145.123". Locale.JAPAN keeps the period as the decimal separator.
        String.format(Locale.JAPAN, "%." + decimalDigits + "f", value)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(minimum)
        parcel.writeDouble(maximum)
        parcel.writeInt(decimalDigits)
        parcel.writeDouble(delta)
        parcel.writeByte(if (use1000Or10000) 1.toByte() else 0)
        parcel.writeByte(if (useCurrentRate) 1.toByte() else 0.toByte())
        parcel.writeByte(if (useCommaDelimiter) 1.toByte() else 0)
        parcel.writeByte(if (quickInputIsDelta) 1.toByte() else 0)

        // Every element must be non-null when this check runs, because of the !! casts. A NaN or
        // an array of the wrong size is written as four NaN values.
        if (quickInputs == null || quickInputs!!.size != 4 || quickInputs!![0]!!.isNaN() || quickInputs!![1]!!.isNaN() || quickInputs!![2]!!.isNaN() || quickInputs!![3]!!.isNaN()) {
            parcel.writeDouble(Double.NaN)
            parcel.writeDouble(Double.NaN)
            parcel.writeDouble(Double.NaN)
            parcel.writeDouble(Double.NaN)
        } else {
            parcel.writeDouble(quickInputs!![0]!!)
            parcel.writeDouble(quickInputs!![1]!!)
            parcel.writeDouble(quickInputs!![2]!!)
            parcel.writeDouble(quickInputs!![3]!!)
        }

        // The title is written last, matching the last read in the Parcel constructor.
        parcel.writeString(title)
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
