package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.FirstConvCcyPairPtnCode
import kotlin.math.pow

/**
 * Wraps one symbol-list row. Most properties read the row on each access.
 */
class Symbol(val row: APIGetSymbolList.Row) {
    fun getName(): String {
        // Only NORMAL uses nameNormal. Every other mode shows nameEn.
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

    fun formatPrice(price: Double?, sign:Boolean = false): String {
        // Null or NaN gives illegalValueString. Other prices are formatted to decimalDigits.
        return if (price != null && !price.isNaN())
            price.format(decimalDigits, sign = sign)
        else
            illegalValueString
    }

    /**
     * Computed once at construction. With bookDecimalDigits = 1: pipUnit = 0.001, minRate =
     * 0.0001, maxRate = 999.9999.
     */
    val pipUnit: Double    = 10.0.pow(-(bookDecimalDigits + 2))
    val minRate: Double    = pipUnit * 0.1
    val maxRate: Double    = 1000.0 - minRate

    val currencyPairCode:Int
    get() = row.getCurrencyPairCode()

    val nameNormal:String
    get() = row.getName()

    val nameShort:String
    get() = row.getNameShort()

    val nameEn:String
    get() = row.getNameEn()

    val name1:String
    get() = row.currencyPairName1()

    val name2:String
    get() = row.currencyPairName2()

    val decimalDigits:Int
    get() = row.getDecimalDigits()

    val tradeUnit:Int
    get() = row.getTradeUnit()

    val minimumQuantity:Int
    get() = row.getMinSize()

    val maximumQuantity:Int
    get() = row.getMaxSize()



    val bookCurrencyPairCode:Int
        get() = row.getConvertingCurrencyPairCode()

    val bookDecimalDigits:Int
        get() = row.getPayEffectiveDigit()


    val convLevel:ConvPtnCode
        get() = row.getConvLevel()

    val convSymbolCode1st:Int
        get() = row.getConvSymbolCode1st()

    val convPattern: FirstConvCcyPairPtnCode
        get() = row.getConvPattern()

    val convSymbolCode2nd:Int
        get() = row.getConvSymbolCode2nd()

}
