/*
 * Formats a price with the chosen number of decimal digits and splits the text into left, center
 * and right parts. Changing the digit count re-runs the split when the price is not NaN.
 */
package jp.co.ixriria.ispeedfx.foundation

import java.util.Locale

class PriceParts {

    var decimalDigits = 0
        set(value) {
            field = value
            if (!price.isNaN()) {
                // Assigning the price to itself runs its setter again, so the parts use the new
                // digit count.
                price = price
            }
        }

    var price = Double.NaN
        set(value) {
            field = value
            if (value.isNaN()) {
                leftPart = ""
                centerPart = ""
                rightPart = ""
            } else {
                val format = "%." + decimalDigits.toString() + "f"
                var value_s = String.format(Locale.JAPAN, format, value)
                // too short to split into three parts
                if (value_s.length < 4) {
                    value_s = "0000"
                }
                // For example, 123.456 with 3 digits gives "123.", then "45", then "6".
                leftPart = value_s.substring(0..value_s.length - 4)
                centerPart = value_s.substring((value_s.length - 3)..(value_s.length - 2))
                rightPart = value_s.last().toString()
            }
        }

    var leftPart = ""
        private set
    var centerPart = ""
        private set
    var rightPart = ""
        private set

    val isNaN get() = this.price.isNaN()
}
