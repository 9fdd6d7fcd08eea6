/*
 * Keeps shared, in-memory tables of currency-pair definitions and customer parameters keyed by
 * pair code, and computes a margin for a pair from its latest price. updateSymbols and
 * updateCustomer rebuild those tables from API result rows, and symbolOrders records the row order
 * next to the symbols map. The top-level functions and Int extensions read the same maps and
 * return null for codes that are not loaded. getMargin takes the current price row from APIInvoker
 * and chooses a BigDecimal or a Double formula by build flavor. setupDummy fills the symbol tables
 * from a fixed list instead of an API result.
 */
package jp.co.ixriria.ispeedfx.ng

import java.math.BigDecimal
import java.math.RoundingMode
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.fxapi.APIGetCustParameter
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice

/**
 * Returns null until updateSymbols or setupDummy has stored a row for this code.
 */
fun Int.symbol(): Symbol? {
    return Symbols.symbols[this]
}

fun Int.custParameter(): CustParameter? {
    return Symbols.custParameter[this]
}

// symbol(code) / custParameter(code) の形で呼ぶ場合
@JvmName("symbolOf")
fun symbol(currencyPairCode: Int): Symbol? {
    return currencyPairCode.symbol()
}

@JvmName("custParameterOf")
fun custParameter(currencyPairCode: Int): CustParameter? {
    return currencyPairCode.custParameter()
}


object Symbols {

    var symbolOrders: MutableList<Int> = ArrayList()
    var symbols: MutableMap<Int, Symbol> = LinkedHashMap()
    /**
     * The symbols property already produces a getSymbols() getter, so this function needs its own
     * JVM name.
     */
    @JvmName("symbolsMap") fun getSymbols() = symbols
    var custParameter: MutableMap<Int, CustParameter> = LinkedHashMap()

    /**
     * Clears both collections together so the order list and the map stay in step; a duplicate
     * code keeps the last row in the map but appears twice in symbolOrders.
     */
    fun updateSymbols(getSymbolListRows : List<APIGetSymbolList.Row>) {
        symbols.clear()
        symbolOrders.clear()
        getSymbolListRows.forEach {
            symbols[it.currencyPairCode] = Symbol(it)
            symbolOrders.add(it.currencyPairCode)
        }
    }

    internal fun updateCustomer(custParameterRows: List<APIGetCustParameter.Row>) {
        custParameter.clear()
        custParameterRows.forEach {
            custParameter[it.currencyPairCode] = CustParameter(it)
        }
    }

    /**
     * Returns NaN when there is no price row, no loaded symbol, a row that is neither PLRow nor
     * SocketRow, or a NaN margin ratio. The symbol check comes first, so a PLRow for an unknown
     * code also gives NaN.
     */
    fun getMargin(currencyPairCode: Int) : Double {
        val row = APIInvoker.shared.currentPriceRow(currencyPairCode) ?: return Double.NaN
        val sym = currencyPairCode.symbol()?: return Double.NaN
        if (row is NGAPIGetPrice.PLRow) {
            return row.margin
        }
        val socketRow = row as? NGAPIGetPrice.SocketRow ?: return Double.NaN
        if ( socketRow.marginRatio.isNaN() ) return Double.NaN

        when (BuildConfig.FLAVOR) {
            "hk" -> { // 切り捨て
                val midPrice = BigDecimal.valueOf(socketRow.bidClose).add(BigDecimal.valueOf(socketRow.askClose)).divide(BL.TWO, sym.decimalDigits, RoundingMode.DOWN)
                // With RoundingMode.UNNECESSARY the division throws ArithmeticException if the
                // result cannot be exact.
                val margin = BigDecimal(sym.tradeUnit).multiply(midPrice).multiply(BigDecimal.valueOf(socketRow.marginRatio)).divide(BL.CENT,RoundingMode.UNNECESSARY)
                return BL.calcMargin(currencyPairCode, margin)
            }
            else -> {// 切り上げ
                val midPrice = (socketRow.bidClose + socketRow.askClose) / 2.0
                // This second lookup uses the symbol's book pair, not the traded pair.
                val refSymbol = APIInvoker.shared.currentPriceRow(sym.bookCurrencyPairCode)
                // without a conversion rate the mid price is used as is
                val secPrice: Double
                if (refSymbol != null)  secPrice = (refSymbol.bidClose + refSymbol.askClose) / 2.0 else secPrice = 1.0
                // Example: tradeUnit 10000, bid 100.00, ask 100.02, no book row and marginRatio 4
                // give 10000 × 100.01 × 1.0 × 4 / 100, about 40004, before roundUp.
                val margin = sym.tradeUnit.toDouble() * midPrice * secPrice * socketRow.marginRatio / 100.0
                return NGMath.roundUp(margin)
            }
        }
    }

