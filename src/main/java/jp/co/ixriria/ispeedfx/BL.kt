/*
 * Converts amounts into another currency using prices held in Price.prices, for pip cost, expected
 * profit/loss and required margin. Each public calculation picks a rate function and hands it to
 * one of two calcConversion overloads. Those overloads read the pair's conversion level and
 * pattern from Symbols.symbols and apply zero, one or two rate steps. The BigDecimal overload
 * rounds to two decimals at every step with the caller's rounding mode, while the Double overload
 * does no rounding. A missing symbol or price makes calcConversion return null, which the public
 * methods turn into NaN.
 */
package jp.co.ixriria.ispeedfx

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.pow

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.FirstConvCcyPairPtnCode
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols

/**
 * pipCost・期待損益・証拠金などの換算計算
 */
object BL {

    // pipCost計算 Begin
    fun calcPipCost(currencyPairCode: Int, quantity: Int): Double {
        // Scales quantity by 10^-(bookDecimalDigits+2): quantity 10000 with bookDecimalDigits 1
        // gives 10000 × 0.001 = 10 before conversion. The rate is the bid/ask midpoint truncated
        // to the rate pair's decimalDigits.
        val pipCost = Symbols.symbols[currencyPairCode]?.let {
            calcConversion(
                currencyPairCode,
                quantity * 10.0.pow(-(it.bookDecimalDigits + 2))
            ) { row ->
                val s = Symbols.symbols[row.currencyPairCode]
                BigDecimal.valueOf((row.bidClose + row.askClose) / 2).setScale(s?.decimalDigits ?: 0, RoundingMode.DOWN).toDouble()
            }
        }
        return pipCost ?: Double.NaN
    }
    // pipCost計算 End

    // 期待損益計算 Begin
    fun calcExpectedPL(currencyPairCode: Int, pl: Double): Double? {
        val convSymbol = Symbols.symbols[currencyPairCode] ?: return Double.NaN
        if (pl.isNaN()) return Double.NaN

        // pl is rounded half-even to the pair's decimalDigits before conversion.
        val roundingPL = BigDecimal.valueOf(pl).setScale(convSymbol.decimalDigits, RoundingMode.HALF_EVEN)

        // Positive amounts use the bid and negative ones the ask; DIVIDE pairs get the sign
        // flipped inside calcConversion, and the result is floored at each step.
        return calcConversion(currencyPairCode, roundingPL, RoundingMode.FLOOR) { row, sign ->
            if (sign >= 0) BigDecimal.valueOf(row.bidClose)
            else           BigDecimal.valueOf(row.askClose)
        }?.toDouble() ?: Double.NaN
    }
    // 期待損益計算 End

    val TWO = BigDecimal("2")
    val CENT = BigDecimal("100")

    // 必要証拠金取得
    fun calcMargin(currencyPairCode: Int, margin: BigDecimal): Double {
        return calcConversion(currencyPairCode, margin, RoundingMode.UP) { row, _ ->
            val s = Symbols.symbols[row.currencyPairCode]
            // The midpoint is divided to the rate pair's decimalDigits rounding down, while the
            // converted margin itself is rounded up to two decimals.
            BigDecimal.valueOf(row.bidClose).add(BigDecimal.valueOf(row.askClose)).divide(TWO, s?.decimalDigits ?: 0, RoundingMode.DOWN)
        }?.toDouble() ?: Double.NaN
    }

    fun calcConversion(currencyPairCode: Int, source: BigDecimal, roundingMode: RoundingMode, function: (NGAPIGetPrice.Row, Int) -> BigDecimal): BigDecimal? {
        val convSymbol = Symbols.symbols[currencyPairCode] ?: return null
        val sign = source.signum()
        var value: BigDecimal

        when (convSymbol.convLevel) {
            ConvPtnCode.NO_CONV -> return source.setScale(2, roundingMode)
            ConvPtnCode.FIRST_CONV_ONLY,
            ConvPtnCode.FIRST_SECOND_CONV -> {
                val convPrice = Price.prices[convSymbol.convSymbolCode1st] ?: return null
                // 通貨ペアコードが１次換算もしくは２次換算相当の際の時価情報
                value = when (convSymbol.convPattern) {
                    FirstConvCcyPairPtnCode.MULTIPLE -> source.multiply(function(convPrice, sign)).setScale(2, roundingMode)
                    // DIVIDE passes the negated sign, so the function picks the opposite rate side
                    // from MULTIPLE; e.g. 1000 / 150.12 at scale 2 FLOOR gives 6.66.
                    FirstConvCcyPairPtnCode.DIVIDE   -> source.divide(function(convPrice, -sign), 2, roundingMode)
                    else -> return null
                }
                if (convSymbol.convLevel == ConvPtnCode.FIRST_SECOND_CONV) {
                    // 通貨ペアコードが２次換算相当の際の時価情報
                    val nextConvPrice = Price.prices[convSymbol.convSymbolCode2nd] ?: return null
                    // The second step always multiplies, using the original sign, and rounds to
                    // two decimals again.
                    value = value.multiply(function(nextConvPrice, sign)).setScale(2, roundingMode)
                }
            }
        }
        App.debug("calcConversion $source -> $value")
        return value
    }

    fun calcConversion(currencyPairCode: Int, source: Double, function: (NGAPIGetPrice.Row) -> Double): Double? {
        val convSymbol = Symbols.symbols[currencyPairCode] ?: return null
        var value: Double

        when (convSymbol.convLevel) {
           ConvPtnCode.NO_CONV -> return source
           ConvPtnCode.FIRST_CONV_ONLY,
           ConvPtnCode.FIRST_SECOND_CONV -> {
               val convPrice = Price.prices[convSymbol.convSymbolCode1st] ?: return null
               // 通貨ペアコードが１次換算もしくは２次換算相当の際の時価情報
               value = when (convSymbol.convPattern) {
                   FirstConvCcyPairPtnCode.MULTIPLE -> source * function(convPrice)
                   FirstConvCcyPairPtnCode.DIVIDE   -> source / function(convPrice)
                   else -> return null
               }
               if (convSymbol.convLevel == ConvPtnCode.FIRST_SECOND_CONV) {
                   // 通貨ペアコードが２次換算相当の際の時価情報
                   val nextConvPrice = Price.prices[convSymbol.convSymbolCode2nd] ?: return null
                   value *= function(nextConvPrice)
               }
           }
        }
        App.debug("calcConversion $source -> $value")
        return value
    }

}
