/*
 * Requests currency pair definitions, optionally for one pair, and turns each response line into a
 * Row of names, order sizes, digits, orderable and display state and conversion pairs. Code
 * columns are mapped to enum values through their fromCodeString functions, and numeric columns
 * through convertToInt or convertToIntOrNull. A line is added only if it has at least 17 columns
 * and every validated column parses; otherwise it is logged and skipped, and getRows still returns
 * true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DisplayFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.FirstConvCcyPairPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderableFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSymbolList(currencyPairCode: Int? = null) : API() {

    override fun name() = "APIGetSymbolList"

    //     (optional) tka[x].tkt     	Currency Pair Code

    init {
        // A zero or negative code is treated like null and leaves the tka[1].tkt key out.
        if ((currencyPairCode != null) && (currencyPairCode > 0))
            parameter["tka[1].tkt"] = currencyPairCode.toString()
    }

    /**
     * These defaults apply only until getRows overwrites them; nameJpShort is the one field that a
     * valid row may leave at its default.
     */
    class Row : BaseRow() {
                var currencyPairCode            = 0
                var name                        = ""
                var nameShort                   = ""
                var nameEn                      = ""

        /**
         * Splits nameEn by position: for "EUR/USD" this returns "EUR" and currencyPairName2
         * returns "USD"; a nameEn shorter than 3 characters makes substring throw.
         */
        fun currencyPairName1() : String {
            return nameEn.substring(0, 3)
        }

        fun currencyPairName2() : String {
            return nameEn.substring(4)
        }

                var maxSize                     = 0
                var minSize                     = 0
                var tradeUnit                   = 0
                var decimalDigits               = 0
                var currencyOfPayment           = 0   // 決済通貨
                var payEffectiveDigit           = 0   // 決済有効数字
                var orderableFlag               = OrderableFlagCode.INACTIVE
                var convertingCurrencyPairCode  = 0
                var displayFlag                 = DisplayFlagCode.HIDE
                var convLevel                   = ConvPtnCode.NO_CONV
                var convSymbolCode1st           = 0
                var convPattern                 = FirstConvCcyPairPtnCode.USD_NO_CONV
                var convSymbolCode2nd           = 0
                var nameJpShort                 = ""
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            // 17 columns are required, and an 18th, if present, supplies nameJpShort.
            if (row.size < 17) {
                App.logE(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }

            val r = Row()

            // All checked columns are parsed before the Row is filled, so a rejected line adds
            // nothing to rows.
            val currencyPairCode = row[0].convertToIntOrNull()
            val orderableFlag = OrderableFlagCode.fromCodeString(row[10])
            val convertingCurrencyPairCode = row[11].convertToIntOrNull()
            val displayFlag = DisplayFlagCode.fromCodeString(row[12])
            val convLevel = ConvPtnCode.fromCodeString(row[13])
            val convSymbolCode1st = row[14].convertToIntOrNull()
            val convPattern = FirstConvCcyPairPtnCode.fromCodeString(row[15])
            val convSymbolCode2nd = row[16].convertToIntOrNull()

            // A single null among the eight parsed values rejects the whole line.
            if ((currencyPairCode == null) || (orderableFlag == null) || (convertingCurrencyPairCode == null) || (displayFlag == null) || (convLevel == null) || (convSymbolCode1st == null) || (convPattern == null) || (convSymbolCode2nd == null)) {
                App.logE(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }

            r.currencyPairCode = currencyPairCode
            r.name = row[1]
            r.nameShort = row[2]
            r.nameEn = row[3]
            // The size, unit, digit and payment columns are not part of the null check, so bad
            // text there does not reject the line.
            r.maxSize = row[4].convertToInt()
            r.minSize = row[5].convertToInt()
            r.tradeUnit = row[6].convertToInt()
            r.decimalDigits = row[7].convertToInt()   // ch1~ch64の数値は小数点以下の桁数を表す。何桁まで表示するかは小数点以下桁数。
            r.currencyOfPayment = row[8].convertToInt()
            r.payEffectiveDigit = row[9].convertToInt()   // 決済有効数字⇒pips計算からの必要数値
            r.orderableFlag = orderableFlag
            r.convertingCurrencyPairCode = convertingCurrencyPairCode
            r.displayFlag = displayFlag
            r.convLevel = convLevel
            r.convSymbolCode1st = convSymbolCode1st
            r.convPattern = convPattern
            r.convSymbolCode2nd = convSymbolCode2nd

            // A 17-column line keeps nameJpShort as an empty string.
            if (row.size >= 18)
                r.nameJpShort = row[17]

            rows.add(r)
        }
        return true
    }
}
