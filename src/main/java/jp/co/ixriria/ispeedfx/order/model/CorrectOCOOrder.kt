/*
 * Models the amendment of an existing two-leg OCO order. assignRows fills the fields from the two
 * order-history rows. The UI then reads and writes them through the generic *Value overrides,
 * validate checks the rates and expiration, and createExecutionOrderAPI builds the amend request.
 * The OCO pattern decides each leg's buy/sell side and execution condition, and these drive the
 * section colours and the confirm rows. The confirm screen has three sections of 5, 2 and 3 rows.
 * The cancel-confirm screen reuses that layout and changes only the order-kind row.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrderOCO
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

/**
 * Open so that a subclass can override members such as the leg titles; until assignRows succeeds
 * most fields are null, so the derived methods return null.
 */
open class CorrectOCOOrder : Order() {

    // Input params
    var orderGroupNumber: String? = null
    var quantity: Int? = null
    /**
     * Holds the order pattern of each history row in row order; assignRows appends to it, so
     * calling it twice leaves four entries.
     */
    var orderType: MutableList<OrderTypeCode> = mutableListOf()
    var oco1Rate: Double? = null
    var oco2ExecutionCondition: ExecutionConditionCode? = null
    var oco2Rate: Double? = null
    /**
     * Trail width of leg 2, used in place of oco2Rate when oco2ExecutionCondition is TRAIL.
     */
    var oco2Trail: Double? = null
    var ocoExpiration: ExpirationCode? = null
    var ocoPattern: OCOPattern? = null
    /**
     * Copied from the first history row; used by subclasses for the estimated profit/loss.
     */
    var positionRate: Double? = null

    override var quantityValue: Int?
        get() = this.quantity
        set(value) {
            this.quantity = value
        }

    override var ocoPatternValue: OCOPattern?
        get() = this.ocoPattern
        set(value) {
            this.ocoPattern = value
        }

    override var rate1Value: Double?
        get() = this.oco1Rate
        set(value) {
            this.oco1Rate = value
        }

    override var executionCondition2Value: ExecutionConditionCode?
        get() = this.oco2ExecutionCondition
        set(value) {
            this.oco2ExecutionCondition = value
        }

