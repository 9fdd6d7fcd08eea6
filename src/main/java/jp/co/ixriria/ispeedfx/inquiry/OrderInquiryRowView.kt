/*
 * Draws one order-history row as a grid of five columns, holding 2, 2, 1, 2 and 2 cells. Cells are
 * addressed by an IndexPath of column and cell. Columns 0 to 2 are always the same, while columns
 * 3 and 4 change with the inherited page. title and displayValue must give the same cell for each
 * IndexPath. setResultRow stores the row, and storing the row also looks up its currency pair
 * Symbol, which is used for the pair name and for price formatting.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet

import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.getShortChannelName
import jp.co.ixriria.ispeedfx.fxapi.getShortExecConditionName
import jp.co.ixriria.ispeedfx.fxapi.getShortOrderPattern
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode2
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

class OrderInquiryRowView: InquiryRowView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Setting row also resets symbol, so symbol is null whenever row is null or its pair has no
     * Symbol.
     */
    var row: APIGetOrderHistory.Row? = null
        set(value) {
            field = value
            symbol = value?.run{ symbol(this.currencyPairCode)}
        }
    private var symbol: Symbol? = null

    /**
     * Page 0 shows amount, order pattern, order rate and order kubun in columns 3 and 4. Page 1
     * shows order number, channel, contract number and expiration there. Any other page or
     * IndexPath has no title.
     */
    override fun title(indexPath: IndexPath): String? {
        return if (indexPath.match(0, 0)) {
            getLocalized("CurrencyPairName")
        } else if (indexPath.match(0, 1)) {
            getLocalized("OrderDate")
        } else if (indexPath.match(1, 0)) {
            getLocalized("BuySell")
        } else if (indexPath.match(1, 1)) {
            getLocalized("OrderStatus")
        } else if (indexPath.match(2, 0)) {
            getLocalized("InquiryHeaderTradeType")
        } else if ((page == 0) && indexPath.match(3, 0)) {
            getLocalized("AmountOfOrder")
        } else if ((page == 0) && indexPath.match(3, 1)) {
            getLocalized("OrderPattern")
        } else if ((page == 1) && indexPath.match(3, 0)) {
            getLocalized("OrderNumber")
        } else if ((page == 1) && indexPath.match(3, 1)) {
            getLocalized("Channel")
        } else if ((page == 0) && indexPath.match(4, 0)) {
            getLocalized("OrderRate")
        } else if ((page == 0) && indexPath.match(4, 1)) {
            getLocalized("OrderKubun")
        } else if ((page == 1) && indexPath.match(4, 0)) {
            when ("hk") {
                "hk" -> getLocalized("ContractNumber")
                else -> getLocalized("ExecRate")
            }
        } else if ((page == 1) && indexPath.match(4, 1)) {
            getLocalized("OrderExpiration")
        } else {
            null
        }
    }

    /**
     * Each branch must sit at the same IndexPath as its title. For example, page 1 at (3,1) is
     * titled Channel and shows the channel here.
     */
    override fun displayValue(indexPath: IndexPath): DisplayValue? {
        return if (indexPath.match(0, 0)) {
            DisplayValue.center(symbol?.name)
        } else if (indexPath.match(0, 1)) {
            DisplayValue.center(row?.orderDate?.toStringMDHM())
        } else if (indexPath.match(1, 0)) {
            displayValueForBuySell(row?.buySellName, row?.buySell)
        } else if (indexPath.match(1, 1)) {
            // An executed order is drawn in Skin.executed, and every other status in Skin.basic.
            DisplayValue.right(row?.orderStatus?.labelString,
                    if (row?.orderStatus == OrderStatusCode2.EXEC)
                            Skin.executed else Skin.basic)
        } else if (indexPath.match(2, 0)) {
            DisplayValue.right(row?.tradeTypeName)
        } else if ((page == 0) && indexPath.match(3, 0)) {
            // The amount is grouped with commas; a missing amount gives a null value.
            DisplayValue.right(row?.amountOfOrder?.let { it.getComma() })
        } else if ((page == 0) && indexPath.match(3, 1)) {
            DisplayValue.center(row?.let { it.getShortOrderPattern() })
        } else if ((page == 1) && indexPath.match(3, 0)) {
            DisplayValue.center(row?.orderUniqueNumber)
        } else if ((page == 1) && indexPath.match(3, 1)) {
            // - 「SPWEB」の場合は半角カタカナ表記となる為、ハードコーディングに対応
            if(row?.channel == TradeChannelCode.WEB && row?.channelName == getLocalized("SPWEB")){
                // A WEB-channel row whose channelName equals the localized SPWEB text shows
                // SPWEB_Hankaku. All other rows use the short channel name.
                DisplayValue.right(getLocalized("SPWEB_Hankaku"))
            } else {
                DisplayValue.right(row?.let { it.getShortChannelName() })
            }
        } else if ((page == 0) && indexPath.match(4, 0)) {
            val value = row?.orderRate
            // A missing or NaN rate shows an empty string instead of being formatted.
            if (value == null || value.isNaN()) {
                DisplayValue.right("")
            } else {
                // The price is formatted with the pair's own Symbol, so a row without a Symbol
                // shows null here.
                DisplayValue.right(symbol?.formatPrice(value))
            }
        } else if ((page == 0) && indexPath.match(4, 1)) {
            DisplayValue.center(row?.let { it.getShortExecConditionName() })
        } else if ((page == 1) && indexPath.match(4, 0)) {
            when ("hk") {
                "hk" -> {
                    DisplayValue.center(row?.positionNo)

                }
                else -> {
                    DisplayValue.right(row?.execRate)

                }
            }
        } else if ((page == 1) && indexPath.match(4, 1)) {
            DisplayValue.center(row?.expirationDateName)
        } else {
            null
        }
    }

    override fun setResultRow(row: BaseRow) {
        // A row of any other type sets row and symbol to null, so every value becomes null.
        this.row = row as? APIGetOrderHistory.Row
    }

    /**
     * Each of the five columns takes a fifth of the width: 5 × 0.2 = 1.0. Indices outside 0–4 get
     * no width.
     */
    override fun columnWidth(column: Int): Float {
        return when(column) {
            0-> 0.2f
            1-> 0.2f
            2-> 0.2f
            3-> 0.2f
            4-> 0.2f
            else -> 0f
        }
    }
    override fun numberOfColumns(): Int {
        return 5
    }

    /**
     * These counts must agree with the IndexPath branches. Column 2 has only cell 0, so (2,1) has
     * no title or value.
     */
    override fun numberOfRowsInColumn(column: Int): Int {
        return when (column) {
            0 -> 2
            1 -> 2
            2 -> 1
            3 -> 2
            4 -> 2
            else -> 0
        }
    }
}
