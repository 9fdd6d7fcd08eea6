/*
 * Models an order that closes positions the user picked, either from a position summary or from a
 * position list. Most order values are derived from the first element of positions:
 * currencyPairCode, quantity, maximumQuantity and buy/sell. settlementType, inherited from Order,
 * selects the API request and the analytics tags. isMulti selects between a three-row and a
 * five-row confirmation layout. Assigning positionsValue fills currencyPairCode and quantity, so
 * it should happen before those values are read.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderPosition
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderSummary
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.SettlementPositionSummary
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class SelectSettlementOrder : Order() {

    // 選択決済が対応する部分
    var positions: List<SettlementPosition>? = null  // 建玉より
    var positionsSummary: List<SettlementPositionSummary>? = null  // 建玉サマリより
    /**
     * quantity is set either by the positionsValue setter, to the first position's orderable
     * amount, or through quantityValue.
     */
    var quantity: Int? = null
    var rate: Double? = null
    var isMulti = false

    /**
     * This getter returns null when positions is null or empty, which in turn makes buySellValue,
     * maximumQuantity and estimatedPL null.
     */
    val position: APIGetPositionList.Row?
        get() = positions?.firstOrNull()?.position

    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value
        }

    /**
     * The value is reverse() applied to the first position's buy/sell type. The setter discards
     * anything assigned to it.
     */
    override var buySellValue: BuySellCode?
        get() = position?.buySellType?.reverse()
        set(value) {
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            this.quantity = value
        }

    /**
     * The setter discards its value, so a closing rate has to be written to the rate field
     * directly.
     */
    override var rate1Value: Double?
        get() = this.rate
        set(value) {
        }

    override val maximumQuantity: Int?
        get() = position?.getOrderableAmount()

    /**
     * positions is stored before position is read, so the getter sees the new list. A null or
     * empty list leaves the earlier currencyPairCode and quantity in place.
     */
    override var positionsValue: List<SettlementPosition>?
        get() = this.positions
        set(value) {
            this.positions = value
            position?.let {
                this.currencyPairCode = it.currencyPairCode
                this.quantity = it.getOrderableAmount()
            }
        }

    override var positionsSummaryValue: List<SettlementPositionSummary>?
        get() = this.positionsSummary
        set(value) {
            this.positionsSummary = value
        }

    /**
     * The five listed item types get the derived buy/sell value, and all other types get null.
     */
    override fun buySellMark(type: OrderItemType) = when (type) {
        OrderItemType.BUY_SELL, OrderItemType.QUANTITY, OrderItemType.EXECUTION_CONDITION1,  OrderItemType.RATE1, OrderItemType.ORDER_PARAMETER1 -> buySellValue
        else -> null
    }

    override fun validate(): String? {
        // これ以上ありません。
        return null
    }

    override fun createExecutionOrderAPI(): API? {
        // validate always returns null, so this branch never returns early.
        validate()?.let {
            return null
        }

        return when (settlementType) {
            Order.SettlementType.SELECT_SUMMARY -> {
                val curIds = mutableListOf<Int>()
                val buySells = mutableListOf<BuySellCode>()
                // Two parallel lists are built in which index i describes the same entry in both.
                // For example, summaries (pair 1, BUY) and (pair 3, SELL) give curIds [1, 3] and
                // buySells [BUY, SELL]. If both positionsSummary and positions are null, the
                // positions!! below throws.
                val ps = positionsSummary
                if (ps != null) {
                    ps.forEach {
                        curIds.add(it.positionSummary.currencyPairCode)
                        buySells.add(it.positionSummary.buySellType)
                    }
                } else {
                    positions!!.forEach {
                        curIds.add(it.position.currencyPairCode)
                        buySells.add(it.position.buySellType)
                    }
                }

                // The login account must be set here, because the !! throws otherwise.
                APISettleOrderSummary(App.loginAccount!!.customerNo, curIds.toList(), buySells.toList())
            }

            Order.SettlementType.SELECT_LIST -> {
                // Using a set sends a repeated execNumber only once. mutableSetOf keeps insertion
                // order, so the list follows the order of positions.
                val execNumbers = mutableSetOf<String>()

                positions!!.forEach {
                    execNumbers.add(it.position.execNumber)
                }

                APISettleOrderPosition(App.loginAccount!!.customerNo, execNumbers.toList())
            }

            else -> null
        }
    }

    /**
     * In both settlement types, isMulti selects the tag without "all". Any other settlementType
     * yields no analytics parameter.
     */
    override fun siteCatalyst(): SiteCatalystParameter? =
        when (settlementType) {
            Order.SettlementType.SELECT_SUMMARY -> {
                if (isMulti) {
                    SiteCatalystParameter("inquiry:position:close:input", "inquiry")
                } else {
                    SiteCatalystParameter("inquiry:position:close:all:input", "inquiry")
                }
            }
            Order.SettlementType.SELECT_LIST -> {
                if (isMulti) {
                    SiteCatalystParameter("inquiry:position:list:close:input", "inquiry")
                } else {
                    SiteCatalystParameter("inquiry:position:list:close:all:input", "inquiry")
                }
            }
            else -> null
        }

    /**
     * This mirrors siteCatalyst with "confirm" in place of "input".
     */
    override fun confirmSiteCatalyst(): SiteCatalystParameter? =
        when (settlementType) {
            Order.SettlementType.SELECT_SUMMARY -> {
                if (isMulti) {
                    SiteCatalystParameter("inquiry:position:close:confirm", "inquiry")
                } else {
                    SiteCatalystParameter("inquiry:position:close:all:confirm", "inquiry")
                }
            }
            Order.SettlementType.SELECT_LIST -> {
                if (isMulti) {
                    SiteCatalystParameter("inquiry:position:list:close:confirm", "inquiry")
                } else {
                    SiteCatalystParameter("inquiry:position:list:close:all:confirm", "inquiry")
                }
            }
            else -> null
        }

    override fun numberOfConfirmSections(): Int = 1

    /**
     * These counts must match the row indexes that setupConfirmRow handles: 3 rows when isMulti is
     * true, 5 when it is false.
     */
    override fun numberOfConfirmRows(section: Int): Int =
        when (settlementType) {
            Order.SettlementType.SELECT_SUMMARY,
            Order.SettlementType.SELECT_LIST -> if (isMulti) {
                3
            } else {
                5
            }
            else -> 0
        }

    /**
     * Row indexes outside 0–2 in multi mode, or outside 0–4 otherwise, leave the row unchanged.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        if (isMulti) {
            when (indexPath.row) {
                0 -> setupOrderPowerConfirmRow(row)
                1 -> setupOrderKindConfirmRow(row)
                2 -> setupCurrencyPairBuySellConfirmRow(row)
            }
        } else {
            when (indexPath.row) {
                0 -> setupOrderPowerConfirmRow(row)
                1 -> setupCurrencyPairConfirmRow(row)
                2 -> setupOrderKindConfirmRow(row)
                3 -> setupBuySellConfirmRow(row, this.buySellValue)
                4 -> setupQuantityConfirmRow(row, this.quantity)
            }
        }
    }

    /**
     * The type argument is ignored. A result needs the open rate, the closing rate, the quantity
     * and the derived side, and it is null if any of them is missing. The sell flag is true when
     * the derived closing side is SELL.
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val openRate = position?.openRate
        val closeRate = this.rate
        val qua = this.quantity
        val buySell = this.buySellValue

        if (openRate == null || closeRate == null || qua == null || buySell == null) {
            return null
        }

        return calculateEstimatedPL(buySell == BuySellCode.SELL, qua, openRate, closeRate)
    }

    /**
     * The margin is ignored, and the result is 0 when there is no first position.
     */
    override fun calculateOrderableQuantity(margin: Double): Long =
        position?.getOrderableAmount()?.toLong() ?: 0

    override fun hasEstimatedRate(type: OrderItemType): Boolean =
        type == OrderItemType.RATE1
}
