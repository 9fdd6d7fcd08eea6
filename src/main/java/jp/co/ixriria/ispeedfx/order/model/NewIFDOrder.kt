/*
 * Holds the inputs of a new IFD order: an opening leg and a settlement leg placed on the opposite
 * side. The init block pre-fills both legs from App.getOrderData() when it returns an order. The
 * base class's generic slots (quantityValue, rate1Value, rate2Value and the rest) are redirected
 * to the leg fields, and rate2Value stores either a price or a trail width depending on the
 * settlement condition. validate() reports the first missing or invalid field, and
 * createExecutionOrderAPI() builds an APINewOrderIFD only when it passes. The confirm screen uses
 * three sections: common, new leg and settlement leg.
 */
package jp.co.ixriria.ispeedfx.order.model

import android.graphics.Color
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APINewOrderIFD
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

/**
 * 新規IFD
 */
class NewIFDOrder: Order() {

    // 注文グループ番号
    var orderGroupNumber: String? = null

    // 新規執行条件
    var newExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT

    // 決済執行条件
    var settlementExecutionCondition: ExecutionConditionCode? = ExecutionConditionCode.LIMIT

    // 自動的にセットされた新規部分を変更してから決済部分の値を自動的に変更しないようにするためのフラグ。チャートからくるときのみtrue
    var fromChart: Boolean = false

    // 数量（新規側）
    var quantity: Int?

    // 売買区分（新規側）
    var newBuySell: BuySellCode?

    // 新規値段
    var newRate: Double?

    // 新規の期限
    var newExpiration: ExpirationCode?

    // 決済値段
    var settlementRate: Double?

    // トレーリングストップ
    var settlementTrail: Double?

    // 決済期限
    var settlementExpiration: ExpirationCode?

    init {
        // When this returns an order, its values pre-fill both legs; otherwise each field falls
        // back to the inherited getter or to LIMIT.
        val order = App.getOrderData()
        // Setting fromChart makes the next currencyPairCode assignment skip its trail reset once,
        // so the trail carried in from the stored order is kept.
        order?.let {
            // 通貨ペアは初期化されるがトレールの値が違っている場合あるので復活させる
            fromChart = true
        }

        quantity = order?.quantityValue
        newBuySell = order?.buySellValue ?: buySellValue
        // Both execution conditions become LIMIT when there is no stored order or its condition is
        // null.
        newExecutionCondition = order?.executionCondition1Value ?: ExecutionConditionCode.LIMIT
        newRate = order?.rate1Value
        newExpiration = order?.expiration1Value ?: expiration1Value

        settlementExecutionCondition = order?.executionCondition2Value ?: ExecutionConditionCode.LIMIT
        // The stored order's rate2Value means a trail width under TRAIL and a settlement price
        // otherwise, matching how the rate2Value accessors below split it.
        if (settlementExecutionCondition == ExecutionConditionCode.TRAIL ) {
            // NaN rather than null: validate() skips the settlement rate check under TRAIL, and
            // createExecutionOrderAPI() sends null instead, so this value never reaches the
            // request.
            settlementRate = Double.NaN
            settlementTrail = order?.rate2Value
        } else {
            // Outside TRAIL, the trail still ends at DEFAULT_TRAIL_PIPS, so switching to TRAIL
            // later finds a value in place.
            settlementRate = order?.rate2Value
            settlementTrail = Symbols.custParameter[order?.currencyPairCode]?.trail
            settlementTrail = DEFAULT_TRAIL_PIPS
        }

        settlementExpiration = order?.expiration2Value ?: expiration2Value
    }

    /**
     * After storing the pair in the base class, the setter resets the trail unless fromChart is
     * set. In that case it only clears the flag, so just the first pair change after a pre-fill
     * keeps the stored trail.
     */
    override var currencyPairCode: Int?
        get() = super.currencyPairCode
        set(value) {
            super.currencyPairCode = value
            // 空になっているトレールに初期値を当てはめておく
            if (!fromChart) {
                Symbols.custParameter[value]?.let { _custParameter ->
                    settlementTrail = _custParameter.trail
                }
                settlementTrail = DEFAULT_TRAIL_PIPS;
            } else {
                fromChart = false
            }
        }

    /**
     * These overrides route the base class's generic slots to the new-leg fields; for example, a
     * row writing quantityValue updates quantity.
     */
    override var quantityValue: Int?
        set(value) {
            quantity = value
        }
        get() = quantity

    override var buySellValue: BuySellCode?
        set(value) {
            newBuySell = value
        }
        get() = newBuySell

    override var executionCondition1Value: ExecutionConditionCode?
        set(value) {
            newExecutionCondition = value
        }
        get() = newExecutionCondition

    override var rate1Value: Double?
        set(value) {
            newRate = value
        }
        get() = newRate

    override var expiration1Value: ExpirationCode?
        set(value) {
            newExpiration = value
        }
        get() = newExpiration

