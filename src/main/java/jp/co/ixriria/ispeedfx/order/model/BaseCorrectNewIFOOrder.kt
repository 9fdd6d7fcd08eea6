/*
 * Holds the state of a change order made of a new order and two OCO settlement legs, and maps it
 * onto the generic `Order` properties (`quantityValue`, `rate1Value` to `rate3Value` and so on)
 * that the shared order screens read and write. `assignRows` fills the fields from three
 * order-history rows, preferring rates held on `App`. After that, `validate`, `estimatedPL` and
 * the confirmation-row setup all read the same fields. Confirmation sections are 0 for general
 * info, 1 for the new leg, 2 for OCO1 (always a limit) and 3 for OCO2 (limit or trail). The
 * buy/sell side of sections 2 and 3 is derived from `newBuySell` through `reverse()` rather than
 * stored separately.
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
import jp.co.ixriria.ispeedfx.order.OrderItemType.*
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

/**
 * Base class: 変更発注(IFOCO)モデル
 */
abstract class BaseCorrectNewIFOOrder : Order() {
    /** 新規注文グループ番号 */
    var orderGroupNumber: String? = null

    /** 数量 */
    var quantity: Int? = null

    /** 新規注文売買区分 */
    var newBuySell: BuySellCode? = null

    /** 新規注文執行条件 */
    var newExecutionCondition: ExecutionConditionCode? = null

    /** 注文レート(新規) */
    var newRate: Double? = null

    /** 注文有効期限(新規) */
    var newExpiration: ExpirationCode? = null

    /** 注文レート(OCO1) */
    var oco1Rate: Double? = null

    /** 新規注文執行条件(OCO2) */
    var oco2ExecutionCondition: ExecutionConditionCode? = null

    /** 注文レート(OCO2) */
    var oco2Rate: Double? = null

    /** トレール値幅(OCO2) */
    var oco2Trail: Double? = null

    /** 注文有効期限(OCO) */
    var ocoExpiration: ExpirationCode? = null

    /** 注文種類 */
    var orderType: MutableList<OrderTypeCode> = ArrayList()

    /**
     * Mutator: 数量
     */
    override var quantityValue: Int?
        /**
         * Accessor: 数量
         */
        get() = quantity
        set(value) {
            quantity = value
        }

    /**
     * Mutator: 売買区分
     */
    override var buySellValue: BuySellCode?
        /**
         * Accessor: 売買区分
         */
        get() = newBuySell
        set(value) {
            newBuySell = value
        }

    /**
     * Mutator: 執行条件
     */
    override var executionCondition1Value: ExecutionConditionCode?
        /**
         * Accessor: 執行条件
         */
        get() = newExecutionCondition
        set(value) {
            newExecutionCondition = value
        }

    /**
     * Mutator: 注文レート
     */
    override var rate1Value: Double?
        /**
         * Accessor: 注文レート
         */
        get() = newRate
        set(value) {
            newRate = value
        }

    /**
     * Mutator: 有効期限
     */
    override var expiration1Value: ExpirationCode?
        /**
         * Accessor: 有効期限
         */
        get() = newExpiration
        set(value) {
            newExpiration = value
        }

    /**
     * Mutator: OCO1 注文レート
     */
    override var rate2Value: Double?
        /**
         * Accessor: OCO1 注文レート
         */
        get() = oco1Rate
        set(value) {
            oco1Rate = value
        }

    /**
     * Mutator: OCO2 執行条件
     */
    override var executionCondition3Value: ExecutionConditionCode?
        /**
         * Accessor: OCO2 執行条件
         */
        get() = oco2ExecutionCondition
        set(value) {
            oco2ExecutionCondition = value
        }

