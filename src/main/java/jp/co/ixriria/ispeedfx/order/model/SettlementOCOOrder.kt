/*
 * Models an OCO settlement order that closes one or more open positions, with both legs on the
 * side opposite to the positions. When the app holds order data, init seeds every field from it
 * and sets fromChart, so that the first currency pair assigned afterwards keeps the seeded trail.
 * The overridden Order properties read and write the backing fields below, and the positionsValue
 * setter derives the currency pair and quantity from the first position. validate and
 * createExecutionOrderAPI check these fields and turn them into an APISettleOrderOCO request. The
 * confirm-screen methods lay out three sections: common info, leg 1 and leg 2.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderOCO
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderParam
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

/**
 * The second leg's value lives in oco2Rate or oco2Trail depending on oco2ExecutionCondition, while
 * leg 1 is always a LIMIT at oco1Rate.
 */
class SettlementOCOOrder : Order() {

    //////////////////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////////////////
    var orderGroupNumber: String? = null
    /**
     * STOP is the starting condition, and init falls back to it when no seed data supplies one.
     */
    var oco2ExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.STOP

    /**
     * True only from a seeded init until the first currencyPairCode assignment, which clears it.
     */
    var fromChart: Boolean = false
    var quantity: Int? = null
    var oco1Rate: Double? = null
    var oco2Rate: Double? = null
    var oco2Trail: Double? = null
    var ocoExpiration: ExpirationCode? = null

    /**
     * position and the single-position paths read only the first element, while estimatedPLMulti
     * and the multi-position request use every element.
     */
    var positions: List<SettlementPosition>? = null

