/*
 * Shows one order-history record as a list of localized label/value rows. It also offers cancel
 * and correct buttons when the record's correct/cancel flag is ACTIVE. onCreate fills the record
 * from the fragment arguments and removes the trail row for non-trail orders. The list then asks
 * numberOfRows for a count and calls onSetupRow for each index, which is mapped through rows to a
 * Type. A tap on a right button finishes the fragment with a bundle holding the order group number
 * and the chosen action.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle

import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.assignFromBundle
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * 注文詳細検索
 * @property record 注文詳細
 * @property rows Type 一覧
 */
class OrderDetailFragment : InquiryDetailFragment() {

    /**
     * Filled from the arguments in onCreate; it keeps its default values if no arguments are
     * present.
     */
    private val record = APIGetOrderHistory.Row()

    /**
     * Display order comes from this list, not from Type's declaration order, since POSITION_NO is
     * third here but last in the enum. The list has 17 entries, or 16 once TRAIL is removed.
     */
    private val rows: MutableList<Type> = mutableListOf(
        Type.CHANNEL, Type.ORDER_NO, Type.POSITION_NO,
        Type.ORDER_PATTERN, Type.CURRENCY_PAIR,
        Type.OPEN_CLOSE, Type.BUY_SELL, Type.ORDER_DATE, Type.EXPIRATION,
        Type.ORDER_STATUS, Type.EXECUTION_CONDITION, Type.TRAIL,
        Type.QUANTITY, Type.ORDER_RATE, Type.CONTRACT_RATE,
        Type.POSITION_RATE, Type.POSITION_DATE
    )

    private enum class Type {
        CHANNEL, ORDER_NO,
        ORDER_PATTERN, CURRENCY_PAIR,
        OPEN_CLOSE, BUY_SELL, ORDER_DATE, EXPIRATION,
        ORDER_STATUS, EXECUTION_CONDITION, TRAIL,
        QUANTITY, ORDER_RATE, CONTRACT_RATE,
        POSITION_RATE, POSITION_DATE, POSITION_NO
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the method returns here, so the TRAIL row stays in the list and the
        // tracking call is skipped.
        val arguments = this.arguments ?: return
        record.assignFromBundle(arguments.getBundle(ArgumentKeys.ROW))

        // The trail row stays only for orders whose execution condition is TRAIL.
        if (record.execCondition != ExecutionConditionCode.TRAIL) {
            rows.removeAt(rows.indexOfFirst { it == Type.TRAIL })
        }

        SiteCatalyst.shared.track("inquiry:order:detail", "inquiry")
    }

    override fun titleText(): String = "OrderDetail".getLocalized()

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>? {
        // Index 0 is cancel and index 1 is correct, matching the values onTapRightBarButton
        // forwards as NEXT; when the flag is not ACTIVE, null is returned.
        return if (record.correctCancelFlag == CorrectCancelFlagCode.ACTIVE) {
            listOf(
                NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "OrderCancelS".getLocalized()),
                NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "OrderCorrectS".getLocalized())
            )
        } else {
            null
        }
    }

    /**
     * 注文キャンセル, 注文訂正へのボタン遷移
     * @param toolbar ナビゲーションバー
     * @param index 選択されたボタン
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        when (index) {
            // The tapped index is passed on as NEXT so the receiver can tell cancel (0) from
            // correct (1). Any other index does nothing.
            0, 1 -> {
                val bundle = Bundle().apply {
                    putString(ArgumentKeys.ORDER_GROUP_NUMBER, record.orderGroupNumber)
                    putInt(ArgumentKeys.NEXT, index)
                }
                // Ends this fragment through finish with code 0, handing over the bundle built
                // above.
                this.finish(0, bundle)
            }
        }
    }

    override fun numberOfRows(): Int = rows.size

    /**
     * Each list index is looked up in rows, so indexes already reflect the TRAIL removal. Rows
     * that are not GenericRow are left untouched.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row !is GenericRow) {
            return
        }

        val type = rows[index]
        // When the lookup returns null, the currency name, order rate and position rate rows all
        // show an empty string.
        val symbol = record.currencyPairCode.symbol()

        var title = ""
        var value = ""

        when (type) {
            Type.CHANNEL -> {
                title = "Channel".getLocalized()
                value = record.channelName
            }
            Type.ORDER_NO -> {
                title = "OrderNumber".getLocalized()
                value = record.orderUniqueNumber
            }
            Type.ORDER_PATTERN -> {
                title = "OrderPattern".getLocalized()
                value = record.orderPatternName
            }
            Type.CURRENCY_PAIR -> {
                title = "CurrencyPairName".getLocalized()
                value = symbol?.name ?: ""
            }
            Type.OPEN_CLOSE -> {
                title = "InquiryFilterOrderType".getLocalized()
                value = record.tradeTypeName
            }
            Type.BUY_SELL -> {
                title = "BuySell".getLocalized()
                value = record.buySellName
            }
            Type.ORDER_DATE -> {
                title = "OrderDate".getLocalized()
                value = record.orderDate.toStringYMDHM()
            }
            Type.EXPIRATION -> {
                title = "OrderExpiration".getLocalized()
                value = record.expirationDateName
            }
            Type.ORDER_STATUS -> {
                title = "OrderStatus".getLocalized()
                value = record.orderStatusName
            }
            Type.EXECUTION_CONDITION -> {
                title = "OrderKubun".getLocalized()
                value = record.execConditionName
            }
            Type.TRAIL -> {
                title = "Trail".getLocalized()
                value = Trail.format(record.trailRange)
            }
            Type.QUANTITY -> {
                title = "AmountOfOrder".getLocalized()
                value = record.amountOfOrder.getComma()
            }
            Type.ORDER_RATE -> {
                title = "OrderRate".getLocalized()
                // A NaN order rate, or a missing symbol, gives an empty value instead of a
                // formatted price.
                value = if (!record.orderRate.isNaN() && symbol != null) {
                    symbol.formatPrice(record.orderRate) ?: ""
                } else {
                    ""
                }
            }
            Type.CONTRACT_RATE -> {
                title = "ContractRate".getLocalized()
                value = record.execRate
                // An empty execution rate is shown as illegalValueString rather than left blank.
                if (value.isEmpty()) {
                    value = illegalValueString
                }
            }
            Type.POSITION_RATE -> {
                title = "PositionContractRate".getLocalized()
                value = symbol?.formatPrice(record.positionRate) ?: ""
            }
            Type.POSITION_DATE -> {
                title = "PositionContractDate".getLocalized()
                // Only positive timestamps are formatted; zero or a negative value shows
                // illegalValueString.
                value = if (0 < record.positionDate) {
                    record.positionDate.toStringYMDHM()
                } else {
                    illegalValueString
                }
            }
            Type.POSITION_NO -> {
                title = "ContractNumber".getLocalized()
                value = record.positionNo
            }
        }
        // The localized label goes to mainTitle and the value to subTitle.
        row.mainTitle = title
        row.subTitle = value
    }
}