    /**
     * Switching into TRAIL from another condition forces the settlement expiration to GTC. The
     * check compares against the old value, so the assignment below must come after it: LIMIT to
     * TRAIL sets GTC, while TRAIL to TRAIL leaves the expiration alone.
     */
    override var executionCondition2Value: ExecutionConditionCode?
        set(value) {
            if (value == ExecutionConditionCode.TRAIL && settlementExecutionCondition != ExecutionConditionCode.TRAIL)
            {
                // トレールは期限は常に「GTC」なので直ちに変える
                expiration2Value = ExpirationCode.GTC
            }
            settlementExecutionCondition = value
        }
        get() = settlementExecutionCondition

    /**
     * One slot with two backing fields chosen by the current condition, so set the condition
     * first: setting TRAIL and then 5.0 stores a trail of 5.0, while the reverse order writes 5.0
     * into settlementRate.
     */
    override var rate2Value: Double?
        set(value) {
            if (settlementExecutionCondition == ExecutionConditionCode.TRAIL )
            {
                settlementTrail = value
            }
            else
            {
                settlementRate = value
            }
        }
        get() {
            if (settlementExecutionCondition == ExecutionConditionCode.TRAIL )
            {
                return settlementTrail
            }
            else
            {
                return settlementRate
            }
        }

    override var expiration2Value: ExpirationCode?
        set(value) {
            settlementExpiration = value
        }
        get() = settlementExpiration

    override val title1: String
        get() = "OrderNew".getLocalized()

    override val title2: String
        get() = "OrderSettlement".getLocalized()

    // 項目ごとの売買区分。新規側はそのまま、決済側は反対を返す
override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        // With no side chosen yet, every item gets null. Otherwise, for example, BUY on the new
        // side gives BUY for RATE1 and SELL for RATE2.
        val _buySellValue = buySellValue ?: return null
        
