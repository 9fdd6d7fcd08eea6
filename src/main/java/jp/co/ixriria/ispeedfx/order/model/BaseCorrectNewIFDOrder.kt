/*
 * Models the correction of an IFD order, a new-position leg followed by a settlement leg, keeping
 * each leg's side, condition, rate and expiration in separate fields. The base class's generic
 * value properties map slot 1 onto the new leg and slot 2 onto the settlement leg. The settlement
 * side is derived as the reverse of the new side. assignRows fills the fields from two
 * order-history rows, and validate, the confirm-row setup and the cancel-confirm setup then read
 * them, with the cancel screen reusing the confirm layout.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

abstract class BaseCorrectNewIFDOrder : Order() {

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    /**
     * There is no separate settlement-side field; wherever the settlement leg needs a side, it
     * takes this value reversed.
     */
    override var buySellValue: BuySellCode?
        get() = newBuySell
        set(value) {
            newBuySell = value
        }

    override var executionCondition1Value: ExecutionConditionCode?
        get() = newExecutionCondition
        set(value) {
            newExecutionCondition = value
        }

    override var rate1Value: Double?
        get() = newRate
        set(value) {
            newRate = value
        }

    override var expiration1Value: ExpirationCode?
        get() = newExpiration
        set(value) {
            newExpiration = value
        }

    override var executionCondition2Value: ExecutionConditionCode?
        get() = settlementExecutionCondition
        set(value) {
            settlementExecutionCondition = value
        }

    // For a trailing settlement the second rate holds the trail range.
    override var rate2Value: Double?
        get() {
            return if (settlementExecutionCondition == ExecutionConditionCode.TRAIL) {
                settlementTrail
            } else {
                settlementRate
            }
        }
        set(value) {
            // The target field depends on the current settlement condition, so the condition must
            // be set before the rate; storing a value while the condition is LIMIT and then
            // switching to TRAIL leaves settlementTrail unchanged.
            if (settlementExecutionCondition == ExecutionConditionCode.TRAIL) {
                settlementTrail = value
            } else {
                settlementRate = value
            }
        }

    override var expiration2Value: ExpirationCode?
        get() = settlementExpiration
        set(value) {
            settlementExpiration = value
        }

    override var orderGroupNumberValue: String?
        get() = orderGroupNumber
        set(value) {
            orderGroupNumber = value
        }

    override val title1: String?
        get() = getLocalized("OrderNew")

    override val title2: String?
        get() = getLocalized("OrderSettlement")

    /**
     * Rows of the new leg get the entered side and rows of the settlement leg get its reverse, so
     * with a BUY new order a RATE2 row is marked SELL; item types not listed, and a missing side,
     * give null.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        val bs = buySellValue ?: return null
        return when (itemType) {
            OrderItemType.BUY_SELL,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1,
            OrderItemType.RATE1_LABEL,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.ORDER_PARAMETER1_LABEL,
            OrderItemType.TITLE1 -> bs
            OrderItemType.EXECUTION_CONDITION2,
            OrderItemType.EXECUTION_CONDITION2_LABEL,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.TITLE2 -> bs.reverse()
            else -> null
        }
    }

    /**
     * Only the two rate rows carry a condition; setupConfirmRow uses the RATE2 case to label the
     * settlement rate.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when(itemType) {
            OrderItemType.RATE1 -> newExecutionCondition
            OrderItemType.RATE2 -> settlementExecutionCondition
            else -> null
        }
    }

    /**
     * The item type is ignored and profit comes from the new and settlement rates. Because
     * settlementTrail is not used, a trailing settlement yields a value only if settlementRate is
     * also non-null.
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val newRate = newRate ?: return null
        val settlementRate = settlementRate ?: return null
        val quantity = quantity ?: return null
        val buySell = newBuySell ?: return null

        return calculateEstimatedPL(buySell == BuySellCode.BUY, quantity, newRate, settlementRate)
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned, so a missing new
     * rate is reported before any settlement problem; zero and NaN count as missing, and a TRAIL
     * settlement is checked on its trail range instead of its rate.
     */
    override fun validate(): String? {
        if (newRate == null || newRate == 0.0 || newRate!!.isNaN())
            return getLocalized( "OrderInvalidRateNew")
        if (newExpiration == null)
            return getLocalized( "OrderInvalidExpirationNew")
        if (settlementExecutionCondition != ExecutionConditionCode.TRAIL) {
            if (settlementRate == null || settlementRate == 0.0 || settlementRate!!.isNaN())
                return getLocalized( "OrderInvalidRateSettlement")
        } else {
            if (settlementTrail == null || settlementTrail == 0.0 || settlementTrail!!.isNaN())
                return getLocalized( "OrderInvalidTrailRangeSettlement")
        }
        if (settlementExpiration == null)
            return getLocalized( "OrderInvalidExpirationSettlement")

        return null
    }

    override fun title(section: Int): String? {
        return when(section) {
            1 -> title1
            2 -> title2
            else -> null
        }
    }

    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when(section) {
            // Section 1 takes the new side's colour and section 2 the opposite one; with no side
            // set, section 1 gets the sell colour and section 2 the buy colour.
            1 -> ColorSet(Skin.tableViewSectionText, if (buySellValue == BuySellCode.BUY) Skin.buy else Skin.sell)
            2 -> ColorSet(Skin.tableViewSectionText, if (buySellValue == BuySellCode.BUY) Skin.sell else Skin.buy)
            else -> null
        }
    }

    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return when(type) {
            OrderItemType.RATE2 -> true
            else -> false
        }
    }

    /**
     * The index paths follow numberOfConfirmRows: section 0 has five order-wide rows, and sections
     * 1 and 2 each list side, rate and expiration for the new and settlement legs; any path
     * outside that grid leaves the row untouched.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when {
            indexPath.match(0, 0) -> setupOrderPowerConfirmRow(row)
            indexPath.match(0, 1) -> setupOrderDateRow(row, orderDate)
            indexPath.match(0, 2) -> setupCurrencyPairConfirmRow(row)
            indexPath.match(0, 3) -> setupOrderKindConfirmRow(row)
            indexPath.match(0, 4) -> {
                setupQuantityConfirmRow(row, quantity)
            }
            indexPath.match(1, 0) -> {
                setupBuySellConfirmRow(row, buySellValue)
                row.buySell = buySellValue
            }
            indexPath.match(1, 1) -> {
                setupRateConfirmRow(row, executionCondition1Value, rate1Value)
                row.buySell = buySellValue
            }
            indexPath.match(1, 2) -> {
                setupExpirationConfirmRow(row, newExpiration)
                row.buySell = buySellValue
            }
            // Settlement rows show and tag the reversed side, so a SELL new leg gives BUY here.
            indexPath.match(2, 0) -> {
                val bs = buySellValue?.reverse()
                setupBuySellConfirmRow(row, bs)
                row.buySell = bs
            }
            indexPath.match(2, 1) -> {
                val bs = buySellValue?.reverse()
                // rate2Value returns the trail range when the settlement is TRAIL, so this row
                // shows either a rate or a trail range.
                setupRateConfirmRow(row, executionCondition(OrderItemType.RATE2), rate2Value)
                row.buySell = bs
            }
            indexPath.match(2, 2) -> {
                val bs = buySellValue?.reverse()
                setupExpirationConfirmRow(row, settlementExpiration)
                row.buySell = bs
            }
        }
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:change:ifd:input","order")
    }

    /**
     * The cancel confirmation shares the change-confirmation layout; only the order-kind row at
     * (0, 3) is set up differently, in setupConfirmCancelRow.
     */
    override fun numberOfConfirmCancelSections(): Int {
        return numberOfConfirmSections()
    }

    override fun numberOfConfirmCancelRows(section: Int): Int {
        return numberOfConfirmRows(section)
    }

    override val cancelOrderGroupNumber: String?
        get() = orderGroupNumber

    override fun setupConfirmCancelRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when {
            indexPath.match(0, 3) -> {
                row.titleLabel?.text = getLocalized( "OrderKind")
                row.valueLabel?.text = orderKind?.cancelOrderString()
            }
            else -> setupConfirmRow(row, indexPath)
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:change:ifd:confirm","order")
    }

    override fun confirmCancelSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:cancel:ifd:confirm","order")
    }

    /**
     * Expects exactly two history rows, the new leg first and the settlement leg second, and
     * returns false without touching any field otherwise. Rates held in App.correctionIFDNewRate
     * and App.correctionIFDSettlementRate take precedence over the rates from history.
     */
    override fun assignRows(rows: List<APIGetOrderHistory.Row>): Boolean {
        if (rows.size != 2) return false
        val parent = rows[0]
        val children = rows[1]

        currencyPairCode = parent.currencyPairCode
        orderGroupNumber = parent.orderGroupNumber

        quantity = parent.amountOfOrder

        newBuySell = parent.buySell
        newExecutionCondition = parent.execCondition
        newRate = App.correctionIFDNewRate ?: parent.orderRate
        newExpiration = parent.expirationDate

        settlementExecutionCondition = children.execCondition
        settlementRate = App.correctionIFDSettlementRate ?: children.orderRate
        settlementTrail = children.trailRange
        settlementExpiration = children.expirationDate

        // The two order patterns are appended in leg order; the list is not cleared first, so each
        // successful call adds two more entries.
        orderType.add(parent.orderPattern)
        orderType.add(children.orderPattern)

        orderDate = parent.orderDate
        return true
    }

    override fun numberOfConfirmRows(section: Int): Int {
        return when(section) {
            0 -> 5
            1,2 -> 3
            else -> 0
        }
    }

    override fun numberOfConfirmSections(): Int {
        return 3
    }

    var quantity: Int? = null

    var newBuySell: BuySellCode? = null

    /**
     * Both legs start as LIMIT, so rate2Value stores into settlementRate until a TRAIL condition
     * is set.
     */
    var newExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT

    var newRate: Double? = null

    var newExpiration: ExpirationCode? = null

    var settlementExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT

    var settlementRate: Double? = null

    var settlementTrail: Double? = null

    var settlementExpiration: ExpirationCode? = null

    var orderGroupNumber: String? = null

    var orderType: MutableList<OrderTypeCode> = mutableListOf()
}
