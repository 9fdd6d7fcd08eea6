/*
 * Base model for an FX order that is being entered, corrected or cancelled. Subclasses are told
 * apart only by their runtime type, which orderKind maps to an OrderKind; the isNewOrder,
 * isSettlementOrder and other flags are derived from that kind. Most order inputs are open
 * properties whose base getters return null and whose setters discard the value, so only what a
 * subclass overrides is actually stored. fromRows picks a correction subclass from order history
 * rows and lets it fill itself through assignRows. toBundle and fromBundle carry the whole object
 * between screens by Java serialization, and the setupXxxConfirmRow helpers fill confirmation rows
 * from the current values.
 */
package jp.co.ixriria.ispeedfx.order.model

import android.os.Bundle
import java.io.Serializable
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APICancelOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.CancelOrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode.BUY
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode.SELL
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode.LIMIT
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode.MARKET
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode.STOP
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode.TRAIL
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode2
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.ColorSet
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.SettlementPositionSummary
import jp.co.ixriria.ispeedfx.order.Trail
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.order.model.Order.SettlementType.SINGLE_POSITION
import jp.co.ixriria.ispeedfx.order.model.OrderKind.*
import jp.co.ixriria.ispeedfx.order.row.OrderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

/**
 * Serializable so that toBundle can put the whole object, subclass state included, into a Bundle;
 * every field a subclass adds must also be serializable or writing the Bundle fails.
 */
open class Order : Serializable {

    companion object {

        /** 注文日時の初期値 */
        const val DEFAULT_ORDER_DATE: Long = 0L

        const val DEFAULT_TRAIL_PIPS = 50.0

        /**
         * The single Bundle key that toBundle writes and fromBundle reads; both must use the same
         * key.
         */
        const val KEY_SERIALIZED = "serializedOrder"

        /**
         * Orders start as single-position settlements, so orderKind gives the plain settlement
         * kinds until settlementType is changed to one of the SELECT values.
         */
        val DEFAULT_SETTLEMENT_TYPE: SettlementType = SettlementType.SINGLE_POSITION
        /**
         * Returns null for a null bundle, a missing key, or a stored value that is not an Order,
         * because the as? cast yields null instead of throwing.
         */
        fun fromBundle(bundle: Bundle?): Order? {
            if (bundle == null) {
                return null
            }
            return bundle.getSerializable(KEY_SERIALIZED) as? Order
        }

        /**
         * 注文一覧から注文情報のモデルを作成する
         */
        fun fromRows(rows: List<APIGetOrderHistory.Row>?): Order? {
            if (rows == null) return null
            // Works on a copy so that dropping the head row below does not change the caller's
            // list.
            val rows2 = rows.toMutableList()
            // A null or empty list yields no order at all.
            var row0 = rows2.firstOrNull() ?: return null

            // 先頭がストリーミング注文で後続の行がある場合は、後続の行を基準にする
            if (row0.orderPattern == OrderTypeCode.STREAMING && 2 <= rows2.size) {
                // Example: rows [STREAMING, SINGLE/OPEN] become [SINGLE/OPEN] and produce
                // CorrectNewLeaveOrder. A lone STREAMING row is kept and falls to the else branch,
                // which returns null.
                rows2.removeAt(0)
                row0 = rows2.first()
            }

            // SINGLE and OCO split on trade type: OPEN gives the new-order correction and any
            // other value gives the settlement correction. The IFD parents split on whether the
            // parent row is already EXEC, choosing the first-execution variants when it is. Every
            // other pattern returns null.
            return when (row0.orderPattern) {
                OrderTypeCode.SINGLE -> {
                    if (row0.tradeType == OpenCloseKbnCode.OPEN) {
                        CorrectNewLeaveOrder()
                    } else {
                        CorrectSettlementLeaveOrder()
                    }
                }
                OrderTypeCode.OCO -> {
                    if (row0.tradeType == OpenCloseKbnCode.OPEN) {
                        CorrectNewOCOOrder()
                    } else {
                        CorrectSettlementOCOOrder()
                    }
                }
                OrderTypeCode.IFD_PARENT -> {
                    if (row0.orderStatus == OrderStatusCode2.EXEC) {
                        CorrectNewIFDOrderOfFirstExecution()
                    } else {
                        CorrectNewIFDOrder()
                    }
                }
                OrderTypeCode.IFD_OCO_PARENT -> {
                    if (row0.orderStatus == OrderStatusCode2.EXEC) {
                        CorrectNewIFOOrderOfFirstExecution()
                    } else {
                        CorrectNewIFOOrder()
                    }
                }
                else -> null
            }?.apply {
                // The trimmed list is passed on, and the Boolean result is not checked, so the
                // order is returned whether or not mapping succeeded.
                assignRows(rows2)
            }
        }
    }

