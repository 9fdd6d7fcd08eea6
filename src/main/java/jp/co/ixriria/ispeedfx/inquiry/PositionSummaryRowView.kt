/*
 * Shows one position-summary record as a grid of cells in an inquiry row. Assigning row, directly
 * or through setResultRow, looks up a Symbol from the currency pair code and invalidates the view.
 * numberOfColumns, numberOfRowsInColumn and columnWidth describe the grid. title and displayValue
 * supply each cell's label and value for an IndexPath of column and row. With isMyPage the
 * checkbox column is dropped, so every other column index is one lower, and page 0 or 1 chooses
 * which fields the last two columns show.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

class PositionSummaryRowView : InquiryRowView {
    var isMyPage = false //マイページの場合、チェックボックスのカラムを表示しない
    /**
     * When true, the margin cell is drawn in a fixed colour instead of the default one.
     */
    var smallSide = false
    var isCheckBox = 0 //チェックボックスの状態 0:NON 1:OFF 2:ON
    /**
     * Setting the row also refreshes the cached symbol, so the two always match; a null row clears
     * the symbol as well.
     */
    var row: APIGetPositionSummary.Row? = null
        set(value) {
            field = value
            // The symbol supplies the pair's display name and the price formatting used for the
            // rate cells.
            symbol = value?.let { symbol(it.currencyPairCode) }
            // Requests a redraw so the cells show the new row's values.
            invalidate()
        }
    private var symbol: Symbol? = null

    /**
     * Only this constructor sets isMyPage at creation; the attribute-set constructors leave it
     * false, so it must be assigned afterwards if needed.
     */
    constructor(context: Context, isMyPage: Boolean = false) : super(context) {
        this.isMyPage = isMyPage
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Returns the label for a cell, or null for cells without one. For example, without isMyPage
     * on page 1, IndexPath (3, 1) matches no branch and yields null, because column 3 has only one
     * row on that page.
     */
    override fun title(indexPath: IndexPath): String? {
        if (isMyPage) {
            if (indexPath.match(0, 0)) return "CurrencyPairName".getLocalized()
            if (indexPath.match(1, 0)) return "BuySell".getLocalized()
            if (page == 0 && indexPath.match(2, 0)) return "PositionQuantity".getLocalized()
            if (page == 0 && indexPath.match(2, 1)) return "InquiryOrderingQuantity".getLocalized()
            if (page == 1 && indexPath.match(2, 0)) return "TotalSwap".getLocalized()
            if (page == 0 && indexPath.match(3, 0)) return "AverageRate".getLocalized()
            if (page == 0 && indexPath.match(3, 1)) return "InquiryPL".getLocalized()
            if (page == 1 && indexPath.match(3, 0)) return "InquiryCurrentRate".getLocalized()
            if (page == 1 && indexPath.match(3, 1)) return "Margin".getLocalized()
        } else {
            // The checkbox column's title is a fixed key picked from isCheckBox and is not
            // localized; any state outside 0 to 2 gives an empty string.
            if (indexPath.match(0, 0)) return when (isCheckBox) {
                0 -> "CheckBoxNON"
                1 -> "CheckBoxOFF"
                2 -> "CheckBoxON"
                else -> ""
            }
            if (indexPath.match(1, 0)) return "CurrencyPairName".getLocalized()
            if (indexPath.match(2, 0)) return "BuySell".getLocalized()
            if (page == 0 && indexPath.match(3, 0)) return "PositionQuantity".getLocalized()
            if (page == 0 && indexPath.match(3, 1)) return "InquiryOrderingQuantity".getLocalized()
            if (page == 1 && indexPath.match(3, 0)) return "TotalSwap".getLocalized()
            if (page == 0 && indexPath.match(4, 0)) return "AverageRate".getLocalized()
            if (page == 0 && indexPath.match(4, 1)) return "InquiryPL".getLocalized()
            if (page == 1 && indexPath.match(4, 0)) return "InquiryCurrentRate".getLocalized()
            if (page == 1 && indexPath.match(4, 1)) return "Margin".getLocalized()
        }
        return null
    }

    override fun displayValue(indexPath: IndexPath): DisplayValue? {
        // With no row set, every cell reports no value.
        val row = row ?: return null
        if (isMyPage) {
            // The name is null when no symbol was resolved.
            if (indexPath.match(0, 0)) return DisplayValue.center(symbol?.name)
            else if (indexPath.match(1, 0)) return displayValueForBuySell(row.buySellName, row.buySellType)
            else if (page == 0 && indexPath.match(2, 0)) return DisplayValue.right(row.positionAmount.getComma())
            else if (page == 0 && indexPath.match(2, 1)) return DisplayValue.right(row.orderAmount.getComma())
            else if (page == 1 && indexPath.match(2, 0)) return DisplayValue(row.totalSwap.getComma(), colorForPL(row.totalSwap), CanvasTextAlignment.RIGHT)
            else if (page == 0 && indexPath.match(3, 0)) return DisplayValue.right(symbol?.formatPrice(row.averageOpenRate))
            else if (page == 0 && indexPath.match(3, 1)) return DisplayValue.right(row.floatingPLBook.getComma(), colorForPL(row.floatingPLBook))
            else if (page == 1 && indexPath.match(3, 0)) return DisplayValue.right(symbol?.formatPrice(row.rate))
            else if (page == 1 && indexPath.match(3, 1)) {
                // The same margin value is returned in both branches; smallSide changes only its
                // colour.
                if (smallSide) {
                    return DisplayValue.right(row.margin.getComma(), Color.parseColor("#6D6D6D"))
                } else {
                    return DisplayValue.right(row.margin.getComma())
                }
            }
        } else {
            if (indexPath.match(0, 0)) {
                // The image follows the row's own checkBox state, not the isCheckBox field.
                // Unknown states fall back to the NON image, and the bitmap is decoded again on
                // each call.
                return when (row.checkBox) {
                    0 -> DisplayValue.image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_non))
                    1 -> DisplayValue.image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_off))
                    2 -> DisplayValue.image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_on))
                    else -> DisplayValue.image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_non))
                }
            }
            else if (indexPath.match(1, 0)) return DisplayValue.center(symbol?.name)
            else if (indexPath.match(2, 0)) return displayValueForBuySell(row.buySellName, row.buySellType)
            else if (page == 0 && indexPath.match(3, 0)) return DisplayValue.right(row.positionAmount.getComma())
            else if (page == 0 && indexPath.match(3, 1)) return DisplayValue.right(row.orderAmount.getComma())
            else if (page == 1 && indexPath.match(3, 0)) return DisplayValue(row.totalSwap.getComma(), colorForPL(row.totalSwap), CanvasTextAlignment.RIGHT)
            else if (page == 0 && indexPath.match(4, 0)) return DisplayValue.right(symbol?.formatPrice(row.averageOpenRate))
            else if (page == 0 && indexPath.match(4, 1)) return DisplayValue.right(row.floatingPLBook.getComma(), colorForPL(row.floatingPLBook))
            else if (page == 1 && indexPath.match(4, 0)) return DisplayValue.right(symbol?.formatPrice(row.rate))
            else if (page == 1 && indexPath.match(4, 1)) {
                if (smallSide) {
                    return DisplayValue.right(row.margin.getComma(), Color.parseColor("#6D6D6D"))
                } else {
                    return DisplayValue.right(row.margin.getComma())
                }
            }
        }
        return null
    }

    /**
     * The count must match the column indices that title, displayValue and columnWidth handle.
     */
    override fun numberOfColumns(): Int {
        return if (isMyPage) {
            4
        } else {
            5
        }
    }

    /**
     * The quantity column holds position and ordering quantity on page 0 but only total swap on
     * page 1, so it has 2 rows or 1. Unknown columns have 0 rows.
     */
    override fun numberOfRowsInColumn(column: Int): Int {
        if (isMyPage) {
            when (column) {
                0, 1 -> return 1
                2 -> return if (page == 0) 2 else 1
                3 -> return 2
            }
        } else {
            when (column) {
                0, 1, 2 -> return 1
                3 -> return if (page == 0) 2 else 1
                4 -> return 2
            }
        }
        return 0
    }

    /**
     * The widths add up to 1.0 in both layouts: 4 × 0.25 with isMyPage, and 0.08 + 4 × 0.23
     * without it. Columns outside these get 0.
     */
    override fun columnWidth(column: Int): Float {
        if (isMyPage) {
            return when (column) {
                0, 1, 2, 3 -> 0.25f
                else -> 0f
            }
        } else {
            if(column == 0){
                return 0.08f
            }
            return when (column) {
                1, 2, 3, 4 -> 0.23f
                else -> 0f
            }
        }
    }

    /**
     * A row of any other type sets row to null, which clears the symbol and empties every cell.
     */
    override fun setResultRow(row: BaseRow) {
        this.row = row as? APIGetPositionSummary.Row
    }
}
