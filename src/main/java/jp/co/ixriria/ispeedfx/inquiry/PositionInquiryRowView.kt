/*
 * Shows one position from a position inquiry as a grid of cells. setResultRow stores an
 * APIGetPositionList.Row and derives its Symbol from it, and the grid callbacks title,
 * displayValue, numberOfColumns, numberOfRowsInColumn and columnWidth all read from that row. With
 * isMyPage set there are four columns; otherwise a leading checkbox column moves every other cell
 * one column right, giving five. The inherited page value chooses which fields fill the later
 * columns, and the "hk" build flavor shows the contract number in place of one total swap cell.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet

import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView.DisplayValue.Companion.center
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView.DisplayValue.Companion.image
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView.DisplayValue.Companion.right
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

class PositionInquiryRowView : InquiryRowView {
    /**
     * Any row that is not an APIGetPositionList.Row becomes null, so every cell then gets a null
     * value instead of failing.
     */
    override fun setResultRow(row: BaseRow) {
        this.row = row as? APIGetPositionList.Row
    }

    var row: APIGetPositionList.Row? = null
        set(value) {
            field = value
            symbol = value?.let { symbol(it.currencyPairCode) }
        }

    /**
     * Used for the pair name and for formatting rates; it is set only through the row setter.
     */
    private var symbol: Symbol? = null

    /**
     * In the non-MyPage title, 0, 1 and 2 pick the CheckBoxNON, CheckBoxOFF and CheckBoxON keys,
     * and any other value gives an empty string. The checkbox image in displayValue is chosen from
     * row.checkBox, not from this field.
     */
    var isCheckBox: Int = 0

    /**
     * When true, the margin cell on page 1 is drawn in grey instead of the default color.
     */
    var smallSide: Boolean = false
    var isMyPage: Boolean = false

    /**
     * Only this constructor can set isMyPage; the attribute-based constructors below leave it
     * false, which selects the five-column layout.
     */
    constructor(context: Context, isMyPage: Boolean = false) : super(context) {
        this.isMyPage = isMyPage
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * The index paths here match displayValue case for case, so a label and its value stay in the
     * same cell. Any path with no case, including an unknown page, returns null.
     */
    override fun title(indexPath: IndexPath): String? {
        return if (isMyPage) {
            when {
                indexPath.match(0, 0) ->  getLocalized("CurrencyPairName")
                indexPath.match(0, 1) ->  getLocalized("ContractDate")
                indexPath.match(1, 0) -> getLocalized("BuySell")
                    // From this point the page decides the content: page 0 shows quantities, the
                    // execution rate and P&L, and page 1 shows swap or contract number, the
                    // current rate and margin.
                    page == 0 && indexPath.match(2, 0) ->  getLocalized("PositionQuantity")
                    page == 0 && indexPath.match(2, 1) ->  getLocalized("InquiryOrderingQuantity")
                    // Outside "hk", this cell and the one below both read TotalSwap.
                    // numberOfRowsInColumn then gives this column a single row, so the label
                    // appears only once.
                    page == 1 && indexPath.match(2, 0) -> { if ( BuildConfig.FLAVOR != "hk" ) getLocalized("TotalSwap") else getLocalized("ContractNumber") } // 契約番号
                    page == 1 && indexPath.match(2, 1) ->  getLocalized("TotalSwap")
                    page == 0 && indexPath.match(3, 0) ->  getLocalized("ExecRate")
                    page == 0 && indexPath.match(3, 1) ->  getLocalized("InquiryPL")
                    page == 1 && indexPath.match(3, 0) ->  getLocalized("InquiryCurrentRate")
                    page == 1 && indexPath.match(3, 1) ->  getLocalized("Margin")
                    else -> null
            }
        } else {
            when {
                // These are plain keys rather than localized text; the cell itself shows an image.
                indexPath.match(0, 0) -> when (isCheckBox) {
                    0 -> "CheckBoxNON"
                    1 -> "CheckBoxOFF"
                    2 -> "CheckBoxON"
                    else -> ""
                }
                indexPath.match(1, 0) ->  getLocalized("CurrencyPairName")
                indexPath.match(1, 1) ->  getLocalized("ContractDate")
                indexPath.match(2, 0) ->  getLocalized("BuySell")
                page == 0 && indexPath.match(3, 0) ->  getLocalized("PositionQuantity")
                page == 0 && indexPath.match(3, 1) ->  getLocalized("InquiryOrderingQuantity")
                page == 1 && indexPath.match(3, 0) -> { if ( BuildConfig.FLAVOR != "hk" ) getLocalized("TotalSwap") else getLocalized("ContractNumber")} // 契約番号
                page == 1 && indexPath.match(3, 1) ->  getLocalized("TotalSwap")
                page == 0 && indexPath.match(4, 0) ->  getLocalized("ExecRate")
                page == 0 && indexPath.match(4, 1) ->  getLocalized("InquiryPL")
                page == 1 && indexPath.match(4, 0) ->  getLocalized("InquiryCurrentRate")
                page == 1 && indexPath.match(4, 1) ->  getLocalized("Margin")
                else -> null
            }
        }
    }

    /**
     * Values come from row and symbol through safe calls, so a missing row or symbol passes null
     * into center, right or the image helper.
     */
    override fun displayValue(indexPath: IndexPath): DisplayValue? {
        if (isMyPage) {
            return when {
                indexPath.match(0, 0) ->  center(symbol?.name)
                indexPath.match(0, 1) ->  center(row?.execDate?.toStringMDHM())
                indexPath.match(1, 0) -> displayValueForBuySell(row?.buySellName, row?.buySellType)
                page == 0 && indexPath.match(2, 0) ->  right(row?.positionAmount?.getComma())
                page == 0 && indexPath.match(2, 1) ->  right(row?.orderAmount?.getComma())
                // Outside "hk", total swap is right-aligned and colored by colorForPL. In "hk",
                // the contract number is centered as it arrives, with no comma formatting.
                page == 1 && indexPath.match(2, 0) -> { if ( BuildConfig.FLAVOR != "hk" ) right(row?.totalSwap?.getComma() , color = colorForPL(row?.totalSwap)) else center(row?. execNumber) } // 契約番号
                page == 1 && indexPath.match(2, 1) ->  right(row?.totalSwap?.getComma(), color = colorForPL(row?.totalSwap))
                page == 0 && indexPath.match(3, 0) ->  right(symbol?.formatPrice(row?.openRate))
                // The amount shown is bookFloatingPL, but its color is chosen from floatingPL.
                page == 0 && indexPath.match(3, 1) ->  right(row?.bookFloatingPL?.getComma(), color = colorForPL(row?.floatingPL))
                page == 1 && indexPath.match(3, 0) ->  right(symbol?.formatPrice(row?.rate))
                page == 1 && indexPath.match(3, 1) ->  {
                    if (smallSide) {
                        right(row?.margin?.getComma(), color = Color.parseColor("#6D6D6D"))
                    } else {
                        right(row?.margin?.getComma())
                    }
                }
                else -> null
            }
        } else {
            return when {
                indexPath.match(0, 0) -> {
                    if (row?.checkBox == 0) {
                        // A checkBox of 0, or any value other than 1 or 2 (including a null row),
                        // gives the "non" image. Each call decodes the bitmap from resources
                        // again.
                        image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_non))
                    } else if (row?.checkBox == 1) {
                        image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_off))
                    } else if (row?.checkBox == 2) {
                        image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_on))
                    } else {
                        image(null, image = BitmapFactory.decodeResource(resources, R.drawable.select_settlement_checkbox_non))
                    }
                }
                indexPath.match(1, 0) ->  center(symbol?.name)
                indexPath.match(1, 1) ->  center(row?.execDate?.toStringMDHM())
                indexPath.match(2, 0) -> displayValueForBuySell(row?.buySellName, row?.buySellType)
                page == 0 && indexPath.match(3, 0) ->  right(row?.positionAmount?.getComma())
                page == 0 && indexPath.match(3, 1) ->  right(row?.orderAmount?.getComma())
                page == 1 && indexPath.match(3, 0) -> { if ( BuildConfig.FLAVOR != "hk" ) right(row?.totalSwap?.getComma() , color = colorForPL(row?.totalSwap)) else center(row?. execNumber) } // 契約番号
                page == 1 && indexPath.match(3, 1) ->  right(row?.totalSwap?.getComma(), color = colorForPL(row?.totalSwap))
                page == 0 && indexPath.match(4, 0) ->  right(symbol?.formatPrice(row?.openRate))
                page == 0 && indexPath.match(4, 1) ->  right(row?.bookFloatingPL?.getComma(), color = colorForPL(row?.floatingPL))
                page == 1 && indexPath.match(4, 0) ->  right(symbol?.formatPrice(row?.rate))
                page == 1 && indexPath.match(4, 1) ->  {
                    if (smallSide) right(row?.margin?.getComma(), color = Color.parseColor("#6D6D6D")) else right(row?.margin?.getComma())
                }
                else -> null
            }
        }
    }

    /**
     * The extra column in the non-MyPage layout is the leading checkbox column.
     */
    override fun numberOfColumns(): Int {
        return if (isMyPage) {
            4
        } else {
            5
        }
    }

    /**
     * Columns outside the layout get 0 rows. Rows within a column are filled in order, so a count
     * of 1 keeps only the (column, 0) cell.
     */
    override fun numberOfRowsInColumn(column: Int): Int {
        if (isMyPage) {
            return when (column) {
                0 -> 2
                1 -> 1
                // For example, on page 1 outside "hk" this gives 1 row, showing only total swap.
                // In "hk", or on page 0, it gives 2 rows, such as contract number and total swap,
                // or position and order quantity.
                2 -> if ( BuildConfig.FLAVOR != "hk" && page != 0 ) 1 else 2
                3 -> 2
                else -> 0
            }
        } else {
            return when (column) {
                0 -> 1
                1 -> 2
                2 -> 1
                3 -> if ( BuildConfig.FLAVOR != "hk" && page != 0 ) 1 else 2
                4 -> 2
                else -> 0
            }
        }
    }

    /**
     * Widths are fractions of the row, and in both layouts they add up to 1.0.
     */
    override fun columnWidth(column: Int): Float {
        return if (isMyPage) {
            when (column) {
                // Four equal columns of 0.25 each.
                0,1,2,3 -> 1.0f / 4.0f
                else -> 0.0f
            }
        } else {
            when (column) {
                // The checkbox column is 1/12.5 = 0.08. Adding four columns of 0.23 (0.92) brings
                // the total to 1.0; changing one width means adjusting the others to keep that
                // sum.
                0 -> 1.0f / 12.5f
                1,2,3,4 -> 0.23f
                else -> 0.0f
            }
        }
    }
}