        return when (itemType) {
            OrderItemType.BUY_SELL,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.RATE1,
            OrderItemType.RATE1_LABEL,
            OrderItemType.TITLE1 -> {
                _buySellValue
            }

            OrderItemType.EXECUTION_CONDITION2,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.TITLE2 -> {
                _buySellValue.reverse()
            }

            else -> null
        }
    }

    /**
     * Only the two rate rows have a condition; the opening leg's condition applies to RATE1 and
     * the settlement leg's to RATE2.
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when (itemType) {
            OrderItemType.RATE1 -> newExecutionCondition
            OrderItemType.RATE2 -> settlementExecutionCondition
            else -> null
        }
    }

    /**
     * itemType is not used. The result comes from newRate and settlementRate with a buy flag, and
     * is null when any of the four inputs is missing.
     */
    override fun estimatedPL(itemType: OrderItemType): Double? {
        val _buySell = buySellValue
        val _newRate = newRate
        val _quantity = quantity
        val _settlementRate = settlementRate

        if (_newRate == null || _settlementRate == null || _quantity == null || _buySell == null) {
            return null
        } else {
            return calculateEstimatedPL(_buySell == BuySellCode.BUY, _quantity, _newRate, _settlementRate)
        }
    }

    /**
     * The rows for both condition items are cast directly, so any other row class there throws
     * ClassCastException.
     */
    override fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        when (itemType) {
            OrderItemType.EXECUTION_CONDITION1 -> {
                (row as OrderExecutionConditionRow).setupForOpen()
            }
            OrderItemType.EXECUTION_CONDITION2 -> {
                (row as OrderExecutionConditionRow).setupForClose()
            }
            else -> {

            }
        }
    }

    /**
     * 入力内容の検証
     */
    override fun validate(): String? {
        // Checks run in a fixed order and return the first failure as localized text; null means
        // the order is complete. For example, quantity 0 reports the quantity message even when
        // every other field is empty.
        if ((quantity == 0) || (quantity == null) ) {
            return "OrderInvalidQuantity".getLocalized()
        }
        if (newBuySell == null) {
            return "OrderInvalidBuySell".getLocalized()
        }
        if (newExecutionCondition == null) {
            return "OrderInvalidExecutionConditionNew".getLocalized()
        }
        // Zero, null and NaN are all rejected; the !! is reached only after the null test has
        // short-circuited.
        if ((newRate == 0.0) || (newRate == null) || newRate!!.isNaN()) {
            return "OrderInvalidRateNew".getLocalized()
        }
        if (newExpiration == null) {
            return "OrderInvalidExpirationNew".getLocalized()
        }
        if (settlementExecutionCondition == null) {
            return "OrderInvalidExecutionConditionSettlement".getLocalized()
        }
        // トレール以外のときのみ決済値段をチェックする
        if (settlementExecutionCondition != ExecutionConditionCode.TRAIL) {
            if ((settlementRate == 0.0) || (settlementRate == null) || settlementRate!!.isNaN()) {
                return "OrderInvalidRateSettlement".getLocalized()
            }
        }
        if (settlementExpiration == null) {
            return "OrderInvalidExpirationSettlement".getLocalized()
        }
        return null
    }

    /**
     * IFD注文のパラメーターからAPIオブジェクトを生成
     *
     * @return API
     */
    override fun createExecutionOrderAPI(): API? {
        // 新規
        val _currencyPairCode = currencyPairCode ?: return null
        // Any missing required field ends the build with null before validate() runs.
        val _quantity = quantity ?: return null
        val _newBuySell = newBuySell ?: return null
        val _newExecutionCondition = newExecutionCondition ?: return null
        val _newRate = newRate ?: return null
        val _newExpiration = newExpiration ?: return null

        // 決済
        val _settlementExecutionCondition = settlementExecutionCondition ?: return null
        // Exactly one of price and trail is sent, chosen by the settlement condition; the other is
        // null.
        val _settlementRate = if (settlementExecutionCondition == ExecutionConditionCode.TRAIL) null else settlementRate
        val _settlementTrail= if (settlementExecutionCondition == ExecutionConditionCode.TRAIL) settlementTrail else null
        val _settlementExpiration = settlementExpiration ?: return null

        // グループ注文の識別コード
        val _orderGroupNumber : String? = orderGroupNumber

        // validate() still catches values such as 0 or NaN that the null checks let through.
        return if (validate() == null) {
            // The settlement leg uses the reversed side of the new leg and the same quantity, so
            // both legs always match in size.
            APINewOrderIFD(
                _currencyPairCode,
                _newBuySell,
                _newRate,
                _newExecutionCondition,
                _quantity,
                _newExpiration,
                _newBuySell.reverse(),
                _settlementRate,
                _settlementExecutionCondition,
                _settlementTrail,
                _quantity,
                _settlementExpiration,
                orderGroupNumber = _orderGroupNumber)
        } else {
            null
        }
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        // Tracking parameters for the input screen; the confirm screen uses its own pair in
        // confirmSiteCatalyst().
        return SiteCatalystParameter("order:open:ifd:input", "order")
    }

    // Header title
    override fun title(section: Int): String? {
        // Only sections 1 and 2 have a header title.
        return when (section) {
            1 -> title1
            2 -> title2
            else -> null
        }

    }

    // Header color
    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        // Both headers pair Color.YELLOW with the buy or sell skin colour. Section 1 follows the
        // new side and section 2 follows the reversed side, so a BUY order shows buy then sell.
        return when (section) {
            1 -> {
                val color = if ((buySellMark(OrderItemType.TITLE1) == BuySellCode.BUY)) Skin.buy else Skin.sell
                ColorSet(Color.YELLOW, color)
            }
            2 -> {
                // 決済側は反対にする
                Skin.tableViewSectionText
                ColorSet(Color.YELLOW, if (buySellMark(OrderItemType.TITLE2) == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            else -> null
        }
    }

    override fun hasEstimatedRate(itemType: OrderItemType): Boolean {
        // Only the settlement rate row shows an estimated rate.
        return itemType == OrderItemType.RATE2
    }

    //
    // Section 0 : 共通
    //     - 余力
    //     - 銘柄
    //     - 注文区分
    //     - 数量
    // Section 1 : 新規注文
    //     - 売買区分
    //     - 執行条件・値段
    //     - 期限
    // Section 2 : 決済注文
    //     - 売買区分
    //     - 執行条件・値段
    //     - 期限
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        // Index paths outside the listed cases leave the row untouched. Section 2 rows carry the
        // reversed side, and its rate row reads rate2Value, so under TRAIL it shows the trail
        // width instead of a price.
        when {
            indexPath.match(0, 0) -> setupOrderPowerConfirmRow(row)
            indexPath.match(0, 1) -> setupCurrencyPairConfirmRow(row)
            indexPath.match(0, 2) -> setupOrderKindConfirmRow(row)
            indexPath.match(0, 3) -> setupQuantityConfirmRow(row, quantity)
            indexPath.match(1, 0) -> {
                setupBuySellConfirmRow(row, newBuySell)
                row.buySell = newBuySell
            }
            indexPath.match(1, 1) -> {
                setupRateConfirmRow(row, newExecutionCondition, newRate)
                row.buySell = newBuySell
            }
            indexPath.match(1, 2) -> {
                setupExpirationConfirmRow(row, newExpiration)
                row.buySell = newBuySell
            }

            indexPath.match(2, 0) -> {
                setupBuySellConfirmRow(row, newBuySell?.reverse())
                row.buySell = newBuySell?.reverse()
            }
            indexPath.match(2, 1) -> {
                setupRateConfirmRow(row, settlementExecutionCondition, rate2Value)
                row.buySell = newBuySell?.reverse()
            }
            indexPath.match(2, 2) -> {
                setupExpirationConfirmRow(row, settlementExpiration)
                row.buySell = newBuySell?.reverse()
            }
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:ifd:confirm", "order")
    }

    override fun numberOfConfirmSections(): Int {
        // Must stay in line with the sections handled in setupConfirmRow.
        return 3
    }

    /**
     * Four common rows and three rows for each leg, matching the index paths that setupConfirmRow
     * handles; any other section has no rows.
     */
    override fun numberOfConfirmRows(section: Int): Int {
        when (section) {
            0 -> return 4
            1,2 -> return 3
            else -> return 0
        }
    }
}
