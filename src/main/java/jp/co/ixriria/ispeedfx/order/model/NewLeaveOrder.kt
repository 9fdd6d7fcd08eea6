/*
 * Models a new order for a single rate. The init block fills its fields from
 * App.getOrderData(false), and the overridden *Value properties let shared Order code read and
 * write those same fields. buySellMark and executionCondition tell the input rows what to show.
 * validate checks the fields in a fixed order and returns the first localized error.
 * createExecutionOrderAPI builds an APINewOrderLO only when all required fields are present and
 * validate passes, and the confirm screen is one section of seven rows.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderLO
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.row.OrderExecutionConditionRow
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

//! 新規指値注文
class NewLeaveOrder : Order() {
    // プロパティ
    var orderGroupNumber: String? = null
    var quantity: Int? = null
    var buySell: BuySellCode? = null
    var rate: Double? = null
    var expiration: ExpirationCode? = null
    var executionCondition: ExecutionConditionCode? = null

    /**
     * コンストラクタ
     */
    init {
        // The order data may be null, and then quantity, side, rate and expiration all stay null.
        val _orderData = App.getOrderData(false)
        this.quantity = _orderData?.quantityValue
        this.buySell = _orderData?.buySellValue ?: this.buySellValue
        this.rate = _orderData?.rate1Value
        this.expiration = _orderData?.expiration1Value ?: this.expiration1Value
        // When the order data has no execution condition, the field is still null from its
        // declaration, so the condition falls through to LIMIT.
        this.executionCondition = _orderData?.executionCondition1Value
            ?: executionCondition
            ?: ExecutionConditionCode.LIMIT
    }

    /**
     * The overrides below are backed by this class's own fields, so a write through either name is
     * seen through the other.
     */
    override var buySellValue: BuySellCode?
        get() = this.buySell
        set(value) {
            this.buySell = value
        }

    override var quantityValue: Int?
        get() = this.quantity
        set(value) {
            this.quantity = value
        }

    override var executionCondition1Value: ExecutionConditionCode?
        get() = this.executionCondition
        set(value) {
            this.executionCondition = value
        }

    override var rate1Value: Double?
        get() = this.rate
        set(value) {
            this.rate = value
        }

    override var expiration1Value: ExpirationCode?
        get() = this.expiration
        set(value) {
            this.expiration = value
        }


    /**
     * Returns the side only when it is set and the item is one of the five listed types. Any other
     * item type, or an unset side, gives null, so that row gets no buy/sell mark.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        val buySell = this.buySell
        if (buySell == null) {
            return null
        } else {
            when (itemType) {
                OrderItemType.BUY_SELL,
                OrderItemType.QUANTITY,
                OrderItemType.EXECUTION_CONDITION1,
                OrderItemType.RATE1,
                OrderItemType.ORDER_PARAMETER1 -> return buySell
                else -> return null
            }
        }
    }

    /**
     * itemType is ignored: the stored condition is returned only if it is LIMIT or STOP, and any
     * other code, or null, gives null.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        val code = executionCondition
        return when (code) {
            ExecutionConditionCode.LIMIT,
            ExecutionConditionCode.STOP -> code
            else -> null
        }
    }

    /**
     * Only the EXECUTION_CONDITION1 row is configured. The cast requires that item to be rendered
     * by an OrderExecutionConditionRow and throws ClassCastException otherwise.
     */
    override fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        when (itemType) {
            OrderItemType.EXECUTION_CONDITION1 -> {
                val executionConditionRow = row as OrderExecutionConditionRow
                executionConditionRow.setupForOpen()
            }
            else -> {}
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, quantity 0 with no side
     * returns only the quantity message. A rate of 0.0 or NaN is rejected, but a negative rate is
     * not.
     */
    override fun validate(): String? {
        val quantity = this.quantity
        if (quantity == null || quantity == 0) {
            return "OrderInvalidQuantity".localized
        }

        if (buySell == null) {
            return "OrderInvalidBuySell".localized
        }

        if (executionCondition == null) {
            return "OrderInvalidExecutionCondition".localized
        }

        val rate = this.rate
        if (rate == null || rate == 0.0 || rate.isNaN()) {
            return "OrderInvalidRate".localized
        }

        if (expiration == null) {
            return "OrderInvalidExpiration".localized
        }

        return null
    }

    /**
     * The non-null checks cannot catch a zero quantity or a zero or NaN rate, so validate() runs
     * again before the request is built. Any failure yields null rather than an error.
     */
    override fun createExecutionOrderAPI(): API? {
        val currencyPairCode = this.currencyPairCode ?: return null
        val buySell = this.buySell ?: return null
        val rate = this.rate ?: return null
        val executionCondition = this.executionCondition ?: return null
        val quantity = this.quantity ?: return null
        val expiration = this.expiration ?: return null
        // The group number is optional and is passed through even when null.
        val orderGroupNumber = this.orderGroupNumber
        val error = validate()
        return if(error != null) null else
            APINewOrderLO(currencyPairCode, buySell, rate, executionCondition,
                quantity, expiration, orderGroupNumber = orderGroupNumber)
    }

    /**
     * Each case maps one row of the single section to a confirm setup. Rows beyond 6 are left
     * untouched, which matches numberOfConfirmRows returning 7.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when (indexPath.row) {
            0 -> setupOrderPowerConfirmRow(row)
            1 -> setupCurrencyPairConfirmRow(row)
            2 -> setupOrderKindConfirmRow(row)
            3 -> setupBuySellConfirmRow(row, buySell)
            4 -> setupQuantityConfirmRow(row, quantity)
            5 -> setupRateConfirmRow(row, executionCondition, rate)
            6 -> setupExpirationConfirmRow(row, expiration)
        }
    }

    override fun siteCatalyst() : SiteCatalystParameter {
        return SiteCatalystParameter("order:open:leave:input", "order")
    }

    override fun confirmSiteCatalyst() : SiteCatalystParameter {
        return SiteCatalystParameter("order:open:leave:confirm", "order")
    }

    /**
     * section is ignored, because numberOfConfirmSections is 1.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return 7
    }

    override fun numberOfConfirmSections() = 1
}