    /**
     * The first matching type check wins, so a class must appear above any of its supertypes to
     * get its own kind. The three settlement types give the SELECT_ variant whenever
     * settlementType is SELECT_SUMMARY or SELECT_LIST. Unlisted types give null, which makes every
     * is-flag below false.
     */
    val orderKind: OrderKind?
        get() = when {
            this is ASStreamingOrder -> AS_STREAMING_ORDER
            this is NewStreamingOrder -> NEW_STREAMING_ORDER
            this is NewLeaveOrder -> NEW_LEAVE_ORDER
            this is NewIFDOrder -> NEW_IFD
            this is NewOCOOrder -> NEW_OCO
            this is NewIFOOrder -> NEW_IFO
            this is SettlementStreamingOrder -> if (settlementType == SINGLE_POSITION) SETTLEMENT_STREAMING_ORDER else SELECT_SETTLEMENT_STREAMING_ORDER
            this is SettlementLeaveOrder -> if (settlementType == SINGLE_POSITION) SETTLEMENT_LEAVE_ORDER else SELECT_SETTLEMENT_LEAVE_ORDER
            this is SettlementOCOOrder -> if (settlementType == SINGLE_POSITION) SETTLEMENT_OCO else SELECT_SETTLEMENT_OCO_ORDER
            this is SelectSettlementOrder -> SELECT_SETTLEMENT_ORDER
            this is CorrectSettlementLeaveOrder -> CORRECT_SETTLEMENT_LEAVE_ORDER
            this is CorrectSettlementOCOOrder -> CORRECT_SETTLEMENT_OCO
            this is CorrectNewLeaveOrder -> CORRECT_NEW_LEAVE_ORDER
            this is CorrectNewIFDOrder -> CORRECT_NEW_IFD
            this is CorrectNewIFDOrderOfFirstExecution -> CORRECT_NEW_IFD_OF_FIRST_EXECUTION
            this is CorrectNewOCOOrder -> CORRECT_NEW_OCO
            this is CorrectNewIFOOrder -> CORRECT_NEW_IFO
            this is CorrectNewIFOOrderOfFirstExecution -> CORRECT_NEW_IFO_OF_FIRST_EXECUTION
            else -> null
        }

    /** 新規注文であるか否か */
    val isNewOrder: Boolean
        get() = when (orderKind) {
            // Corrections of new orders count as new orders here, while AS_STREAMING_ORDER is not
            // included.
            NEW_STREAMING_ORDER,
            NEW_LEAVE_ORDER,
            NEW_IFD,
            NEW_OCO,
            NEW_IFO,
            CORRECT_NEW_LEAVE_ORDER,
            CORRECT_NEW_IFD,
            CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            CORRECT_NEW_OCO,
            CORRECT_NEW_IFO,
            CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> true
            else -> false
        }

    /** 決済注文であるか否か */
    val isSettlementOrder: Boolean
        get() = when (orderKind) {
            // Only single-position settlement kinds are listed; the same settlement classes with a
            // SELECT settlementType report false here and true in isSelectSettlementOrder.
            SETTLEMENT_STREAMING_ORDER,
            SETTLEMENT_LEAVE_ORDER,
            SETTLEMENT_OCO,
            CORRECT_SETTLEMENT_LEAVE_ORDER,
            CORRECT_SETTLEMENT_OCO -> true
            else -> false
        }

    /** 新規複数決済注文・複数決済以下の注文であるか否か */
    val isSelectSettlementOrder: Boolean
        get() = when (orderKind) {
            SELECT_SETTLEMENT_ORDER,
            SELECT_SETTLEMENT_STREAMING_ORDER,
            SELECT_SETTLEMENT_LEAVE_ORDER,
            SELECT_SETTLEMENT_OCO_ORDER -> true
            else -> false
        }