    /**
     * Does not clear the tables first, so calling it after updateSymbols adds codes to
     * symbolOrders a second time.
     */
    fun setupDummy() {
        val symbolList = ArrayList<APIGetSymbolList.Row>()

        fun addSymbol(code : Int, name : String, shortName : String, nameEn : String, decimalDigits : Int) {
            val row = APIGetSymbolList.Row()
            row.currencyPairCode = code
            row.name = name
            row.nameShort = shortName
            row.nameEn = nameEn
            row.decimalDigits = decimalDigits
            symbolList.add(row)
        }

        addSymbol(1, "ドル/円", "ﾄﾞﾙ/円", "USD/JPY", 3)
        addSymbol(2, "ユーロ/円", "ﾕｰﾛ/円", "EUR/JPY", 3)
        addSymbol(3, "ポンド/円", "ﾎﾟﾝﾄﾞ/円", "GBP/JPY", 3)
        addSymbol(4, "豪ドル/円", "豪ﾄﾞﾙ/円", "AUD/JPY", 3)
        addSymbol(5, "NZドル/円", "NZﾄﾞﾙ/円", "NZD/JPY", 3)
        addSymbol(6, "ランド/円", "ランド/円", "ZAR/JPY", 3)
        addSymbol(7, "カナダドル/円", "カナダドル/円", "CAD/JPY", 3)
        addSymbol(8, "スイス/円", "スイス/円", "CHF/JPY", 3)
        addSymbol(9, "香港ドル/円", "香港ﾄﾞﾙ/円", "HKD/JPY", 3)
        addSymbol(10, "SGドル/円", "SGﾄﾞﾙ/円", "SGD/JPY", 3)

        addSymbol(11, "ユーロ/ドル", "ﾕｰﾛ/ﾄﾞﾙ", "EUR/USD", 5)
        addSymbol(12, "ポンド/ドル", "ﾎﾟﾝﾄﾞ/ﾄﾞﾙ", "GBP/USD", 5)
        addSymbol(13, "豪ドル/ドル", "豪ﾄﾞﾙ/ﾄﾞﾙ", "AUD/USD", 5)
        addSymbol(14, "NZドル/ドル", "NZﾄﾞﾙ/ﾄﾞﾙ", "NZD/USD", 5)
        addSymbol(15, "ドル/スイス", "ﾄﾞﾙ/ｽｲｽ", "USD/CHF", 5)
        addSymbol(16, "ポンド/スイス", "ﾎﾟﾝﾄﾞ/ｽｲｽ", "GBP/CHF", 5)
        addSymbol(17, "ユーロ/ポンド", "ﾕｰﾛ/ﾎﾟﾝﾄﾞ", "EUR/GBP", 5)
        addSymbol(18, "ユーロ/スイス", "ﾕｰﾛ/ｽｲｽ", "EUR/CHF", 5)
        addSymbol(19, "豪ドル/スイス", "豪ﾄﾞﾙ/ｽｲｽ", "AUD/CHF", 5)
        addSymbol(20, "NZドル/スイス", "NZﾄﾞﾙ/ｽｲｽ", "NZD/CHF", 5)
        addSymbol(21, "豪ドル/NZドル", "豪ﾄﾞﾙ/NZﾄﾞﾙ", "AUD/NZD", 5)

        addSymbol(22, "Nクローネ/円", "Nクローネ/円", "NOK/JPY", 3)
        addSymbol(23, "トルコリラ/円", "ﾄﾙｺﾘﾗ/円", "TRY/JPY", 3)
        addSymbol(24, "人民元/円", "人民元/円", "CNH/JPY", 3)


        for (symbolRow in symbolList) {
            symbols[symbolRow.currencyPairCode] = Symbol(symbolRow)
            symbolOrders.add(symbolRow.currencyPairCode)
        }

    }
}
