/*
 * Models a new-position order whose fill places two opposite-side settlement orders (IFD-OCO). The
 * entry uses newRate, the first settlement leg uses oco1Rate, and the second uses oco2Rate or,
 * under TRAIL, oco2Trail. The init block seeds these fields from App.getOrderData(), and the
 * overridden Order accessors (rate1Value through expiration2Value) map onto the same fields, so
 * shared input rows read and write them. validate() returns the first localized error or null,
 * createExecutionOrderAPI() builds the request only when validation passes, and the confirm
 * methods describe a four-section summary.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderIFDOCO
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class NewIFOOrder : Order() {
    /**
     * Passed through unchanged as the named orderGroupNumber argument of the request, and may stay
     * null.
     */
    var orderGroupNumber: String? = null
    var newExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT
    var oco2ExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.STOP
    /**
     * Set only when init finds prefilled order data, and cleared by the first currencyPairCode
     * assignment so that one assignment does not overwrite the prefilled trail.
     */
    var fromChart = false
    var quantity: Int? = null
    var newBuySell: BuySellCode? = null
    var newRate: Double? = null
    var newExpiration: ExpirationCode? = null
    var oco1Rate: Double? = null
    var oco2Rate: Double? = null
    var oco2Trail: Double? = null
    var ocoExpiration: ExpirationCode? = null

    /**
     * With no order data, the execution conditions fall back to LIMIT for the entry and STOP for
     * the second leg, and the remaining fields take the right-hand side of each elvis.
     */
    init {
        val order = App.getOrderData()
        order?.let {
            fromChart = true
        }
        quantity = order?.quantityValue
        newBuySell = order?.buySellValue ?: buySellValue
        newExecutionCondition = order?.executionCondition1Value ?: ExecutionConditionCode.LIMIT
        newRate = order?.rate1Value
        newExpiration = order?.expiration1Value ?: expiration1Value
        oco1Rate = order?.rate2Value
        oco2ExecutionCondition = order?.executionCondition3Value ?: ExecutionConditionCode.STOP
        // Under TRAIL the third rate slot holds a trail width, so the width goes to oco2Trail and
        // oco2Rate is marked NaN rather than left null.
        if (oco2ExecutionCondition === ExecutionConditionCode.TRAIL) {
            oco2Rate = Double.NaN
            oco2Trail = order?.rate3Value
        } else {
            oco2Rate = order?.rate3Value
            oco2Trail = Symbols.custParameter[order?.currencyPairCode]?.trail
            // the trail width is fixed at 50 regardless of the pair's parameter
            oco2Trail = DEFAULT_TRAIL_PIPS
        }
        ocoExpiration = order?.expiration2Value ?: expiration2Value
    }

    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value

            // Example: when the order is opened from prefilled data, the first pair assignment
            // skips the reset and clears the flag, and any later pair change resets oco2Trail.
            if (!fromChart) {
                oco2Trail = Symbols.custParameter[value]?.trail
                oco2Trail = DEFAULT_TRAIL_PIPS
            } else {
                fromChart = false
            }
        }

    /**
     * This and the following overrides expose the fields under the generic slot names of Order:
     * slot 1 is the entry, slot 2 the first settlement leg, and slot 3 the second leg.
     */
    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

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

    override var executionCondition3Value: ExecutionConditionCode?
        get() = oco2ExecutionCondition
        set(value) {
            // The expiration is forced to GTC only on the transition into TRAIL, so a user who
            // later changes the expiration while TRAIL stays selected keeps that choice.
            if (value === ExecutionConditionCode.TRAIL && oco2ExecutionCondition !== ExecutionConditionCode.TRAIL) {
                expiration2Value = ExpirationCode.GTC
            }

            oco2ExecutionCondition = value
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

    override var rate2Value: Double?
        get() = oco1Rate
        set(value) {
            oco1Rate = value
        }

    /**
     * The slot routes by the current condition, so set executionCondition3Value before rate3Value.
     * Example: under STOP, writing 1.5 stores it in oco2Rate, and after a switch to TRAIL the
     * getter returns oco2Trail instead.
     */
    override var rate3Value: Double?
        get() = if (oco2ExecutionCondition === ExecutionConditionCode.TRAIL) oco2Trail else oco2Rate
        set(value) {
            if (oco2ExecutionCondition === ExecutionConditionCode.TRAIL) {
                oco2Trail = value
            } else {
                oco2Rate = value
            }
        }

    override var expiration2Value: ExpirationCode?
        get() = ocoExpiration
        set(value) {
            ocoExpiration = value
        }

    override val title1: String
        get() = getLocalized("OrderNew")

    override val title2: String
        get() = getLocalized("OrderSettlementOCO1")

    override val title3: String
        get() = getLocalized("OrderSettlementOCO2")

    /**
     * Entry-related items show the entry side, and both settlement legs show newBuySell.reverse().
     * Returns null for every item while no side is chosen, and for items not listed.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        val buySell = newBuySell ?: return null
        return when (itemType) {
            OrderItemType.BUY_SELL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.TITLE1 -> buySell
            OrderItemType.TITLE2,
            OrderItemType.TITLE3,
            OrderItemType.RATE2,
            OrderItemType.EXECUTION_CONDITION3,
            OrderItemType.RATE3 -> buySell.reverse()
            else -> null
        }
    }

    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when (itemType) {
            OrderItemType.RATE1 -> newExecutionCondition
            // The first settlement leg is always a LIMIT order, whatever the user picked
            // elsewhere.
            OrderItemType.RATE2 -> ExecutionConditionCode.LIMIT
            OrderItemType.RATE3 -> oco2ExecutionCondition
            else -> null
        }
    }

    override fun isOCOOrderParameter(type: OrderItemType): Boolean {
        return type == OrderItemType.ORDER_PARAMETER2
    }

    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return type == OrderItemType.RATE2 || type == OrderItemType.RATE3
    }

    /**
     * The casts assume these item types are always rendered by OrderExecutionConditionRow, and a
     * different row type throws ClassCastException.
     */
    override fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        when (itemType) {
            OrderItemType.EXECUTION_CONDITION1 -> {
                val row1 = row as OrderExecutionConditionRow
                row1.setupForOpen()
            }
            OrderItemType.EXECUTION_CONDITION3 -> {
                val row1 = row as OrderExecutionConditionRow
                row1.setupForOCOClose()
            }
            else -> {
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. A rate of 0.0 or NaN
     * counts as missing, the oco2Rate check is skipped under TRAIL, and oco2Trail itself is never
     * checked.
     */
    override fun validate(): String? {
        if (quantity === null || quantity == 0) {
            return getLocalized("OrderInvalidQuantity")
        }

        if (newBuySell == null) {
            return getLocalized("OrderInvalidBuySell")
        }

        if (newExecutionCondition == null) {
            return getLocalized("OrderInvalidExecutionConditionNew")
        }

        if (newExpiration == null) {
            return getLocalized("OrderInvalidExpirationNew")
        }

        if (newRate === null || newRate == 0.0 || newRate!!.isNaN()) {
            return getLocalized("OrderInvalidRateNew")
        }

        if (oco1Rate === null || oco1Rate == 0.0 || oco1Rate!!.isNaN()) {
            return getLocalized("OrderInvalidOCO1RateSettlement")
        }

        if (oco2ExecutionCondition !== ExecutionConditionCode.TRAIL &&
            (oco2Rate === null || oco2Rate == 0.0 || oco2Rate!!.isNaN())) {
            return getLocalized("OrderInvalidOCO2RateSettlement")
        }

        if (ocoExpiration == null) {
            return getLocalized("OrderInvalidOCOExpiration")
        }

        return null
    }

    /**
     * Each guard returns null when a required value is absent, before validate() runs.
     * oco1ExecutionCondition here holds the second leg's condition, oco2ExecutionCondition.
     */
    override fun createExecutionOrderAPI(): API? {
        val currencyPairCode = currencyPairCode ?: return null
        val quantity = quantity ?: return null
        val newBuySell = newBuySell ?: return null
        val newExecutionCondition = newExecutionCondition ?: return null
        val newRate = newRate ?: return null
        val newExpiration = newExpiration ?: return null
        val oco1Rate = oco1Rate ?: return null
        val oco1BuySell = newBuySell.reverse() ?: return null
        val oco1ExecutionCondition = oco2ExecutionCondition ?: return null
        val oco1Expiration = ocoExpiration ?: return null
        val orderGroupNumber = orderGroupNumber

        if (validate() == null) {
            // Exactly one of oco2Rate and trail is sent, chosen by the second leg's condition. The
            // same quantity is passed for the entry and for the settlement.
            val oco2Rate = if (oco1ExecutionCondition === ExecutionConditionCode.TRAIL) null else oco2Rate
            val trail = if (oco1ExecutionCondition === ExecutionConditionCode.TRAIL) oco2Trail else null
            return APINewOrderIFDOCO(currencyPairCode,
                newBuySell,
                newRate,
                newExecutionCondition,
                quantity,
                newExpiration,
                oco1BuySell,
                oco1Rate,
                oco2Rate,
                oco1ExecutionCondition,
                trail,
                quantity,
                oco1Expiration,
                orderGroupNumber = orderGroupNumber)
        }

        return null
    }

    /**
     * Section 0 is the order summary and has no title, so it falls to null like any other number.
     */
    override fun title(section: Int): String? {
        return when (section) {
            1 -> title1
            2 -> title2
            3 -> title3
            else -> {
                null
            }
        }
    }

    /**
     * Uses the entry rate as the open price and the leg's rate as the close price, with the side
     * taken from buySellMark, so the settlement side is used. Returns null when the rate,
     * quantity, side or leg rate is missing.
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val rate = newRate
        val quantity = quantity
        val buySell = buySellMark(type)

        if (rate == null || quantity == null || buySell == null) {
            return null
        }

        when (type) {
            OrderItemType.RATE2 -> {
                val oco1Rate = oco1Rate ?: return null
                // isSell is derived from the leg's own mark. Example: with a BUY entry, RATE2 gets
                // newBuySell.reverse(), so isSell is true when that reverse is SELL.
                val isSell = buySell == BuySellCode.SELL
                return calculateEstimatedPL(isSell, quantity, rate, oco1Rate)
            }
            OrderItemType.RATE3 -> {
                val oco2Rate = oco2Rate ?: return null
                val isSell = buySell == BuySellCode.SELL
                return calculateEstimatedPL(isSell, quantity, rate, oco2Rate)
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Sections map to the rate item of their leg. A BUY mark gives Skin.buy, and any other mark,
     * including null, gives Skin.sell.
     */
    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        val type = when(section) {
            1 -> OrderItemType.RATE1
            2 -> OrderItemType.RATE2
            3 -> OrderItemType.RATE3
            else -> return null
        }
        val buySell = buySellMark(type)
        return ColorSet(Skin.tableViewSectionText,
            if (buySell === BuySellCode.BUY) Skin.buy else Skin.sell)
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:ifdoco:input", "order")
    }

    /**
     * Section 0 holds the summary rows, section 1 the entry, section 2 the first settlement leg,
     * and section 3 the second leg plus the expiration shared by both legs. Index paths not
     * matched here leave the row untouched.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when {
            indexPath.match(0, 0) -> {
                setupOrderPowerConfirmRow(row)
            }
            indexPath.match(0, 1) -> {
                setupCurrencyPairConfirmRow(row)
            }
            indexPath.match(0, 2) -> {
                setupOrderKindConfirmRow(row)
            }
            indexPath.match(0, 3) -> {
                setupQuantityConfirmRow(row, quantity)
            }
            indexPath.match(1, 0) -> {
                val buySell = buySellMark(OrderItemType.RATE1)
                setupBuySellConfirmRow(row, buySell)
                row.buySell = buySell
            }
            indexPath.match(1, 1) -> {
                val executionCondition = executionCondition(OrderItemType.RATE1)
                val buySell = buySellMark(OrderItemType.RATE1)
                setupRateConfirmRow(row, executionCondition, rate1Value)
                row.buySell = buySell
            }
            indexPath.match(1, 2) -> {
                val buySell = buySellMark(OrderItemType.RATE1)
                setupExpirationConfirmRow(row, expiration1Value)
                row.buySell = buySell
            }
            indexPath.match(2, 0) -> {
                val buySell = buySellMark(OrderItemType.RATE2)
                setupBuySellConfirmRow(row, buySell)
                row.buySell = buySell
            }
            indexPath.match(2, 1) -> {
                // Both RATE2 and RATE3 map to the same reversed side in buySellMark, so taking the
                // RATE3 mark here yields the same side as the RATE2 mark.
                val buySell = buySellMark(OrderItemType.RATE3)
                val executionCondition = executionCondition(OrderItemType.RATE2)
                setupRateConfirmRow(row, executionCondition, rate2Value)
                row.buySell = buySell
            }
            indexPath.match(3, 0) -> {
                val buySell = buySellMark(OrderItemType.RATE3)
                setupBuySellConfirmRow(row, buySell)
                row.buySell = buySell
            }
            indexPath.match(3, 1) -> {
                val buySell = buySellMark(OrderItemType.RATE3)
                val executionCondition = executionCondition(OrderItemType.RATE3)
                setupRateConfirmRow(row, executionCondition, rate3Value)
                row.buySell = buySell
            }
            // The OCO expiration is shown once, under the second leg, and is passed with the extra
            // true flag.
            indexPath.match(3, 2) -> {
                setupExpirationConfirmRow(row, this.expiration2Value, true)
            }
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:ifdoco:confirm", "order")
    }

    /**
     * These counts must stay in step with the index paths matched in setupConfirmRow. Example:
     * section 2 has 2 rows, matching paths (2,0) and (2,1).
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return when (section) {
            0 -> 4
            1 -> 3
            2 -> 2
            3 -> 3
            else -> 0
        }
    }

    /**
     * Sections 0 to 3, matching the branches of numberOfConfirmRows and setupConfirmRow.
     */
    override fun numberOfConfirmSections(): Int {
        return 4
    }
}