    /** 修正注文であるか否か */
    val isCorrectOrder: Boolean
        get() = when (orderKind) {
            // Every CORRECT_ kind, so a correction is also reported as new or settlement by the
            // flags above.
            CORRECT_SETTLEMENT_LEAVE_ORDER,
            CORRECT_SETTLEMENT_OCO,
            CORRECT_NEW_LEAVE_ORDER,
            CORRECT_NEW_IFD,
            CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            CORRECT_NEW_OCO,
            CORRECT_NEW_IFO,
            CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> true
            else -> false
        }

    /** 数量・1000通貨単位・スリッページの保存値を共有する注文か否か */
    val isSharedQuantityOrder: Boolean
        get() = when (orderKind) {
            // Corrections and settlements are left out, so the currencyPairCode setter gives them
            // master values rather than the saved quantity, 1000-unit flag and slippage.
            NEW_STREAMING_ORDER,
            NEW_LEAVE_ORDER,
            NEW_IFD,
            NEW_OCO,
            NEW_IFO,
            AS_STREAMING_ORDER -> true
            else -> false
        }

    /**
     * Zero means no order date is known; orderDateValue maps null back to this value, so orderDate
     * never holds null.
     */
    var orderDate: Long = DEFAULT_ORDER_DATE

    var settlementType: SettlementType = DEFAULT_SETTLEMENT_TYPE

    open var orderDateValue: Long?
        get() = orderDate
        set(value) { orderDate = value ?: DEFAULT_ORDER_DATE }

    /**
     * Stays null until a currency pair with master parameters is set.
     */
    var is1000: Boolean? = null

    /**
     * 通貨ペアを設定すると、保存済みの入力値またはマスタの値で
     * 数量・スリッページ・利益確定/損切りの設定を初期化する
     */
    open var currencyPairCode: Int? = null
        set(value) {
            // The pair code is stored even when it has no master parameters; in that case every
            // other input keeps its previous value.
            field = value

            // マスタの値で更新する
            value?.custParameter()?.let { param ->

                val orderKey = ""

                // 保存済みの値があれば読み込む
                val savedOrderParam = App.orderParams[orderKey]
                // Saved quantity, 1000-unit flag and slippage are used only by shared-quantity
                // kinds, and only when a saved entry exists.
                if (isSharedQuantityOrder && savedOrderParam != null) {
                    quantityValue = savedOrderParam.quantity
                    is1000 = savedOrderParam.is1000
                    slippageValue = savedOrderParam.slippage
                } else {
                    quantityValue = param.quantity
                    // True when the master quantity is not a multiple of 10000, e.g. 1000 % 10000
                    // = 1000 gives true, while 20000 % 10000 = 0 gives false.
                    is1000 = param.quantity % 10000 != 0
                    slippageValue = param.slippage
                }

                // 共通リセットするもの
                profitEnabledValue = App.savedOrderForm.profitEnabled
                    ?: param.profitEnabled
                // Unlike quantity, these four apply to every kind: a saved form value wins
                // whenever it is non-null, including false or 0.0, and the master value is used
                // only when the saved one is null.
                lossEnabledValue = App.savedOrderForm.lossEnabled
                    ?: param.lossEnabled
                profitWidthValue = App.savedOrderForm.profitWidth
                    ?: param.profitWidth
                lossWidthValue = App.savedOrderForm.lossWidth
                    ?: param.lossWidth
            }
        }

    /**
     * Uses the date passed in rather than orderDate; a null date shows illegalValueString.
     */
    fun setupOrderDateRow(row: OrderConfirmInfoRow, orderDate: Long?) {
        row.titleLabel?.text = "OrderDate".localized
        row.valueLabel?.text = orderDate?.toStringYMDHM() ?: illegalValueString
    }

    /**
     * The numeric label is written only when margin info exists and its order power can be
     * formatted with commas; otherwise it is left as it was.
     */
    fun setupOrderPowerConfirmRow(row: OrderConfirmInfoRow) {
        row.titleLabel?.text = "OrderPower".localized
        App.accountMarginInfo?.let { marginInfo ->
            marginInfo.orderPower.comma?.let { comma ->
                row.numericValueLabel?.text = "$comma ${Def.BOOK_CCY_NAME}"
            }
        }
    }

    /**
     * The value label is left untouched when no pair or symbol is found.
     */
    fun setupCurrencyPairConfirmRow(row: OrderConfirmInfoRow) {
        row.titleLabel?.text = "Symbol".localized
        currencyPairCode?.symbol()?.let {
            row.valueLabel?.text = it.name
        }
    }

