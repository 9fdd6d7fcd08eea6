/*
 * Models an existing order being amended. assignRows fills its fields from exactly one
 * order-history row, and the base Order's *Value properties read and write those same fields.
 * validate checks either the rate or the trail, chosen by the execution condition, and then the
 * expiration; createExecutionOrderAPI turns the result into an APIAmendOrder. The confirm screen
 * gets eight rows in one section, and the cancel screen reuses them with a different row 3. Set
 * executionCondition before writing rate1Value, because that condition decides whether the write
 * lands in rate or trail.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

open class CorrectLeaveOrder : Order() {
    var orderGroupNumber: String? = null

    var quantity: Int? = null

    var buySell: BuySellCode? = null

    var executionCondition: ExecutionConditionCode? = null

    /**
     * Each *Value override maps a base-class property onto a field here, so shared Order code and
     * this class always see the same value.
     */
    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    override var buySellValue: BuySellCode?
        get() = buySell
        set(value) {
            buySell = value
        }

    override var executionCondition1Value: ExecutionConditionCode?
        get() = executionCondition
        set(value) {
            executionCondition = value
        }

    var rate: Double? = null

    var trail: Double? = null

    // Trail orders keep the value as the trail range instead of the rate
    override var rate1Value: Double?
        get() {
            // Example: with executionCondition TRAIL, writing rate1Value = 0.5 sets trail to 0.5
            // and leaves rate alone. Any other condition, including null, reads and writes rate.
            return when (executionCondition) {
                ExecutionConditionCode.TRAIL ->this.trail
                else -> this.rate
            }
        }
        set(value) {
            when (executionCondition) {
                ExecutionConditionCode.TRAIL ->this.trail = value
                else ->this.rate = value
            }
        }

    var positionRate: Double? = null

    var expiration: ExpirationCode? = null

    override var expiration1Value: ExpirationCode?
        get() = expiration
        set(value) {
            expiration = value
        }

    override var orderGroupNumberValue: String?
        get() = orderGroupNumber
        set(value) {
            orderGroupNumber = value
        }

    /**
     * Returns the buy/sell code only for the five listed item types. It returns null for every
     * other type, and also when buySellValue is null.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? =
        buySellValue?.let {
            when (itemType) {
                OrderItemType.BUY_SELL_LABEL, OrderItemType.QUANTITY_LABEL, OrderItemType.EXECUTION_CONDITION1_LABEL, OrderItemType.RATE1, OrderItemType.ORDER_PARAMETER1 -> it
                else -> null
            }
        }

    /**
     * Only the RATE1 item carries the execution condition; every other item gets null.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? =
        when (itemType) {
            OrderItemType.RATE1 ->this.executionCondition
            else -> null
        }

    /**
     * Returns the localized message for the first failed check, or null when all checks pass. Only
     * the field that matches the condition is checked. For example, TRAIL with trail 0.0 fails
     * even if rate is valid. Quantity and buy/sell are not checked.
     */
    override fun validate(): String? {
        when (executionCondition) {
            ExecutionConditionCode.TRAIL -> {
                if (trail == null || trail == 0.0) {
                    return "OrderInvalidTrailRange".getLocalized()
                }
                // NaN needs its own test because NaN == 0.0 is false, so the null/zero check above
                // lets it through.
                if (trail?.isNaN() == true) {
                    return "OrderInvalidTrailRange".getLocalized()
                }
            }
            else -> {
                if (rate == null || rate == 0.0) {
                    return "OrderInvalidRate".getLocalized()
                }
                if (rate?.isNaN() == true) {
                    return "OrderInvalidRate".getLocalized()
                }
            }
        }

        // Expiration is checked only after the price check passes, so a bad price message takes
        // precedence.
        if (expiration == null) {
            return "OrderInvalidExpiration".getLocalized()
        }

        return null
    }

    /**
     * Returns null when the currency pair, expiration or group number is null, or when validate
     * reports an error.
     */
    override fun createExecutionOrderAPI(): API? {
        currencyPairCode?.let { currencyPairCode ->
            expiration?.let { expiration ->
                orderGroupNumber?.let { orderGroupNumber ->
                    validate()?.let {
                        return null
                    }
                    // Only one of rate or trail is sent and the other is null. Example: TRAIL with
                    // rate 110.0 and trail 0.3 sends rate null and trail 0.3.
                    val rate = if (executionCondition != ExecutionConditionCode.TRAIL) this.rate else null
                    val trail = if (executionCondition == ExecutionConditionCode.TRAIL) this.trail else null
                    return APIAmendOrder(currencyPairCode, orderGroupNumber, rate, trail, expiration)
                }
            }
        }
        return null
    }

    /**
     * assignRows appends to this list and nothing here clears it, so each successful assignRows
     * call adds one more entry.
     */
    var orderType: MutableList<OrderTypeCode> = ArrayList()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Rows 0 to 7 match numberOfConfirmRows returning 8. The section is ignored, and any other row
     * index leaves the row untouched.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {

        when (indexPath.row) {
            0 -> setupOrderPowerConfirmRow(row)
            1 -> setupOrderDateRow(row, this.orderDate)
            2 -> setupCurrencyPairConfirmRow(row)
            3 -> setupOrderKindConfirmRow(row)
            4 -> setupBuySellConfirmRow(row,this.buySellValue)
            5 -> setupQuantityConfirmRow(row, this.quantity)
            // The shown value follows rate1Value, so a trail order displays its trail rather than
            // its rate.
            6 -> setupRateConfirmRow(row,this.executionCondition1Value, this.rate1Value)
            7 -> setupExpirationConfirmRow(row, expiration)
        }
    }

    override fun siteCatalyst(): SiteCatalystParameter = SiteCatalystParameter(
            pageName = "order:change:leave:input",
            channel = "order"
    )

    /**
     * The cancel confirmation has the same single section and eight rows as the amend
     * confirmation.
     */
    override fun numberOfConfirmCancelSections() = numberOfConfirmSections()

    override fun numberOfConfirmCancelRows(section: Int) = numberOfConfirmRows(section)

    /**
     * Cancellation targets the same order group number that amendment uses.
     */
    override val cancelOrderGroupNumber: String?
        get() = this.orderGroupNumber

    override fun setupConfirmCancelRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when (indexPath.row) {
            // Only row 3 differs on the cancel screen and shows the cancel text for the order
            // kind. If orderKind is null, the value text becomes null.
            3 -> {
                row.titleLabel?.text = "OrderKind".getLocalized()
                row.valueLabel?.text = orderKind?.cancelOrderString()
            }
            else ->setupConfirmRow(row, indexPath)
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter = SiteCatalystParameter(
            pageName = "order:change:leave:confirm",
            channel = "order"
    )

    override fun confirmCancelSiteCatalyst(): SiteCatalystParameter = SiteCatalystParameter(
            pageName = "order:cancel:leave:confirm",
            channel = "order"
    )

    override fun assignRows(rows: List<APIGetOrderHistory.Row>): Boolean {
        // Exactly one row is accepted. Otherwise the method returns false and changes no field.
        if (rows.size != 1) {
            return false
        }
        val row = rows.first()
        this.orderDate = row.orderDate
        this.orderGroupNumber = row.orderGroupNumber
        this.currencyPairCode = row.currencyPairCode
        this.quantity = row.amountOfOrder
        this.buySell = row.buySell
        this.executionCondition = row.execCondition
        // When App.correctionLeaveOrderRate is non-null it replaces the history row's order rate.
        this.rate = App.correctionLeaveOrderRate ?: row.orderRate
        // Both rate and trail are stored whatever the condition is; rate1Value and
        // createExecutionOrderAPI pick between them later.
        this.trail = row.trailRange
        this.positionRate = row.positionRate
        this.expiration = row.expirationDate
        this.orderType.add(row.orderPattern)
        return true
    }

    /**
     * Always 8, whatever section is asked for, matching the cases in setupConfirmRow.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return 8
    }

    override fun numberOfConfirmSections(): Int {
        return 1
    }
}
