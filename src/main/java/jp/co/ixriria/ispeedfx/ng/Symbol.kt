/*
 * Wraps one row of the symbol-list API as a currency pair. Most properties read straight through
 * to the row, and a few are derived from it. The display name is resolved from preferences on each
 * access, so a change of display mode appears without rebuilding the object. The pip unit and rate
 * bounds are computed once at construction from the booking digits.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.FirstConvCcyPairPtnCode
import kotlin.math.pow

class Symbol(val row: APIGetSymbolList.Row) {
    /**
     * NORMAL uses the regular name, and every other mode uses the English name.
     */
    val name: String get() {
        val currencyPairDisplayMode = App.preferences.currencyPairDisplayMode
        return when (currencyPairDisplayMode) {
            CurrencyPairDisplayMode.NORMAL -> {
                nameNormal
            }
            else -> {
                nameEn
            }
        }
    }

    /**
     * A null or NaN price gives the placeholder string. Otherwise the price is formatted to
     * decimalDigits, with a sign when sign is true.
     */
    fun formatPrice(price: Double?, sign:Boolean = false): String {
        return if (price != null && !price.isNaN())
            price.format(decimalDigits, needSign = sign)
        else
            illegalValueString
    }

    /**
     * Example: bookDecimalDigits 3 gives a pipUnit of 10^-5 = 0.00001, a minRate of 0.000001 and a
     * maxRate of 999.999999. These are fixed when the object is built.
     */
    val pipUnit: Double    = 10.0.pow(-(bookDecimalDigits + 2))
    val minRate: Double    = pipUnit * 0.1
    val maxRate: Double    = 1000.0 - minRate

    val currencyPairCode:Int
    get() = row.currencyPairCode

    val nameNormal:String
    get() = row.name

    val nameShort:String
    get() = row.nameShort

    val nameEn:String
    get() = row.nameEn

    val name1:String
    get() = row.currencyPairName1()

    val name2:String
    get() = row.currencyPairName2()

    val decimalDigits:Int
    get() = row.decimalDigits

    val tradeUnit:Int
    get() = row.tradeUnit

    val minimumQuantity:Int
    get() = row.minSize

    val maximumQuantity:Int
    get() = row.maxSize



    val bookCurrencyPairCode:Int
        get() = row.convertingCurrencyPairCode

    /**
     * Comes from payEffectiveDigit rather than decimalDigits, so the pip unit can differ from the
     * display precision.
     */
    val bookDecimalDigits:Int
        get() = row.payEffectiveDigit


    val convLevel:ConvPtnCode
        get() = row.convLevel

    val convSymbolCode1st:Int
        get() = row.convSymbolCode1st

    val convPattern: FirstConvCcyPairPtnCode
        get() = row.convPattern

    val convSymbolCode2nd:Int
        get() = row.convSymbolCode2nd

}