    // In trail mode the second rate field holds the trail width
    override var rate2Value: Double?
        get() {
            // Both getter and setter branch on the current condition, so the condition must be set
            // before the rate; e.g. writing 0.05 while the condition is LIMIT lands in oco2Rate,
            // and a later switch to TRAIL reads oco2Trail instead.
            return if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                oco2Trail
            } else {
                oco2Rate
            }
        }
        set(value) {
            if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                oco2Trail = value
            } else {
                oco2Rate = value
            }
        }

    override var expiration1Value: ExpirationCode?
        get() = this.ocoExpiration
        set(value) {
            this.ocoExpiration = value
        }

    override var orderGroupNumberValue: String?
        get() = this.orderGroupNumber
        set(value) {
            this.orderGroupNumber = value
        }

    override val title1: String
        get() = "OrderNewOCO1".getLocalized()

    override val title2: String
        get() = "OrderNewOCO2".getLocalized()

    /**
     * Maps the pattern to the sides of the two legs. Both SELL_BUY patterns give SELL for leg 1
     * and BUY for leg 2. Section-1 item types get leg 1's side, section-2 item types get leg 2's
     * side, and any other type gets null.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        val ocoPattern = this.ocoPattern ?: return null
        val (buySell1, buySell2) = when (ocoPattern) {
            OCOPattern.STOP_SELL_BUY,
            OCOPattern.LIMIT_SELL_BUY -> BuySellCode.SELL to BuySellCode.BUY
            OCOPattern.SELL_SELL -> BuySellCode.SELL to BuySellCode.SELL
            OCOPattern.BUY_BUY -> BuySellCode.BUY to BuySellCode.BUY
        }

        return when (itemType) {
            OrderItemType.TITLE1,
            OrderItemType.RATE1 -> buySell1

            OrderItemType.RATE2,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2_LABEL -> buySell2

            else -> null
        }
    }

    /**
     * Answers only for the two rate rows. LIMIT_SELL_BUY makes both legs LIMIT and STOP_SELL_BUY
     * makes both STOP. For same-side patterns leg 1 is LIMIT and leg 2 keeps the condition loaded
     * from history, e.g. STOP or TRAIL.
     */
    override fun executionCondition(type: OrderItemType): ExecutionConditionCode? {

        if (!(type == OrderItemType.RATE1 || type == OrderItemType.RATE2)) {
            return null
        }
        val ocoPattern = this.ocoPattern ?: return null
        return when (ocoPattern) {
            OCOPattern.LIMIT_SELL_BUY -> ExecutionConditionCode.LIMIT
            OCOPattern.STOP_SELL_BUY -> ExecutionConditionCode.STOP
            OCOPattern.SELL_SELL,
            OCOPattern.BUY_BUY -> if (type == OrderItemType.RATE1) ExecutionConditionCode.LIMIT else this.oco2ExecutionCondition
        }
    }

    override fun isOCOOrderParameter(type: OrderItemType): Boolean {
        return type == OrderItemType.ORDER_PARAMETER1
    }

    /**
     * Checks the fields in a fixed order and returns the first localized error, or null when all
     * pass. A rate of 0.0 or NaN counts as missing, just as null does.
     */
    override fun validate(): String? {
        val oco1Rate = this.oco1Rate
        if (oco1Rate == null || oco1Rate == 0.0 || oco1Rate.isNaN()) {
            return "OrderInvalidOCO1Rate".getLocalized()
        }
        val oco2Rate = this.oco2Rate
        if (oco2Rate == null || oco2Rate == 0.0 || oco2Rate.isNaN()) {
            return "OrderInvalidOCO2Rate".getLocalized()
        }
        if (this.ocoExpiration == null) {
            return "OrderInvalidOCOExpiration".getLocalized()
        }
        return null
    }

    /**
     * Returns null when a required field is missing or validate reports an error, and the error
     * message is dropped here.
     */
    override fun createExecutionOrderAPI(): API? {
        val currencyPairCode = this.currencyPairCode ?: return null
        val oco1Rate = this.oco1Rate ?: return null
        val ocoExpiration = this.ocoExpiration ?: return null
        val orderGroupNumber = this.orderGroupNumber ?: return null

        val msg = validate()
        if (msg != null) {
            return null
        }

        // Leg 2 sends either a rate or a trail width, never both; e.g. with TRAIL and oco2Trail
        // 0.05, the rate argument is null and the trail argument is 0.05.
        val api = APIAmendOrderOCO(
            currencyPairCode, orderGroupNumber, oco1Rate,
            if (this.oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                null
            } else {
                oco2Rate
            },
            if (this.oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                oco2Trail
            } else {
                null
            },
            ocoExpiration
        )

        return api
    }

    /**
     * Tracking parameters for the amend input screen.
     */
    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:change:oco:input", "order")
    }

    /**
     * Sections 1 and 2 are the two legs; section 0, the shared order info, has no title.
     */
    override fun title(section: Int): String? {
        return when (section) {
            1 -> this.title1
            2 -> this.title2
            else -> null
        }
    }

    /**
     * The header uses the buy colour only when the leg's side is BUY; otherwise, including a null
     * pattern, it uses the sell colour.
     */
    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when (section) {
            1 -> ColorSet(
                Skin.tableViewSectionText, if (buySellMark(
                    OrderItemType.RATE1
                ) == BuySellCode.BUY
                ) {
                    Skin.buy
                } else {
                    Skin.sell
                }
            )

            2 -> ColorSet(
                Skin.tableViewSectionText, if (buySellMark(
                    OrderItemType.RATE2
                ) == BuySellCode.BUY
                ) {
                    Skin.buy
                } else {
                    Skin.sell
                }
            )

            else -> null
        }
    }

    /**
     * Section 0 holds the shared order info. Section 1 holds leg 1's side and rate. Section 2
     * holds leg 2's side, its rate and the shared expiration. Index paths outside these leave the
     * row untouched.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {

        when {
            indexPath.match(0, 0) -> {
                this.setupOrderPowerConfirmRow(row)
            }
            indexPath.match(0, 1) -> {
                this.setupOrderDateRow(row, this.orderDate)
            }
            indexPath.match(0, 2) -> {
                this.setupCurrencyPairConfirmRow(row)
            }
            indexPath.match(0, 3) -> {
                this.setupOrderKindConfirmRow(row)
            }
            indexPath.match(0, 4) -> {
                this.setupQuantityConfirmRow(row, this.quantity)
            }
            indexPath.match(1, 0) -> {
                val buySell = buySellMark(OrderItemType.RATE1)
                this.setupBuySellConfirmRow(row, buySell)
                // Stores the leg's side on the row itself as well as in the row's content.
                row.buySell = buySell
            }
            indexPath.match(1, 1) -> {
                val buySell = buySellMark(OrderItemType.RATE1)
                this.setupRateConfirmRow(
                    row,
                    this.executionCondition(OrderItemType.RATE1),
                    this.rate1Value
                )
                row.buySell = buySell
            }
            indexPath.match(2, 0) -> {
                val buySell = buySellMark(OrderItemType.RATE2)
                this.setupBuySellConfirmRow(row, buySell)
                row.buySell = buySell
            }
            indexPath.match(2, 1) -> {
                val buySell = buySellMark(OrderItemType.RATE2)
                // In trail mode rate2Value yields the trail width, so the confirm row shows it in
                // the rate position.
                this.setupRateConfirmRow(
                    row,
                    this.executionCondition(OrderItemType.RATE2),
                    this.rate2Value
                )
                row.buySell = buySell
            }
            indexPath.match(2, 2) -> {
                // The one shared expiration is shown only under leg 2.
                this.setupExpirationConfirmRow(row, this.ocoExpiration, true)
            }
        }
    }

    /**
     * The cancel-confirm screen uses the same section and row counts as the confirm screen.
     */
    override fun numberOfConfirmCancelSections(): Int {
        return this.numberOfConfirmSections()
    }

    override fun numberOfConfirmCancelRows(section: Int): Int {
        return this.numberOfConfirmRows(section)
    }

    /**
     * Cancelling targets the same order group that the amendment loads.
     */
    override val cancelOrderGroupNumber: String?
        get() = this.orderGroupNumber

    /**
     * Only row (0,3) differs from the confirm screen: it shows the order kind in its cancel
     * wording. Every other row is delegated to setupConfirmRow.
     */
    override fun setupConfirmCancelRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        if (indexPath.match(0, 3)) {
            row.titleLabel?.let {
                it.text = "OrderKind".getLocalized()
            }
            row.valueLabel?.let {
                it.text = this.orderKind?.cancelOrderString()
            }
            return
        }

        return this.setupConfirmRow(row, indexPath)
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:change:oco:confirm", "order")
    }

    override fun confirmCancelSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:cancel:oco:confirm", "order")
    }

    /**
     * Expects exactly two rows, with the first being leg 1. It returns false on any other count,
     * or when the sides are BUY then SELL. In that second case the fields copied before the
     * pattern check stay set.
     */
    override fun assignRows(rows: List<APIGetOrderHistory.Row>): Boolean {

        // OCO のデータが来ていない
        if (rows.size != 2) {
            return false
        }

        val row1 = rows[0]
        val row2 = rows[1]

        this.currencyPairCode = row1.currencyPairCode
        this.quantity = row1.amountOfOrder

        // A non-null correction rate held on App takes precedence over the rate from history.
        this.oco1Rate = App.correctionOCORate1 ?: row1.orderRate

        this.oco2ExecutionCondition = row2.execCondition
        this.oco2Rate = App.correctionOCORate2 ?: row2.orderRate
        this.oco2Trail = row2.trailRange

        this.ocoExpiration = row1.expirationDate
        this.orderGroupNumber = row1.orderGroupNumber
        this.positionRate = row1.positionRate

        // Appended rather than replaced, so earlier entries are kept.
        this.orderType.add(row1.orderPattern)
        this.orderType.add(row2.orderPattern)

        this.orderDate = row1.orderDate
        val typePair = (row1.buySell to row2.buySell)

        // Examples: SELL then SELL gives SELL_SELL. SELL (LIMIT) then BUY gives LIMIT_SELL_BUY.
        // SELL with any other condition then BUY gives STOP_SELL_BUY. BUY then SELL returns false.
        this.ocoPattern = when (typePair) {
            (BuySellCode.SELL to BuySellCode.SELL) -> {
                OCOPattern.SELL_SELL
            }
            (BuySellCode.BUY to BuySellCode.BUY) -> {
                OCOPattern.BUY_BUY
            }
            (BuySellCode.SELL to BuySellCode.BUY) -> {
                if (row1.execCondition == ExecutionConditionCode.LIMIT) {
                    OCOPattern.LIMIT_SELL_BUY
                } else {
                    OCOPattern.STOP_SELL_BUY
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * These counts match the branches of setupConfirmRow, and sections beyond 2 have no rows.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        return when (section) {
            0 -> 5
            1 -> 2
            2 -> 3
            else -> 0
        }
    }

    override fun numberOfConfirmSections(): Int {
        return 3
    }
}
