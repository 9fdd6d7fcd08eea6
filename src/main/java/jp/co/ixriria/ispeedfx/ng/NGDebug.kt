/*
 * Builds a fake price row with fixed values for a currency pair, for debugging. It returns null
 * when symbol() finds nothing for the code. Price fields are filled only for 3 or 5 decimal
 * digits. Both close dates are set to the current time.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice

fun debugPriceRow(currencyPairCode:Int): NGAPIGetPrice.Row? {
    val row = NGAPIGetPrice.SocketRow()
    val symbol = symbol(currencyPairCode) ?: return null

    row.currencyPairCode = currencyPairCode
    // Any other digit count leaves the prices at SocketRow's defaults, setting only the code and
    // the dates.
    when (symbol.decimalDigits) {

        // Ask is bid plus 3 units of the last digit: 325.459 - 325.456 = 0.003 here, and 0.00003
        // in the 5-digit case.
        3 -> {
            row.bidOpen = 325.456
            row.askOpen = 325.459
            row.bidHigh = 444.333
            row.askHigh = 444.336
            row.bidLow = 222.345
            row.askLow = 222.348
            row.bidClose = 123.456
            row.askClose = 123.459
            row.bidCloseChange = 6.789
            row.askCloseChange = 6.543
            row.sellSwap = 12.34
            row.buySwap = -56.78
        }

        5 -> {
            row.bidOpen = 3.25456
            row.askOpen = 3.25459
            row.bidHigh = 4.44333
            row.askHigh = 4.44336
            row.bidLow = 2.22345
            row.askLow = 2.22348
            row.bidClose = 1.23456
            row.askClose = 1.23459
            row.bidCloseChange = 6.789
            row.askCloseChange = 6.543
            row.sellSwap = 12.34
            row.buySwap = -56.78
        }
    }

    row.bidCloseDate = NGDate.now()
    row.askCloseDate = NGDate.now()
    return row
}
