/*
 * Models a new OCO order: two linked orders that share one quantity and one expiration, each with
 * its own rate. The init block fills the fields from App.getOrderData(), and the *Value overrides
 * map the base Order accessors onto these fields. The chosen OCOPattern alone decides each order's
 * side (buySellMark) and execution condition (executionCondition). These derived values feed the
 * section header colors, the confirm rows and the APINewOrderOCO request. The confirm screen has
 * three sections of 4, 2 and 3 rows, and setupConfirmRow dispatches on the (section, row) pair.
 */
package jp.co.ixriria.ispeedfx.order.model

import android.graphics.Color
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderOCO
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

//! OCO注文
class NewOCOOrder : Order() {
    // プロパティ

    /** 注文数量 */
    var quantity: Int? = null
    /** OCO注文パターン */
    var ocoPattern: OCOPattern? = null
    /** １次注文レート */
    var oco1Rate: Double? = null
    /** ２次注文レート */
    var oco2Rate: Double? = null
    /** 注文有効期限 */
    var ocoExpiration: ExpirationCode? = null

    /**
     * コンストラクタ
     */
    init {
        // The order data may be null, and then every field starts as null.
        val _orderData = App.getOrderData()

        this.quantity = _orderData?.quantityValue
        this.ocoPattern = _orderData?.ocoPatternValue
        this.oco1Rate = _orderData?.rate1Value
        this.oco2Rate = _orderData?.rate2Value
        this.ocoExpiration = _orderData?.expiration1Value ?: this.expiration1Value
    }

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

    override var rate2Value: Double?
        get() = this.oco2Rate
        set(value) {
            this.oco2Rate = value
        }

    override var expiration1Value: ExpirationCode?
        get() = this.ocoExpiration
        set(value) {
            this.ocoExpiration = value
        }

    /**
     * Titles for sections 1 and 2 of the confirm screen, returned through title(section).
     */
    override val title1: String?
        get() = "OrderNewOCO1".localized

    override val title2: String?
        get() = "OrderNewOCO2".localized

    /**
     * Derives both sides from the pattern. SELL_SELL gives SELL/SELL, BUY_BUY gives BUY/BUY, and
     * every other pattern gives SELL for the first order and BUY for the second. RATE1 and TITLE1
     * ask about the first order, RATE2 and TITLE2 about the second, and any other item, such as
     * TITLE3, gives null.
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {

        val ocoPattern = this.ocoPattern ?: return null
        // These starting values are overwritten in every branch below.
        var _1stBuySell = BuySellCode.BUY
        var _2ndBuySell = BuySellCode.BUY

        when (ocoPattern) {
            OCOPattern.SELL_SELL -> {
                _1stBuySell = BuySellCode.SELL
                _2ndBuySell = BuySellCode.SELL
            }
            OCOPattern.BUY_BUY -> {
                _1stBuySell = BuySellCode.BUY
                _2ndBuySell = BuySellCode.BUY
            }
            else -> {
                _1stBuySell = BuySellCode.SELL
                _2ndBuySell = BuySellCode.BUY
            }
        }
        // Example: LIMIT_SELL_BUY with RATE2 returns BUY.
        return when (itemType) {

            // 1次注文の場合、1次注文の買売
            OrderItemType.RATE1, OrderItemType.TITLE1 -> _1stBuySell

            // 2次注文の場合、2次注文の買売
            OrderItemType.RATE2, OrderItemType.TITLE2 -> _2ndBuySell

            else -> null
        }
    }

    /**
     * Only the RATE1 and RATE2 items get a condition, and it is derived purely from the pattern.
     * SELL_SELL and BUY_BUY give LIMIT for the first order and STOP for the second. LIMIT_SELL_BUY
     * gives LIMIT for both and STOP_SELL_BUY gives STOP for both.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        val ocoPattern = this.ocoPattern ?: return null
        when (itemType) {
            OrderItemType.RATE1,
            OrderItemType.RATE2 -> {
                // The when has no else, so it must cover every OCOPattern, and a new pattern needs
                // a branch here to compile.
                return when (ocoPattern) {
                    // 一次が指値、二次が逆指値のパターンは、自動で指値、逆指値とする
                    OCOPattern.SELL_SELL,
                    OCOPattern.BUY_BUY -> {
                        if (itemType == OrderItemType.RATE1) {
                            ExecutionConditionCode.LIMIT
                        } else {
                            ExecutionConditionCode.STOP
                        }
                    }

                    // いずれも指値
                    OCOPattern.LIMIT_SELL_BUY -> {
                        ExecutionConditionCode.LIMIT
                    }

                    // いずれも逆指値
                    OCOPattern.STOP_SELL_BUY -> {
                        ExecutionConditionCode.STOP
                    }
                }
            }
            else -> {}
        }
        // Reached for non-rate items.
        return null
    }

    /**
     * Marks ORDER_PARAMETER1 as the OCO parameter item; every other type gives false.
     */
    override fun isOCOOrderParameter(type: OrderItemType): Boolean {
        return type === OrderItemType.ORDER_PARAMETER1
    }

