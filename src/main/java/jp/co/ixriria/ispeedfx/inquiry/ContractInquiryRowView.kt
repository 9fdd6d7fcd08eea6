/*
 * Shows one contract (execution) result as a grid of five equal-width columns. Column 0 and, in
 * most cases, column 4 hold two stacked cells, and the other columns hold one. `title` gives the
 * header label for each (column, row) cell, and `displayValue` gives the formatted, coloured value
 * for the same cell. The `page` flag (0 or 1) swaps what columns 3 and 4 show. A list fragment
 * calls `setResultRow` to bind the data. Binding also resolves the currency-pair `Symbol`, which
 * supplies the name cell.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

class ContractInquiryRowView : InquiryRowView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attributeSet, defStyle, defStyleRes)

    /**
     * Setting `row` also resolves `symbol` from the row's `currencyPairCode`, so the name cell
     * always matches the bound row. Setting null clears `symbol` as well.
     */
    var row: APIGetExecList.Row? = null
        set(value) {
            field = value
            this.symbol = value?.let { symbol(it.currencyPairCode) }
        }
    private var symbol: Symbol? = null

    /**
     * Returns null for any cell not listed. The header drawing in
     * `InquiryChildFragment.onDrawExtra` turns null into an empty string, so that cell draws
     * nothing.
     */
    override fun title(indexPath: IndexPath): String? {
        return when {
            indexPath.match(c = 0, r = 0) -> "CurrencyPairName".getLocalized()
            indexPath.match(c = 0, r = 1) -> "ContractDate".getLocalized()
            indexPath.match(c = 1, r = 0) -> "BuySell".getLocalized()
            indexPath.match(c = 2, r = 0) -> "InquiryHeaderTradeType".getLocalized()
            page == 0 && indexPath.match(c = 3, r = 0) -> "ContractQuantity".getLocalized()
            page == 1 && indexPath.match(c = 3, r = 0) -> "TotalSwapContract".getLocalized()
            page == 0 && indexPath.match(c = 4, r = 0) -> "ExecRate".getLocalized()
            page == 0 && indexPath.match(c = 4, r = 1) -> "TradePL".getLocalized()
            page == 1 && indexPath.match(c = 4, r = 0) -> "PLPips".getLocalized()
            page == 1 && indexPath.match(c = 4, r = 1) -> "ConversionPL".getLocalized()
            else -> null
        }
    }

    /**
     * Uses the same (column, row, page) cases as `title`. Page 0 shows quantity, execution rate
     * and trade P/L. Page 1 shows total swap and pips P/L. A null row gives null values inside
     * each `DisplayValue`.
     */
    override fun displayValue(indexPath: IndexPath): DisplayValue? {
        return when {
            indexPath.match(c = 0, r = 0) -> DisplayValue.center(symbol?.name)
            indexPath.match(c = 0, r = 1) -> DisplayValue.center(row?.execDate?.toStringMDHM())
            indexPath.match(c = 1, r = 0) -> displayValueForBuySell(row?.buySellName, row?.buySellType)
            indexPath.match(c = 2, r = 0) -> DisplayValue.center(row?.tradeTypeName)
            page == 0 && indexPath.match(c = 3, r = 0) -> DisplayValue.right(row?.amountOfOrder?.getComma())
            page == 1 && indexPath.match(c = 3, r = 0) -> DisplayValue.right(row?.totalSwap?.getComma(), colorForPL(row?.totalSwap))
            page == 0 && indexPath.match(c = 4, r = 0) -> DisplayValue.right(row?.execRate)
            page == 0 && indexPath.match(c = 4, r = 1) -> DisplayValue.right(row?.bookTradePL?.getComma(), colorForPL(row?.bookTradePL))
            // Pips P/L is formatted with one decimal digit and a forced sign. It is coloured by
            // `colorForPL`, like the other P/L cells.
            page == 1 && indexPath.match(c = 4, r = 0) -> DisplayValue.right(row?.pl?.format(decimalDigits = 1, needSign = true), colorForPL(row?.pl))
            page == 1 && indexPath.match(c = 4, r = 1) -> DisplayValue.right(row?.bookTradePL?.getComma(), colorForPL(row?.bookTradePL))
            else -> null
        }
    }

    override fun numberOfColumns(): Int {
        return 5
    }

    /**
     * The widths are fractions of the row width and add up to 1.0. `onDrawExtra` multiplies each
     * one by the rect width, so a 360px row gives 72px per column.
     */
    override fun columnWidth(column: Int): Float {
        return when (column) {
            0,1,2,3,4 -> 0.2f
            else -> 0.0f
        }
    }

    override fun numberOfRowsInColumn(column: Int): Int {
        return when (column) {
            0 -> 2
            1,2,3 -> 1
            // Column 4 normally has two cells. For the "hk" build flavor on any page other than 0
            // it has one, so only the top cell (pips P/L on page 1) is laid out.
            4 -> 2.let {
                if (BuildConfig.FLAVOR.equals(other = "hk") && page != 0) {
                    1
                } else {
                    it
                }
            }
            else -> 0
        }
    }

    /**
     * Any `BaseRow` that is not an `APIGetExecList.Row` becomes null, which blanks every value
     * cell.
     */
    override fun setResultRow(row: BaseRow) {
        val row2 = row as? APIGetExecList.Row
        this.row = row2
    }

}