    init {
        // A null result leaves every seeded field null except the condition, the trail and the
        // expiration fallback.
        val order = App.getOrderData()
        if (order != null) fromChart = true

        quantity = order?.quantityValue
        oco1Rate = order?.rate1Value
        oco2ExecutionCondition = order?.executionCondition2Value ?: ExecutionConditionCode.STOP
        // Under TRAIL the seeded second value is a trail width rather than a price, so oco2Rate is
        // set to NaN; validate skips the leg-2 rate check for TRAIL, so this NaN is not rejected.
        if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
            oco2Rate = Double.NaN
            oco2Trail = order?.rate2Value
        } else {
            oco2Rate = order?.rate2Value
            oco2Trail = Symbols.custParameter[order?.currencyPairCode]?.trail
            // the currency pair's trail is replaced by a fixed value
            oco2Trail = DEFAULT_TRAIL_PIPS
        }
        ocoExpiration = order?.expiration1Value ?: expiration1Value
        positions = order?.positionsValue
    }

    val position: APIGetPositionList.Row?
        get() {
            // With a non-null but empty list, first() throws NoSuchElementException, so positions
            // is expected to hold at least one entry once set.
            return positions?.first()?.position
        }

    //////////////////////////////////////////////////////////////
    // Order Getter/Setter
    //////////////////////////////////////////////////////////////
    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value
            // After seeding from a chart, the first pair assignment keeps the seeded trail and
            // only clears the flag. Every later assignment resets the trail to DEFAULT_TRAIL_PIPS.
            if (!fromChart) {
                oco2Trail = Symbols.custParameter[value]?.trail
                // the currency pair's trail is replaced by a fixed value
                oco2Trail = DEFAULT_TRAIL_PIPS
            } else {
                fromChart = false
            }
        }

    /**
     * Settling reverses the position's side, so a BUY position yields SELL; writes are ignored
     * because the side always follows the position.
     */
    override var buySellValue: BuySellCode?
        get() = position?.buySellType?.reverse()
        set(value) {
            // nop
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    override var ocoPatternValue: OCOPattern?
        get() {
            val code = position?.buySellType?.reverse() ?: return null
            // Both legs trade on the same side: a SELL position settles as BUY, giving BUY_BUY,
            // and a BUY position gives SELL_SELL.
            return if (code == BuySellCode.BUY) OCOPattern.BUY_BUY else OCOPattern.SELL_SELL
        }
        set(value) {
            // nop
        }

    override var rate1Value: Double?
        get() = oco1Rate
        set(value) {
            oco1Rate = value
        }

    override var executionCondition2Value: ExecutionConditionCode?
        get() = oco2ExecutionCondition
        set(value) {
            // Only a switch into TRAIL from another condition forces GTC, so an expiration the
            // user picks while already in TRAIL is kept.
            if (value == ExecutionConditionCode.TRAIL && oco2ExecutionCondition != ExecutionConditionCode.TRAIL) {
                expiration1Value = ExpirationCode.GTC
            }
            oco2ExecutionCondition = value
        }

    override var rate2Value: Double?
        get() = if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) oco2Trail
            else oco2Rate
        set(value) {
            // The write goes to the slot chosen by the current condition, so the condition must be
            // set before the value. A value written under STOP stays in oco2Rate after a later
            // switch to TRAIL.
            if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                oco2Trail = value
            } else {
                oco2Rate = value
            }
        }

    override var expiration1Value: ExpirationCode?
        get() = ocoExpiration
        set(value) {
            ocoExpiration = value
        }

    override var positionsValue: List<SettlementPosition>?
        get() = positions
        set(value) {
            positions = value

            // A null list returns before touching the pair or quantity; otherwise the pair
            // assignment also runs the trail reset and fromChart handling above.
            val position = this.position ?: return
            currencyPairCode = position.currencyPairCode
            // The quantity is reset to the full orderable amount of the first position, replacing
            // any earlier input.
            quantity = position.getOrderableAmount()
        }

    //////////////////////////////////////////////////////////////
    // Order Info
    //////////////////////////////////////////////////////////////

    override val title1: String?
        get() = getLocalized("OrderSettlementOCO1")

    override val title2: String?
        get() = getLocalized("OrderSettlementOCO2")

    override val maximumQuantity: Int?
        get() = position?.getOrderableAmount()

    /**
     * Both legs share one color, the settlement side: RATE1/TITLE1 map to leg 1,
     * RATE2/TITLE2/EXECUTION_CONDITION2 map to leg 2, other types give null, and so does the
     * absence of a position.
     */
    override fun buySellMark(type: OrderItemType): BuySellCode? {
        val buySellCode = buySellValue ?: return null
        val rate1Color: BuySellCode
        val rate2Color: BuySellCode
        when (buySellCode) {
            BuySellCode.BUY -> {
                rate1Color = BuySellCode.BUY
                rate2Color = BuySellCode.BUY
            }
            BuySellCode.SELL -> {
                rate1Color = BuySellCode.SELL
                rate2Color = BuySellCode.SELL
            }
        }
        return when (type) {
            OrderItemType.RATE1, OrderItemType.TITLE1 -> rate1Color
            OrderItemType.RATE2, OrderItemType.TITLE2, OrderItemType.EXECUTION_CONDITION2 -> rate2Color
            else -> null
        }
    }

    override fun hasEstimatedRate(type: OrderItemType): Boolean =
        type == OrderItemType.RATE1 || type == OrderItemType.RATE2

    /**
     * The margin is not used; the limit is the first position's orderable amount, or 0 when there
     * is no position.
     */
    override fun calculateOrderableQuantity(margin: Double): Long {
        val maximum = position?.getOrderableAmount() ?: 0
        return maximum.toLong()
    }

    //////////////////////////////////////////////////////////////
    // Order Table Rows
    //////////////////////////////////////////////////////////////

    override fun estimatedPL(type: OrderItemType): Double? {
        // The estimate uses the first position's open rate and the edited quantity, and the first
        // argument passed on is true when the settlement side is SELL, i.e. when closing a BUY
        // position.
        val executePrice = position?.openRate
        val quantity = quantity
        val buySellColor = buySellMark(type)
        if (executePrice != null && quantity != null && buySellColor != null) {
            return when (type) {
                OrderItemType.RATE1 -> {
                    val value = this.oco1Rate ?: return null
                    calculateEstimatedPL(
                        buySellColor == BuySellCode.SELL,
                        quantity,
                        executePrice,
                        value
                    )
                }
                OrderItemType.RATE2 -> {
                    // RATE2 always prices with oco2Rate, even under TRAIL, where the seeded value
                    // is NaN.
                    val value = this.oco2Rate ?: return null
                    calculateEstimatedPL(
                        buySellColor == BuySellCode.SELL,
                        quantity,
                        executePrice,
                        value
                    )
                }
                else -> null
            }
        }
        return null
    }


    /**
     * Sums an estimate for each position using that position's own quantity and open rate, not the
     * edited quantity. A null or empty list gives 0.0, and a missing leg rate or another item type
     * skips that position rather than failing.
     */
    fun estimatedPLMulti(type: OrderItemType): Double? {
        var totalPL = 0.0
        positions?.forEach { position ->
            val rate = position.position.openRate
            val quantity = position.quantity
            val buySellColor = buySellMark(type)
            // This return leaves estimatedPLMulti itself, so a missing side yields null for the
            // whole sum, not 0.0.
            if (buySellColor == null) return null
            val realizedPL = when (type) {
                OrderItemType.RATE1 -> {
                    val value = this.oco1Rate ?: return@forEach
                    calculateEstimatedPL(
                        buySellColor == BuySellCode.SELL,
                        quantity,
                        rate,
                        value
                    )
                }
                OrderItemType.RATE2 -> {
                    val value = this.oco2Rate ?: return@forEach
                    calculateEstimatedPL(
                        buySellColor == BuySellCode.SELL,
                        quantity,
                        rate,
                        value
                    )
                }
                else -> return@forEach
            }
            totalPL += realizedPL
        }
        return totalPL
    }

    override fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        return when (itemType) {
            // Only the second leg's condition row gets the OCO-close setup, and the cast requires
            // that row to be an OrderExecutionConditionRow.
            OrderItemType.EXECUTION_CONDITION2 -> {
                (row as OrderExecutionConditionRow).setupForOCOClose()
            }
            else -> {
                // nop
            }
        }
    }

    override fun isOCOOrderParameter(type: OrderItemType): Boolean = type === OrderItemType.ORDER_PARAMETER1

    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when (itemType) {
            // Leg 1 is fixed to LIMIT; leg 2 reports whatever condition the user chose, including
            // TRAIL.
            OrderItemType.RATE1 -> ExecutionConditionCode.LIMIT
            OrderItemType.RATE2 -> oco2ExecutionCondition
            else -> null
        }
    }

    //////////////////////////////////////////////////////////////
    // Action
    //////////////////////////////////////////////////////////////

    override fun validate(): String? {
        // Checks run in order and return the message of the first failure; null and 0 both count
        // as missing for the quantity and the rates.
        if (quantity == null || quantity == 0) {
            return getLocalized("OrderInvalidQuantity")
        }

        if (oco1Rate == null || oco1Rate == 0.0 || oco1Rate?.isNaN() == true) {
            return getLocalized("OrderInvalidOCO1Rate")
        }

        // Under TRAIL the leg-2 rate is not checked, and neither is the trail value.
        if (oco2ExecutionCondition != ExecutionConditionCode.TRAIL &&
            (oco2Rate == null || oco2Rate == 0.0 || oco2Rate?.isNaN() == true)) {
            return  getLocalized("OrderInvalidOCO2Rate")
        }

        if (ocoExpiration == null) {
            return getLocalized("OrderInvalidOCOExpiration")
        }

        return null
    }

    override fun createExecutionOrderAPI(): API? {
        // Returns null before building anything when a required field or the first position is
        // missing.
        val nonNullableQuantity = quantity ?: return null
        val nonNullableRate = oco1Rate ?: return null
        val nonNullableOCO2ExecutionCondition = oco2ExecutionCondition ?: return null
        val nonNullableExpiration = ocoExpiration ?: return null
        val position = position ?: return null

        // The condition decides which one of rate2 and trail is sent; the other goes out as null.
        val rate2 = if (oco2ExecutionCondition != ExecutionConditionCode.TRAIL) { oco2Rate } else null
        val trail = if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) { oco2Trail } else null

        val targets = ArrayList<APISettleOrderParam> ()

        if (settlementType == SettlementType.SINGLE_POSITION) {
            // A single-position settlement sends one target with the edited quantity, and only
            // when validate passes, so an invalid form produces no request.
            if (validate() == null) targets.add(APISettleOrderParam(position.execNumber, nonNullableQuantity))
        } else {
            // Multi-position settlements ignore the edited quantity and send each position with
            // its own positive quantity. For example, quantities of 10000 and 0 produce one
            // target.
            positions?.forEach {
                if (it.quantity > 0) {
                    targets.add(APISettleOrderParam(it.position.execNumber, it.quantity))
                }
            }
        }

        // No targets means no request, for example when every selected quantity is 0. The currency
        // pair is taken from the first position.
        return if (targets.isEmpty()) null else APISettleOrderOCO (
            position.currencyPairCode,
            targets,
            nonNullableRate,
            rate2,
            nonNullableOCO2ExecutionCondition,
            trail,
            nonNullableExpiration,
            orderGroupNumber = orderGroupNumber
        )
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        // Gives each settlement entry point its own tracking page and channel for the input
        // screen; confirmSiteCatalyst below mirrors this for the confirm screen.
        return when (settlementType) {
            SettlementType.SINGLE_POSITION -> SiteCatalystParameter("order:close:oco:input", "order")
            SettlementType.SELECT_SUMMARY -> SiteCatalystParameter("inquiry:position:close:oco:input", "inquiry")
            SettlementType.SELECT_LIST -> SiteCatalystParameter("inquiry:position:list:close:oco:input", "inquiry")
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return when (settlementType) {
            SettlementType.SINGLE_POSITION -> SiteCatalystParameter("order:close:oco:confirm", "order")
            SettlementType.SELECT_SUMMARY -> SiteCatalystParameter("inquiry:position:close:oco:confirm", "inquiry")
            SettlementType.SELECT_LIST -> SiteCatalystParameter("inquiry:position:list:close:oco:confirm", "inquiry")
        }
    }

    //////////////////////////////////////////////////////////////
    // Order Confirm
    //////////////////////////////////////////////////////////////

    override fun numberOfConfirmSections(): Int = 3

    override fun numberOfConfirmRows(section: Int): Int {
        // These counts must match the index paths handled in setupConfirmRow: four common rows,
        // two rows for leg 1, and three rows for leg 2, the extra one being expiration.
        return when (section) {
            0 -> 4
            1 -> 2
            2 -> 3
            else -> 0
        }
    }

    override fun title(section: Int): String? {
        return when (section) {
            1 -> title1
            2 -> title2
            else -> null
        }
    }

    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when (section) {
            1 -> {
                val color = buySellMark(OrderItemType.RATE1)
                // Any result other than BUY, including null when there is no position, gets the
                // sell color.
                ColorSet(Skin.tableViewSectionText, if (color == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            2 -> {
                val color = buySellMark(OrderItemType.RATE2)
                ColorSet(Skin.tableViewSectionText, if (color == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            else -> null
        }
    }

    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when {
            // Section 0 holds order power, currency pair, order kind and quantity, in that order.
            indexPath.match(0, 0) -> setupOrderPowerConfirmRow(row)
            indexPath.match(0, 1) -> setupCurrencyPairConfirmRow(row)
            indexPath.match(0, 2) -> setupOrderKindConfirmRow(row)
            indexPath.match(0, 3) -> setupQuantityConfirmRow(row, quantity)
            indexPath.match(1, 0) -> {
                val color = buySellMark(OrderItemType.RATE1)
                setupBuySellConfirmRow(row, color)
                // The row's side is set after the shared setup helper has run, so each leg row is
                // tinted with its leg's color.
                row.buySell = color
            }
            indexPath.match(1, 1) -> {
                val color = buySellMark(OrderItemType.RATE1)
                // Leg 1 is shown as LIMIT with oco1Rate via the rate1Value getter.
                setupRateConfirmRow(
                    row, executionCondition(OrderItemType.RATE1),
                    rate1Value
                )
                row.buySell = color
            }
            indexPath.match(2, 0) -> {
                val color = buySellMark(OrderItemType.RATE2)
                setupBuySellConfirmRow(row, color)
                row.buySell = color
            }
            indexPath.match(2, 1) -> {
                val color = buySellMark(OrderItemType.RATE2)
                // Through rate2Value, this row shows the trail width under TRAIL and the price
                // under any other condition.
                setupRateConfirmRow(
                    row, executionCondition(OrderItemType.RATE2),
                    rate2Value
                )
                row.buySell = color
            }
            // Expiration appears only in the leg-2 section, although a single value covers both
            // legs.
            indexPath.match(2, 2) -> setupExpirationConfirmRow(
                row, ocoExpiration, true
            )
        }
    }
}
