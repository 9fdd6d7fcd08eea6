/*
 * Models an order that closes held positions at a limit rate or with a trail width. It seeds its
 * fields in init from previously stored order data and exposes them through the Order base-class
 * properties. It validates those fields and builds an APISettleOrder from them. Rate and trail
 * share the rate1Value slot, which reads and writes one or the other depending on the current
 * execution condition. Setting positionsValue pulls the currency pair and quantity from the first
 * position, which runs the currencyPairCode setter; that setter resets trail unless fromChart is
 * still set.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderParam
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class SettlementLeaveOrder : Order() {

    /**
     * Passed as is to APISettleOrder; null is allowed.
     */
    var orderGroupNumber: String? = null

    /**
     * The first element supplies position, the currency pair and the maximum quantity; in
     * multi-position settlement every element with positive quantity is sent.
     */
    var positions: List<SettlementPosition>? = null

    /**
     * Defaults to LIMIT, and init falls back to LIMIT when the stored data has no condition.
     */
    var executionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT
    var quantity: Int? = null
    /**
     * Holds NaN when init starts in TRAIL, so validate rejects it if the user later switches to a
     * non-trail condition without entering a rate.
     */
    var rate: Double? = null
    var trail: Double? = null
    var expiration: ExpirationCode? = null

    /**
     * チャートからの指定だったらtrue 最初だけ使われる
     */
    var fromChart = false


    init {

        // Any non-null stored data marks the order as coming from the chart.
        val prevOrderData = App.getOrderData(false)

        if (prevOrderData != null) {
            fromChart = true
        }
        quantity = prevOrderData?.quantityValue
        // Keeps the current (null) expiration when there is no stored data or it has no
        // expiration.
        expiration = prevOrderData?.expiration1Value ?: expiration

        executionCondition = prevOrderData?.executionCondition1Value ?: executionCondition ?: ExecutionConditionCode.LIMIT

        // In TRAIL the stored rate1Value is read as a trail width, not a price.
        if (executionCondition == ExecutionConditionCode.TRAIL) {
            rate = Double.NaN
            trail = prevOrderData?.rate1Value
        } else {
            rate = prevOrderData?.rate1Value
            val custParameter = Symbols.custParameter[prevOrderData?.currencyPairCode]
            trail = custParameter?.trail
            // トレール幅は常に50.0を使う
            trail = DEFAULT_TRAIL_PIPS
        }

    }


    /**
     * Null when positions is null or empty.
     */
    val position: APIGetPositionList.Row?
        get() = positions?.getOrNull(0)?.position

    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value
            // fromChart is used only once: the first pair assignment after a chart-seeded init
            // keeps the stored trail and clears the flag, and later assignments reset trail to the
            // default.
            if (!fromChart) {
                val custParameter = Symbols.custParameter[value]
                trail = custParameter?.trail
                // トレール幅は常に50.0を使う
                trail = DEFAULT_TRAIL_PIPS
            } else {
                fromChart = false
            }
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    /**
     * The closing side is the opposite of the position's side, so a BUY position gives SELL;
     * writes are ignored.
     */
    override var buySellValue: BuySellCode?
        get() = position?.buySellType?.reverse()
        set(value) {}

    override var executionCondition1Value: ExecutionConditionCode?
        get() = executionCondition
        set(value) {
            // Compares against the old condition before it is overwritten, so only a switch into
            // TRAIL forces GTC, and staying in TRAIL keeps the chosen expiration.
            if (value == ExecutionConditionCode.TRAIL &&
                    executionCondition != ExecutionConditionCode.TRAIL) {
                // トレールに切り替える場合は有効期限をGTCにする
                expiration1Value = ExpirationCode.GTC
            }
            executionCondition = value
        }

    /**
     * Example: in TRAIL with trail 50.0 and rate NaN, reading gives 50.0 and a write changes trail
     * only.
     */
    override var rate1Value: Double?
        get() = if (executionCondition == ExecutionConditionCode.TRAIL) trail else rate
        set(value) {
            if (executionCondition == ExecutionConditionCode.TRAIL) {
                trail = value
            } else {
                rate = value
            }
        }

    override var expiration1Value: ExpirationCode?
        get() = expiration
        set(value) {
            expiration = value
        }

    override var positionsValue: List<SettlementPosition>?
        get() = positions
        set(value) {
            positions = value

            // Read after positions is replaced so it reflects the new list; assigning
            // currencyPairCode goes through the overriding setter, and quantity is replaced by the
            // position's orderable amount.
            val position = this.position
            if (position != null) {
                currencyPairCode = position.currencyPairCode
                quantity = position.getOrderableAmount().toInt()
            }
        }

    /**
     * The orderable amount is truncated to Int; null when there is no position.
     */
    override val maximumQuantity: Int?
        get() = this.position?.getOrderableAmount()?.toInt()

    override fun buySellMark(type: OrderItemType): BuySellCode? {

        // No position means no side, so no item gets a mark.
        val buySellValue = this.buySellValue ?: return null

        return when (type) {
            OrderItemType.BUY_SELL,
            OrderItemType.QUANTITY,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1 -> buySellValue

            else -> null
        }
    }

    override fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        when (itemType) {
            OrderItemType.EXECUTION_CONDITION1 -> {
                // 決済用に変更
                (row as OrderExecutionConditionRow).setupForClose()
            }
            else -> {}
        }
    }

    /**
     * Checks run in this order and the first failure's localized message is returned: quantity,
     * condition, rate or trail, expiration; null means valid.
     */
    override fun validate(): String? {

        val quantity = this.quantity
        if (quantity == null || quantity == 0) {
            return "OrderInvalidQuantity".getLocalized()
        }

        val executionCondition = this.executionCondition ?: return "OrderInvalidExecutionCondition".getLocalized()

        if (executionCondition != ExecutionConditionCode.TRAIL) {
            val rate = this.rate
            // The NaN check catches the rate placeholder set by init for TRAIL.
            if (rate == null || rate == 0.0  || rate.isNaN()) {
                return "OrderInvalidRate".getLocalized()
            }
        } else if (this.trail == null) {
            return "OrderInvalidTrailRange".getLocalized()
        }

        if (expiration == null) {
            return "OrderInvalidExpiration".getLocalized()
        }

        return null
    }

    /**
     * Returns null when any required field is missing or no settle parameters result.
     */
    override fun createExecutionOrderAPI(): API? {

        val executionCondition = this.executionCondition ?: return null
        val quantity = this.quantity ?: return null
        val expiration = this.expiration ?: return null
        val position = this.position ?: return null

        // Only the field that matches the condition is sent; the other goes as null.
        val rate = if (executionCondition != ExecutionConditionCode.TRAIL) {
            this.rate
        } else {
            null
        }

        val trail = if (executionCondition == ExecutionConditionCode.TRAIL) {
            this.trail
        } else {
            null
        }

        val orderGroupNumber = this.orderGroupNumber

        val params = ArrayList<APISettleOrderParam>()

        // Single-position mode sends the first position with the entered quantity, and only if
        // validate passes. Otherwise each position is sent with its own quantity, so quantities 3,
        // 0, 2 give two parameters.
        if (settlementType == Order.SettlementType.SINGLE_POSITION) {
            if (this.validate() == null) {
                params.add(APISettleOrderParam(position.execNumber, quantity))
            }
        } else {
            positions?.forEach {
                if (it.quantity > 0) {
                    params.add(APISettleOrderParam(it.position.execNumber, it.quantity))
                }
            }
        }

        return if (params.isNotEmpty()) {
            // The currency pair always comes from the first position, even when several positions
            // are settled.
            APISettleOrder(position.currencyPairCode, params, rate, executionCondition, trail, expiration, orderGroupNumber = orderGroupNumber)
        } else {
            null
        }
    }

    /**
     * Only the rate item reports a condition.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when (itemType) {
            OrderItemType.RATE1 -> executionCondition
            else -> null
        }
    }

    override fun siteCatalyst(): SiteCatalystParameter? {
        return when (settlementType) {
            Order.SettlementType.SINGLE_POSITION -> SiteCatalystParameter("order:close:leave:input", "order")
            Order.SettlementType.SELECT_SUMMARY -> SiteCatalystParameter("inquiry:position:close:leave:input", "inquiry")
            Order.SettlementType.SELECT_LIST -> SiteCatalystParameter("inquiry:position:list:close:leave:input", "inquiry")
        }
    }

    /**
     * type is ignored; the result uses the first position's open rate, the entered quantity and
     * rate (not trail), and is null if any input is missing.
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val openRate = this.position?.openRate
        val rate = this.rate
        val quantity = this.quantity
        val buySellValue = this.buySellValue

        return if (openRate != null && rate != null && quantity != null && buySellValue != null) {
            calculateEstimatedPL(buySellValue == BuySellCode.SELL, quantity, openRate, rate)
        } else {
            null
        }
    }

    /**
     * Each position uses its own open rate and quantity but the shared rate and side. It returns
     * null at the first position when rate or side is missing, and 0.0 when positions is null or
     * empty.
     */
    fun estimatedPLMulti(type: OrderItemType): Double? {
        var plTotal:Double = 0.0

        positions?.forEach {
            val openRate = it.position.openRate
            val rate = this.rate
            val quantity = it.quantity
            val buySellValue = this.buySellValue

            if ( rate != null && buySellValue != null) {

                plTotal += calculateEstimatedPL(buySellValue == BuySellCode.SELL, quantity, openRate, rate)
            } else {
                return null
            }
        }
        return plTotal
    }
    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return type == OrderItemType.RATE1
    }

    /**
     * Indices 0 to 6 must match the seven rows declared by numberOfConfirmRows; row 5 uses
     * rate1Value so TRAIL shows the trail width.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when (indexPath.row) {
            0 -> setupOrderPowerConfirmRow(row)
            1 -> setupCurrencyPairConfirmRow(row)
            2 -> setupOrderKindConfirmRow(row)
            3 -> setupBuySellConfirmRow(row, buySellValue)
            4 -> setupQuantityConfirmRow(row, quantity)
            5 -> setupRateConfirmRow(row, executionCondition, rate1Value)
            6 -> setupExpirationConfirmRow(row, expiration)
        }
    }

    /**
     * margin is ignored; the orderable amount of the first position is returned, or 0 when there
     * is none.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun calculateOrderableQuantity(margin: Double): Long {
        val position = this.position
        return position?.getOrderableAmount()?.toLong() ?: 0L
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter? {
        return when (settlementType) {
            Order.SettlementType.SINGLE_POSITION -> {
                SiteCatalystParameter("order:close:leave:confirm", "order")
            }
            Order.SettlementType.SELECT_SUMMARY -> {
                SiteCatalystParameter("inquiry:position:close:leave:confirm", "inquiry")
            }
            Order.SettlementType.SELECT_LIST -> {
                SiteCatalystParameter("inquiry:position:list:close:leave:confirm", "inquiry")
            }
        }
    }

    /**
     * Must stay equal to the number of indices handled in setupConfirmRow.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return 7
    }

    override fun numberOfConfirmSections(): Int {
        return 1
    }
}