    fun setupCurrencyPairBuySellConfirmRow(row: OrderConfirmInfoRow) {
        row.titleLabel?.text = "SymbolBuySell".localized
        // A summary list takes precedence, and only one of the two lists is handed to the row.
        if (positionsSummaryValue != null) {
            row.positionsSummaryValue = positionsSummaryValue
        } else {
            row.positionsValue = positionsValue
        }
    }

    fun setupOrderKindConfirmRow(row: OrderConfirmInfoRow) {
        row.titleLabel?.text = "OrderKind".localized
        orderKind?.let {
            row.valueLabel?.text = it.labelString()
        }
    }

    /**
     * BUY and SELL get their skin colours and any other code is neutral; with a null side only the
     * title is set.
     */
    fun setupBuySellConfirmRow(row: OrderConfirmInfoRow, buySell: BuySellCode?) {
        row.titleLabel?.text = "BuySell".localized
        buySell?.let {
            row.valueLabel?.text = it.labelString
            row.valueLabel?.setTextColor(
                when (it) {
                    BUY -> Skin.buy
                    SELL -> Skin.sell
                    else -> Skin.neutral
                }
            )
        }
    }

    /**
     * The label is filled only when quantityValue and currencyPairCode are both set.
     */
    fun setupQuantityConfirmRow(row: OrderConfirmInfoRow, quantity: Int?) {
        row.titleLabel?.text = "Quantity".localized
        quantityValue?.toInt()?.let {
            if (currencyPairCode != null) {
                row.valueLabel?.text = it.comma
            }
        }
    }