    /**
     * Mutator: OCO2 注文レートまたはトレール値幅
     */
    override var rate3Value: Double?
        /**
         * Accessor: OCO2 注文レートまたはトレール値幅
         */
        get() {
            // One property serves both OCO2 modes: when the OCO2 condition is TRAIL it reads
            // `oco2Trail`, otherwise `oco2Rate`, so the value shown follows the current condition.
            return if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) oco2Trail else oco2Rate
        }
        set(value) {
            // The target field is chosen by the condition at the moment of the write, so
            // `oco2ExecutionCondition` must be set first. For example, with the condition TRAIL,
            // writing 0.5 stores `oco2Trail` = 0.5 and leaves `oco2Rate` untouched.
            if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) {
                oco2Trail = value
            } else {
                oco2Rate = value
            }
        }

    /**
     * Mutator: 有効期限
     */
    override var expiration2Value: ExpirationCode?
        /**
         * Accessor: 有効期限
         */
        get() = ocoExpiration
        set(value) {
            ocoExpiration = value
        }

    /**
     * Mutator: 新規注文グループ番号
     */
    override var orderGroupNumberValue: String?
        /**
         * Accessor: 新規注文グループ番号
         */
        get() = orderGroupNumber
        set(value) {
            orderGroupNumber = value
        }

    /**
     * タイトル1を返却
     */
    override val title1: String
        get() = getLocalized("OrderNew")

    /**
     * タイトル2を返却
     */
    override val title2: String
        get() = getLocalized("OrderSettlementOCO1")

    /**
     * タイトル3を返却
     */
    override val title3: String
        get() = getLocalized("OrderSettlementOCO2")

    /**
     * 指定された補正項目の種別進行方向に応じた進行方向指標を返す
     * @param itemType 対象の補正項目
     * @return 項目種別が対象外であればnil
     */
    override fun buySellMark(itemType: OrderItemType): BuySellCode? {
        // Without a new-order side every item gets null. That makes `estimatedPL` return null and
        // the section headers fall back to the sell color.
        val n = newBuySell ?: return null

        return when (itemType) {
            // Items of the new leg, and its title, carry the new order's side unchanged.
            BUY_SELL, BUY_SELL_LABEL, EXECUTION_CONDITION1, EXECUTION_CONDITION1_LABEL, RATE1, RATE1_LABEL, ORDER_PARAMETER1, ORDER_PARAMETER1_LABEL, TITLE1 -> n
            // The OCO titles and rate items carry the reversed side; any item not listed here,
            // such as quantity, gets null.
            TITLE2, TITLE3, RATE2, EXECUTION_CONDITION3_LABEL, RATE3 -> n.reverse()
            else -> null
        }
    }

    /**
     * 指定された補正項目の執行条件を返す
     * @param itemType 対象の補正項目
     * @return 項目種別が対象外であればnil
     */
    override fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        return when (itemType) {
            RATE1 -> newExecutionCondition
            // The model stores no condition for OCO1, so its rate is always presented as a limit.
            RATE2 -> ExecutionConditionCode.LIMIT
            RATE3 -> oco2ExecutionCondition
            else -> null
        }
    }

    /**
     * 注文パラメータ2種がOCO関係の場合trueを返す
     */
    override fun isOCOOrderParameter(type: OrderItemType): Boolean {
        // Only `ORDER_PARAMETER2` is treated as an OCO parameter; every other type returns false.
        return type == ORDER_PARAMETER2
    }

    /**
     * 試算された損益を取得する
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val r = newRate
        val q = quantity
        // The side comes from `buySellMark`, so for RATE2 and RATE3 it is the reversed side of the
        // new order, and it is null when no side is set.
        val bs = buySellMark(type)

        if (r == null || q == null || bs == null) {
            return null
        }

        // Only the two OCO rates have an estimate, matching `hasEstimatedRate`; the new rate `r`
        // is the entry price and the leg's rate the exit, with the first argument true when that
        // leg's side is SELL.
        return when (type) {
            RATE2 -> {
                val oco1Rate = oco1Rate
                if (oco1Rate != null) {
                    calculateEstimatedPL(bs == BuySellCode.SELL, q, r, oco1Rate)
                } else {
                    null
                }
            }
            RATE3 -> {
                val oco2Rate = oco2Rate
                if (oco2Rate != null) {
                    calculateEstimatedPL(bs == BuySellCode.SELL, q, r, oco2Rate)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * バリデートする
     * @return バリデートに引っかかった項目のエラーメッセージ ただし数量はnilを返す
     */
    override fun validate(): String? {
        // Checks run in a fixed order (new expiration, new rate, OCO1 rate, OCO2 rate or trail,
        // OCO expiration) and only the first failure's message is returned. Quantity is not
        // checked here.
        val e = newExpiration ?: return getLocalized("OrderInvalidExpirationNew")
        val r = newRate
        // A rate fails when it is null, exactly 0.0 or NaN; a negative value passes this check.
        if (r == null || r == 0.0 || r.isNaN()) return getLocalized("OrderInvalidRateNew")
        val ro1 = oco1Rate
        if (ro1 == null || ro1 == 0.0 || ro1.isNaN()) return getLocalized("OrderInvalidOCO1RateSettlement")
        val o2ec = oco2ExecutionCondition
        // Any condition other than TRAIL, including null, makes OCO2 validate as a rate rather
        // than a trail range.
        val lr = o2ec != ExecutionConditionCode.TRAIL
        val ro2 = if (lr) oco2Rate else oco2Trail
        if (lr) {
            if (ro2 == null || ro2 == 0.0 || ro2.isNaN()) return getLocalized("OrderInvalidOCO2RateSettlement")
        } else {
            // A trail range gets its own message, so the user is told which OCO2 input was
            // missing.
            if (ro2 == null || ro2 == 0.0 || ro2.isNaN()) return getLocalized("OrderInvalidOCO2TrailRangeSettlement")
        }
        val eo = ocoExpiration
        if (eo == null) return getLocalized("OrderInvalidOCOExpiration")

        return null
    }

    /**
     * 指定セクションのタイトルを返す
     */
    override fun title(section: Int): String? {
        // Section 0 (general info) and any out-of-range section have no title.
        return when (section) {
            1 -> title1
            2 -> title2
            3 -> title3
            else -> null
        }
    }

    /**
     * 指定セクションのヘッダ文字列用カラーセットを返す
     * OCO用のセクションヘッダーは、cell colorを反転させる
     */
    override fun sectionHeaderColorSet(section: Int): ColorSet? {
        return when (section) {
            0 -> null
            1 -> {
                // Only an exact BUY gives the buy color; SELL and a null side both give the sell
                // color.
                val bs = buySellMark(OrderItemType.RATE1)

                ColorSet(Skin.tableViewSectionText, if (bs == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            2 -> {
                val bs = buySellMark(OrderItemType.RATE2)

                ColorSet(Skin.tableViewSectionText, if (bs == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            3 -> {
                val bs = buySellMark(OrderItemType.RATE3)

                ColorSet(Skin.tableViewSectionText, if (bs == BuySellCode.BUY) Skin.buy else Skin.sell)
            }
            else -> null
        }
    }

    /**
     * 試算された損益を取得する種別としてOCOの各注文レートに対応しているかを返す
     */
    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return type == RATE2 || type == RATE3
    }

    /**
     * 確認画面の行を設定する
     */
    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        // `when (true)` takes the first (section, row) branch that matches, and unmatched paths do
        // nothing. The layout here must agree with `numberOfConfirmRows`, which gives rows 0–4,
        // 0–2, 0–1 and 0–2 for sections 0–3.
        when (true) {
            indexPath.match(0, 0) -> setupOrderPowerConfirmRow(row)
            indexPath.match(0, 1) -> setupOrderDateRow(row, orderDate)
            indexPath.match(0, 2) -> setupCurrencyPairConfirmRow(row)
            indexPath.match(0, 3) -> setupOrderKindConfirmRow(row)
            indexPath.match(0, 4) -> setupQuantityConfirmRow(row, quantity)

            indexPath.match(1, 0) -> {
                val bs = buySellMark(OrderItemType.RATE1)
                setupBuySellConfirmRow(row, bs)
                // The row's side is set after the standard setup so the row is tinted for its own
                // leg.
                row.buySell = bs
            }
            indexPath.match(1, 1) -> {
                val bs = buySellMark(OrderItemType.RATE1)
                setupRateConfirmRow(row, executionCondition(OrderItemType.RATE1), rate1Value)
                row.buySell = bs
            }
            indexPath.match(1, 2) -> {
                val bs = buySellMark(OrderItemType.RATE1)
                setupExpirationConfirmRow(row, newExpiration)
                row.buySell = bs
            }

            indexPath.match(2, 0) -> {
                val bs = buySellMark(OrderItemType.RATE2)
                setupBuySellConfirmRow(row, bs)
                row.buySell = bs
            }
            indexPath.match(2, 1) -> {
                val bs = buySellMark(OrderItemType.RATE2)
                setupRateConfirmRow(row, executionCondition(OrderItemType.RATE2), rate2Value)
                row.buySell = bs
            }

            indexPath.match(3, 0) -> {
                val bs = buySellMark(OrderItemType.RATE3)
                setupBuySellConfirmRow(row, bs)
                row.buySell = bs
            }
            indexPath.match(3, 1) -> {
                val bs = buySellMark(OrderItemType.RATE3)
                setupRateConfirmRow(row, executionCondition(OrderItemType.RATE3), rate3Value)
                row.buySell = bs
            }
            // The OCO expiration row passes `isOCO = true` and, unlike the other leg rows, sets no
            // `buySell`.
            indexPath.match(3, 2) -> setupExpirationConfirmRow(row, ocoExpiration, isOCO = true)
            else -> {}
        }
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter(pageName = "order:change:ifdoco:input", channel = "order")
    }

    override fun numberOfConfirmCancelSections(): Int {
        // The cancel confirmation reuses the same section and row counts as the change
        // confirmation.
        return numberOfConfirmSections()
    }

    override fun numberOfConfirmCancelRows(section: Int): Int {
        return numberOfConfirmRows(section)
    }

    override val cancelOrderGroupNumber: String?
        get() = orderGroupNumber

    override fun setupConfirmCancelRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when (true) {
            // Only the order-kind row differs on the cancel screen, showing the kind's cancel
            // wording; every other row delegates to `setupConfirmRow`.
            indexPath.match(0, 3) -> {
                row.titleLabel?.text = getLocalized("OrderKind")
                row.valueLabel?.text = orderKind?.cancelOrderString()
            }
            else -> setupConfirmRow(row, indexPath)
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter(pageName = "order:change:ifdoco:confirm", channel = "order")
    }

    override fun confirmCancelSiteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter(pageName = "order:cancel:ifdoco:confirm", channel = "order")
    }

    /**
     * 約定履歴情報を設定
     *
     * @return 注文種別として適合していたか
     */
    override fun assignRows(rows: List<APIGetOrderHistory.Row>): Boolean {
        // History must hold exactly three rows, in the order new, OCO1, OCO2; any other count
        // returns false and leaves every field unchanged.
        if (rows.size != 3) return false

        val newRow = rows[0]
        val oco1Row = rows[1]
        val oco2Row = rows[2]

        orderDate = newRow.orderDate
        currencyPairCode = newRow.currencyPairCode
        orderGroupNumber = newRow.orderGroupNumber
        quantity = newRow.amountOfOrder
        newBuySell = newRow.buySell
        newExecutionCondition = newRow.execCondition
        // A non-null correction rate on `App` overrides the history rate. The same rule applies to
        // both OCO rates below, while the trail range always comes from history.
        newRate = App.correctionIFONewRate ?: newRow.orderRate
        newExpiration = newRow.expirationDate
        oco1Rate = App.correctionIFOSettlementRate1 ?: oco1Row.orderRate
        oco2ExecutionCondition = oco2Row.execCondition
        oco2Rate = App.correctionIFOSettlementRate2 ?: oco2Row.orderRate
        oco2Trail = oco2Row.trailRange
        // Both OCO legs share one expiration, taken from the OCO1 row; the OCO2 row's expiration
        // is not read.
        ocoExpiration = oco1Row.expirationDate

        // The order types are appended in the same new, OCO1, OCO2 order as the rows.
        orderType.add(newRow.orderPattern)
        orderType.add(oco1Row.orderPattern)
        orderType.add(oco2Row.orderPattern)

        return true
    }

    /**
     * 確認画面のセクション数を返す
     */
    override fun numberOfConfirmSections(): Int {
        // Four sections, 0 to 3, matching the section numbers used by `title`,
        // `sectionHeaderColorSet` and `setupConfirmRow`.
        return 4
    }

    override fun numberOfConfirmRows(section: Int): Int {
        // Any section outside 0–3 has zero rows.
        return when (section) {
            0 -> 5
            1 -> 3
            2 -> 2
            3 -> 3
            else -> 0
        }
    }
}