    /**
     * Checks run in a fixed order (quantity, pattern, first rate, second rate, expiration) and the
     * first failure wins. Rates of 0.0 or NaN are rejected, but nothing compares the two rates
     * with each other.
     */
    override fun validate(): String? {
        val quantity = this.quantity
        if (quantity == null || quantity == 0) {
            return "OrderInvalidQuantity".localized
        }

        val pattern = this.ocoPattern

        if (pattern == null) {
            return "OrderInvalidOCOOrderPattern".localized
        }

        val rate1 = this.oco1Rate
        if (rate1 == null || rate1 == 0.0 || rate1.isNaN()) {
            return "OrderInvalidOCO1Rate".localized
        }

        val rate2 = this.oco2Rate
        if (rate2 == null || rate2 == 0.0 || rate2.isNaN()) {
            return "OrderInvalidOCO2Rate".localized
        }

        val expiration = this.ocoExpiration
        if (expiration == null) {
            return "OrderInvalidOCOExpiration".localized
        }

        return null
    }

    /**
     * Section 0 (the order contents) has no title.
     */
    override fun title(section: Int): String? {
        return when (section) {
            1 -> this.title1
            2 -> this.title2
            else -> null
        }
    }

    /**
     * The first color is always yellow, and the second follows the side of that section's order. A
     * null mark, such as when no pattern is set, is not BUY and so gets the sell color. Section 0
     * gives null.
     */
    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when (section) {
            1 -> ColorSet((Color.YELLOW),
                (if (buySellMark(OrderItemType.TITLE1) == BuySellCode.BUY) Skin.buy else Skin.sell))
            2 -> ColorSet((Color.YELLOW),
                (if (buySellMark(OrderItemType.TITLE2) == BuySellCode.BUY) Skin.buy else Skin.sell))
            3 -> ColorSet((Color.YELLOW),
                (if (buySellMark(OrderItemType.TITLE3) == BuySellCode.BUY) Skin.buy else Skin.sell))
            else -> null
        }
    }
    /**
     * Section 0 holds the shared order contents, section 1 the first order, and section 2 the
     * second order plus the shared expiration. These row counts must match numberOfConfirmRows.
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when {
            // 注文内容
            indexPath.match(0, 0) -> {
                this.setupOrderPowerConfirmRow(row)
            }
            indexPath.match(0, 1) -> {
                this.setupCurrencyPairConfirmRow(row)
            }
            indexPath.match(0, 2) -> {
                this.setupOrderKindConfirmRow(row)
            }
            indexPath.match(0, 3) -> {
                // 数量
                this.setupQuantityConfirmRow(row, quantity)
            }
            // 1次注文
            indexPath.match(1, 0) -> {
                // 買売
                val buySellCode1 = buySellMark(OrderItemType.RATE1)
                this.setupBuySellConfirmRow(row, buySellCode1)
                // Stores the order's side on the row itself, in addition to passing it to the
                // setup call.
                row.buySell = buySellCode1
            }
            indexPath.match(1, 1) -> {
                // 執行条件 & レート
                val buySellCode1 = buySellMark(OrderItemType.RATE1)
                // The rate row shows the condition derived from the pattern, not a stored one.
                this.setupRateConfirmRow(row, executionCondition(OrderItemType.RATE1), this.rate1Value)
                row.buySell = buySellCode1
            }
            // 2次注文
            indexPath.match(2, 0) -> {
                // 買売
                val buySellCode2 = buySellMark(OrderItemType.RATE2)
                this.setupBuySellConfirmRow(row, buySellCode2)
                row.buySell = buySellCode2
            }
            indexPath.match(2, 1) -> {
                // 執行条件 & レート
                val buySellCode2 = buySellMark(OrderItemType.RATE2)
                this.setupRateConfirmRow(row, executionCondition(OrderItemType.RATE2), this.rate2Value)
                row.buySell = buySellCode2
            }
            indexPath.match(2, 2) -> {
                // 注文有効期限
                this.setupExpirationConfirmRow(row, this.ocoExpiration,true)
            }
        }
    }

    /**
     * Both sides and conditions come from the pattern, so with no pattern this returns null at the
     * first buySellMark. validate() then catches a zero quantity and zero or NaN rates. Example:
     * BUY_BUY with rates 150.0 and 149.0 requests BUY LIMIT at 150.0 and BUY STOP at 149.0.
     */
    override fun createExecutionOrderAPI(): API? {
        val currencyPairCode = this.currencyPairCode ?: return null
        val quantity = this.quantity ?: return null
        val _1stBuySell = this.buySellMark(OrderItemType.RATE1) ?: return null
        val _1stExecutionCondition = this.executionCondition(OrderItemType.RATE1) ?: return null
        val oco1Rate = this.oco1Rate ?: return null
        val _2ndBuySell = this.buySellMark(OrderItemType.RATE2) ?: return null
        val _2ndExecutionCondition = this.executionCondition(OrderItemType.RATE2) ?: return null
        val oco2Rate = this.oco2Rate ?: return null
        val expiration = this.ocoExpiration ?: return null
        val error = validate()

        return if(error != null) {
            null
        } else {
            APINewOrderOCO(currencyPairCode,
                           _1stBuySell,
                           _1stExecutionCondition,
                           oco1Rate,
                           _2ndBuySell,
                           _2ndExecutionCondition,
                           oco2Rate,
                           quantity,
                           expiration)

        }
    }

    override fun siteCatalyst() : SiteCatalystParameter {
        return SiteCatalystParameter("order:open:oco:input", "order")
    }

    override fun confirmSiteCatalyst() : SiteCatalystParameter {
        return SiteCatalystParameter("order:open:oco:confirm", "order")
    }

    //３つのSection【注文内容】【1次注文】【２次注文】
    override fun numberOfConfirmSections() : Int {
        return 3
    }

    /**
     * Row counts per section are 4, 2 and 3, and any other section has none.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        when (section) {
            0 -> return 4
            1 -> return 2
            2 -> return 3
        }
        return 0
    }
}