    /**
     * Nothing, not even the title, is set when the pair has no symbol or the condition is null or
     * unlisted. MARKET, LIMIT and STOP show the value as a price formatted for the pair, and TRAIL
     * shows it as a trail width in pips.
     */
    fun setupRateConfirmRow(row: OrderConfirmInfoRow, executionCondition: ExecutionConditionCode?, value: Double?) {
        currencyPairCode?.let { code ->
            code.symbol()?.let { pair ->
                when (executionCondition) {
                    MARKET, LIMIT, STOP -> {
                        row.titleLabel?.text = "OrderExecutionConditionAndRate".localized
                        row.numericValueLabel?.text = "${executionCondition?.labelString} ${pair.formatPrice(value)}"
                    }
                    TRAIL -> {
                        row.titleLabel?.text = "OrderExecutionConditionAndTrail".localized
                        row.numericValueLabel?.text = "${executionCondition?.labelString} ${Trail.format(value)} ${"Pips".localized}"
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Same branching as setupRateConfirmRow, but the value is already in pips and is shown with
     * one decimal; a null value shows illegalValueString.
     */
    fun setupPipsConfirmRow(row: OrderConfirmInfoRow, executionCondition: ExecutionConditionCode?, value: Double?) {
        currencyPairCode?.let { code ->
            code.symbol()?.let {
                when (executionCondition) {
                    MARKET, LIMIT, STOP -> {
                        row.titleLabel?.text = "OrderExecutionConditionAndPips".localized
                        val pips = value?.format(1, false) ?: illegalValueString
                        row.numericValueLabel?.text = "${executionCondition?.labelString} $pips ${"Pips".localized}"
                    }
                    TRAIL -> {
                        row.titleLabel?.text = "OrderExecutionConditionAndTrail".localized
                        row.numericValueLabel?.text = "${executionCondition?.labelString} ${Trail.format(value)} ${"Pips".localized}"
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * isOCO only changes which title key is localized.
     */
    fun setupExpirationConfirmRow(row: OrderConfirmInfoRow, expiration: ExpirationCode?, isOCO: Boolean = false) {
        val key = if (isOCO) "OrderOCOExpiration" else "OrderExpiration"
        row.titleLabel?.text = key.localized
        expiration?.let {
            row.numericValueLabel?.text = it.labelString
        }
    }

    /**
     * The label is filled, with one decimal, only when slippageValue and currencyPairCode are both
     * set.
     */
    fun setupSlippageConfirmRow(row: OrderConfirmInfoRow, slippage: Double?) {
        row.titleLabel?.text = "Slippage".localized
        slippageValue?.toDouble()?.let {
            if (currencyPairCode != null) {
                row.valueLabel?.text = it.format(1)
            }
        }
    }

    /**
     * Hook for subclasses to adjust an entry-form row; the base does nothing.
     */
    open fun onSetupOrderRow(row: OrderRow, itemType: OrderItemType) {
        // do nothing
    }

    /** 注文可能額と証拠金から注文可能数量を計算する */
    open fun calculateOrderableQuantity(margin: Double): Long {
        // Returns 0 when there is no pair, symbol or margin info. Zero or NaN margin also returns
        // 0, which keeps the division below from producing Infinity or NaN.
        currencyPairCode?.let { code ->
            code.symbol()?.let { pair ->
                val marginInfo = App.accountMarginInfo ?: run {
                    // ない場合は注文可能数量 0 にする
                    return 0
                }

                if (margin == 0.0 || margin.isNaN()) {
                    return 0
                }
                // 注文可能額を証拠金で割って切り捨て、取引単位を掛ける
                val roundDownQuantity = NGMath.roundDown(marginInfo.orderPower / margin).toLong() * pair.tradeUnit

                // 最大数量以下かつ0以上に収める
                return Math.max(Math.min(pair.maximumQuantity.toLong(), roundDownQuantity), 0L)
            }
        }
        return 0
    }

    /** 入力の検証結果を返す。基底クラスでは常に空文字 */
    open fun validate(): String? {
        return ""
    }

    /**
     * Subclasses that can be sent as an order override this; the base has nothing to execute.
     */
    open fun createExecutionOrderAPI(): API? {
        return null
    }

    /**
     * Builds a cancel request only when cancelOrderGroupNumber is non-null. Its base getter
     * returns null, so classes that do not override it get no cancel API.
     */
    open fun createCancelOrderAPI(): API? {
        return cancelOrderGroupNumber?.let { cancelOrderGroupNumber ->
            APICancelOrder(
                orderGroupNumber = cancelOrderGroupNumber
                , orderType = orderType
            )
        }
    }

    /**
     * Chooses the cancel type from the runtime class; any class not listed passes a null type to
     * APICancelOrder.
     */
    private val orderType: CancelOrderTypeCode?
        get() = when (this) {
            is CorrectNewLeaveOrder, is CorrectSettlementLeaveOrder -> CancelOrderTypeCode.LEAVE
            is BaseCorrectNewIFDOrder -> CancelOrderTypeCode.IFD
            is CorrectOCOOrder -> CancelOrderTypeCode.OCO
            is BaseCorrectNewIFOOrder -> CancelOrderTypeCode.IFDOCO
            else -> null
        }

    /**
     * Per-order limit for subclasses to supply; the orderable quantity calculation above uses the
     * pair's own maximum instead.
     */
    open val maximumQuantity: Int?
        get() = null
    open fun sectionHeaderColorSet(section: Int): ColorSet? {
        return null
    }

    open fun title(section: Int): String? {
        return null
    }

    open val title1: String?
        get() = null
    open val title2: String?
        get() = null
    open val title3: String?
        get() = null

    /**
     * The confirmation screen is a sectioned table: section and row counts from these methods,
     * then setupConfirmRow per IndexPath. The base reports zero sections, so nothing is shown
     * unless a subclass overrides them.
     */
    open fun numberOfConfirmSections(): Int = 0

    open fun numberOfConfirmRows(section: Int): Int = 0

    open fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        // do nothing
    }

    /**
     * Same table contract for the cancel confirmation screen; the base reports zero sections.
     */
    open fun numberOfConfirmCancelSections(): Int = 0

    open fun numberOfConfirmCancelRows(section: Int): Int = 0

    open fun setupConfirmCancelRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        // do nothing
    }

    open fun estimatedPL(itemType: OrderItemType): Double? {
        // do nothing
        return null
    }

    /**
     * Example: buying 10000 at 110.00 and settling at 110.50 gives 0.50 * 10000 = 5000; the same
     * trade as a sell gives -5000.
     */
    fun calculateEstimatedPL(isBuy: Boolean, quantity: Int, newRate: Double, settlementRate: Double): Double {
        return (settlementRate - newRate) * quantity * (if (isBuy) 1.0 else -1.0)
    }

    open fun executionCondition(itemType: OrderItemType): ExecutionConditionCode? {
        // do nothing
        return null
    }

    /**
     * These value properties store nothing in the base, so the currencyPairCode setter and the
     * init block change state only in subclasses that override them.
     */
    open var slippageValue: Double?
        get() = null
        set(value) {}
    open var quantityValue: Int?
        get() = null
        set(value) {}

    /** OCO注文のパラメータであるか否か。判定は各サブクラスで実装する */
    open fun isOCOOrderParameter(itemType: OrderItemType): Boolean {
        // do nothing
        return false
    }

    open var rate1Value: Double?
        get() = null
        set(value) {}
    open var rate2Value: Double?
        get() = null
        set(value) {}
    open var rate3Value: Double?
        get() = null
        set(value) {}

    open var executionCondition1Value: ExecutionConditionCode?
        get() = null
        set(value) {}
    open var executionCondition2Value: ExecutionConditionCode?
        get() = null
        set(value) {}
    open var executionCondition3Value: ExecutionConditionCode?
        get() = null
        set(value) {}

    open var expiration1Value: ExpirationCode?
        get() = null
        set(value) {}
    open var expiration2Value: ExpirationCode?
        get() = null
        set(value) {}

    /** OCOパターンは各OCO注文クラスごとに保持している */
    open var ocoPatternValue: OCOPattern?
        get() = null
        set(value) {}

    /** 損切りを有効にするか否か。各注文クラスで実装する */
    open var lossEnabledValue: Boolean?
        get() = null
        set(value) {}

    /** 損切り幅。各注文クラスで実装する */
    open var lossWidthValue: Double?
        get() = null
        set(value) {}

    /** 利益確定を有効にするか否か。各注文クラスで実装する */
    open var profitEnabledValue: Boolean?
        get() = null
        set(value) {}

    /** 利益確定幅。各注文クラスで実装する */
    open var profitWidthValue: Double?
        get() = null
        set(value) {}

    open var buySellValue: BuySellCode?
        get() = null
        set(value) {}

    open var orderGroupNumberValue: String?
        get() = null
        set(value) {}
    /**
     * Group number used by createCancelOrderAPI; with the base null getter no cancel request is
     * built.
     */
    open val cancelOrderGroupNumber: String?
        get() = null

    /**
     * setupCurrencyPairBuySellConfirmRow prefers this summary list over positionsValue when both
     * are set.
     */
    open var positionsSummaryValue: List<SettlementPositionSummary>?
        get() = null
        set(value) {}
    open var positionsValue: List<SettlementPosition>?
        get() = null
        set(value) {}

    /** 売買区分と取引期限を設定値で初期化する */
    init {
        // This runs inside the base constructor, so an overriding setter runs before its
        // subclass's own property initializers, and those initializers run later and can replace
        // the values set here.
        val preferences = App.preferences

        // 売買区分に初期値設定
        buySellValue = preferences.defaultBuySell
        // 取引期限に初期値設定
        expiration1Value = preferences.defaultExpiration
        // Both expirations start from the same preference default.
        expiration2Value = preferences.defaultExpiration
    }

    /**
     * Stores the object itself under KEY_SERIALIZED; fromBundle reads it back.
     */
    open fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(KEY_SERIALIZED, this@Order)
        }
    }

    /**
     * 注文行から注文情報のモデルに行ごとの値を設定する
     *
     * @return マッピングが成功したらtrue
     */
    open fun assignRows(rows: List<APIGetOrderHistory.Row>): Boolean {
        // Subclasses built by fromRows override this to copy row values into their fields; the
        // base maps nothing and reports failure.
        return false
    }

    /**
     * Analytics parameter hooks; all three return null in the base.
     */
    open fun confirmSiteCatalyst(): SiteCatalystParameter? {
        // do nothing
        return null
    }

    open fun confirmCancelSiteCatalyst(): SiteCatalystParameter? {
        // do nothing
        return null
    }

    open fun siteCatalyst(): SiteCatalystParameter? {
        // do nothing
        return null
    }

    /**
     * The base never has an estimated rate for any item.
     */
    open fun hasEstimatedRate(itemType: OrderItemType): Boolean = false

    /** 売買マーク。各注文クラスで実装する */
    open fun buySellMark(itemType: OrderItemType): BuySellCode? = null

    /**
     * orderKind only tells SINGLE_POSITION apart from the other two; both SELECT values give the
     * same SELECT_ kinds.
     */
    enum class SettlementType {
        SINGLE_POSITION,
        SELECT_SUMMARY,
        SELECT_LIST
    }
}
