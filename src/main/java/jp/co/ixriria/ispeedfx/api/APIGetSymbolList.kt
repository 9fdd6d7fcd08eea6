/*
 * Parses the symbol-list response into Row objects, one tab-separated row per line. HttpAPIClient
 * passes each line that follows a successful result code to parseLine. parseLine converts the
 * coded columns first and drops the whole line with an error log if any of them fails to convert.
 * Rows that pass are appended in arrival order and exposed read-only through response.
 */
package jp.co.ixriria.ispeedfx.api

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList.Row
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DisplayFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.FirstConvCcyPairPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderableFlagCode

class APIGetSymbolList(baseUrl: String) : HttpAPI(baseUrl + "APIGetSymbolList") {
    /**
     * Only parseLine adds to this list. response returns the list itself behind the read-only List
     * type, so a caller holding it sees rows added later.
     */
    private val responseRows = mutableListOf<Row>()
    public val response: List<Row>
        get() = responseRows

    /**
     * Uses the "HTTPAPI" entry of API.apiURLs; the !! throws NullPointerException when that key is
     * absent.
     */
    constructor() : this(API.apiURLs["HTTPAPI"]!!)

    override fun parseLine(text: String) {
        // Columns are positional, and indices 0 through 16 are read, so each line must have at
        // least 17 tab-separated fields.
        val tokens = text.split("\t")
        val currencyPairCode = tokens[0].convertToIntOrNull()
        val orderableFlag = OrderableFlagCode.fromCodeString(tokens[10])
        val convertingCurrencyPairCode = tokens[11].convertToIntOrNull()
        val displayFlag = DisplayFlagCode.fromCodeString(tokens[12])
        val convPattern = ConvPtnCode.fromCodeString(tokens[13])
        val convSymbolCode1st = tokens[14].convertToIntOrNull()
        val firstConvCcyPairPattern = FirstConvCcyPairPtnCode.fromCodeString(tokens[15])
        val convSymbolCode2nd = tokens[16].convertToIntOrNull()

        if (currencyPairCode == null || orderableFlag == null ||
            convertingCurrencyPairCode == null || displayFlag == null ||
            convPattern == null || convSymbolCode1st == null ||
            firstConvCcyPairPattern == null || convSymbolCode2nd == null
        ) {
            App.shared.error { "*** invalid row ${tokens.toTypedArray().contentToString()}" }
            return
        }

        val row = Row()
        row.currencyPairCode = currencyPairCode
        row.name = tokens[1]
        row.nameShort = tokens[2]
        row.nameEn = tokens[3]
        // These numeric columns go through convertToInt and are not part of the null check above.
        row.maxSize = tokens[4].convertToInt()
        row.minSize = tokens[5].convertToInt()
        row.tradeUnit = tokens[6].convertToInt()
        row.decimalDigits = tokens[7].convertToInt()
        row.currencyOfPayment = tokens[8].convertToInt()
        row.payEffectiveDigit = tokens[9].convertToInt()
        row.orderableFlag = orderableFlag
        row.convertingCurrencyPairCode = convertingCurrencyPairCode
        row.displayFlag = displayFlag
        // Column 13 is stored as convLevel and column 15 as convPattern.
        row.convLevel = convPattern
        row.convSymbolCode1st = convSymbolCode1st
        row.convPattern = firstConvCcyPairPattern
        row.convSymbolCode2nd = convSymbolCode2nd
        responseRows.add(row)
    }
}
