/*
 * An inquiry row view with three columns and one row per column, holding one position summary row.
 * setResultRow takes any BaseRow and keeps it only if it is an APIGetPositionSummary.Row. Setting
 * row also derives the currency pair symbol and requests a redraw. title returns a localized
 * header for each of the three column cells. displayValue returns null for every cell while no row
 * is held.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * 期間損益の行
 */
internal class ProfitAndLossInformationRowView : InquiryRowView {
    /**
     * isMyPage is set only through this constructor; the other constructors leave it false.
     */
    constructor(context: Context, isMyPage: Boolean = false) : super(context) {
        this.isMyPage = isMyPage
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    var row: APIGetPositionSummary.Row? = null
        set(value) {
            field = value
            // A null row or a null currency pair code clears the symbol, so it never points at an
            // earlier row's pair.
            symbol = value?.currencyPairCode?.symbol()
            invalidate()
        }

    private var symbol: Symbol? = null
    var smallSide: Boolean = false
    var isCheckBox = 0
    var isMyPage: Boolean = false

    override fun title(indexPath: IndexPath): String? {
        return when {
            indexPath.match(0, 0) -> getLocalized("PLInfoHeaderTerm")
            indexPath.match(1, 0) -> getLocalized("PLInfoHeaderRealPL")
            indexPath.match(2, 0) -> getLocalized("PLInfoHeaderSwapPL")
            else -> null
        }
    }

    override fun numberOfColumns(): Int {
        return 3
    }

    override fun numberOfRowsInColumn(column: Int): Int {
        return 1
    }

    /**
     * Columns 0 to 2 each take 0.34 of the width, so the three together sum to 1.02, and any other
     * index gets 0.
     */
    override fun columnWidth(column: Int): Float {
        return when {
            (column in 0..2) -> 0.34f
            else -> 0.0f
        }
    }

    override fun displayValue(indexPath: IndexPath): DisplayValue? {
        // With no row set, every cell returns null, not just the unmatched index paths.
        row ?: return null
        return when {
            (indexPath.match(0, 0)) -> DisplayValue.center("111")
            (indexPath.match(1, 0)) -> DisplayValue.center("222")
            (indexPath.match(2, 0)) -> DisplayValue.center("333")
            else -> {
                null
            }
        }
    }

    override fun setResultRow(row: BaseRow) {
        // The safe cast turns any other BaseRow type into null, which clears both row and symbol.
        this.row = row as? APIGetPositionSummary.Row
    }
}
