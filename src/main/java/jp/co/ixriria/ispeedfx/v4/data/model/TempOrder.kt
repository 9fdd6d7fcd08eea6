/*
 * Holds the order being edited as one immutable snapshot and turns it into the concrete Order
 * request for a given OrderKind. Each edit goes through a copy-returning method such as
 * replaceBuySellCode, the replaceNew* methods or resetBuySellCode, and each copy recomputes the
 * derived quantity and settlementLineCount. These methods change the kind, the execution
 * conditions and the visibility and values of the chart lines in OrderLinesState together. Getters
 * derive the new or position rate and the trailing-stop rate from the current kind, lines and
 * side. toOrder then reads those same fields per kind, and the companion builds the first snapshot
 * from stored order parameters.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.SettlementPositionSummary
import jp.co.ixriria.ispeedfx.order.model.ASStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFDOrderOfFirstExecution
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFOOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewIFOOrderOfFirstExecution
import jp.co.ixriria.ispeedfx.order.model.CorrectNewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectNewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectSettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.CorrectSettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.NewIFOOrder
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.NewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.util.OrderLogic

/**
 * Every field is optional or defaulted, so a snapshot can be partly filled while the user edits.
 * Only the constructor parameters take part in equals, hashCode and copy. The body properties
 * quantity and settlementLineCount are recomputed whenever copy runs the constructor again.
 */
data class TempOrder(
    val currencyPairCode: Int? = null,
    val orderKind: OrderKind? = null,
    val quantityLots: Int? = null,
    val orderUnitKbnCode: OrderUnitKbnCode? = null,
    val orderDate: Long? = null,
    val settlementType: Order.SettlementType? = null,
    val buySellCode: BuySellCode? = null,
    val orderLinesState: OrderLinesState = OrderLinesState(),
    val newExecutionCondition: ExecutionConditionCode? = null,
    val settlementExecutionCondition: ExecutionConditionCode? = null,
    val oco2ExecutionCondition: ExecutionConditionCode? = null,
    val newExpiration: ExpirationCode? = null,
    val settlementExpiration: ExpirationCode? = null,
    val slippage: Double? = null,
    val maximumQuantity: Int? = null,
    val ocoPattern: OCOPattern? = null,
    val positions: List<SettlementPosition>? = null,
    val positionSummary: List<SettlementPositionSummary>? = null,
    val orderGroupNumber: String? = null,
    val profitWidth: Double? = null,
    val lossWidth: Double? = null,
    val profitEnabled: Boolean? = null,
    val lossEnabled: Boolean? = null,
    val fromChart: Boolean = false,
    val isMulti: Boolean = false,
    val positionRate: Double? = null,
    val orderType: List<OrderTypeCode> = arrayListOf(),
    val isReplace: Boolean = false
) {
    /**
     * Yields null unless both lot count and unit are set. For example, 3 lots with a unit of 1000
     * gives 3000. The value is fixed at construction, so it changes only through copy.
     */
    val quantity = if (quantityLots != null && orderUnitKbnCode != null) {
        quantityLots * orderUnitKbnCode.units
    } else {
        null
    }

    /**
     * Evaluated once from the orderKind parameter, so it stays in step with the kind only because
     * every kind change goes through copy.
     */
    val settlementLineCount = getSettlementLineCount(orderKind)

    val initialSettlementLimitRate: Double
        get() = getInitialSettlementValue(requireNotNull(currencyPairCode), ExecutionConditionCode.LIMIT, orderLinesState.newRate.value)

    /**
     * Same lookup as initialSettlementLimitRate, with STOP in place of LIMIT and the same new-rate
     * line as base.
     */
    val initialSettlementStopLossRate: Double
        get() = getInitialSettlementValue(requireNotNull(currencyPairCode), ExecutionConditionCode.STOP, orderLinesState.newRate.value)

    /**
     * Same lookup with TRAIL; the result seeds the trail line, not a price.
     */
    val initialTrail: Double
        get() = getInitialSettlementValue(requireNotNull(currencyPairCode), ExecutionConditionCode.TRAIL, orderLinesState.newRate.value)

    /**
     * 新規建注文時のレート
     * 決済・返済注文時のポジションレート
     */
    fun getNewOrPositionRate(): Double? {
        // New-order kinds, including first-execution corrections, take the rate from the new-rate
        // line. Settlement kinds and the plain CORRECT_NEW_IFD/IFO corrections take the rate of
        // the first selected position, and any further positions are ignored. Every other kind,
        // and a null kind, returns null.
        return when (orderKind) {
            OrderKind.AS_STREAMING_ORDER,
            OrderKind.NEW_STREAMING_ORDER,
            OrderKind.NEW_LEAVE_ORDER,
            OrderKind.NEW_IFD,
            OrderKind.NEW_OCO,
            OrderKind.NEW_IFO,
            OrderKind.CORRECT_NEW_LEAVE_ORDER,
            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> orderLinesState.newRate.value
            // Null here too when positions is null or empty.
            OrderKind.SETTLEMENT_STREAMING_ORDER,
            OrderKind.SETTLEMENT_LEAVE_ORDER,
            OrderKind.SETTLEMENT_OCO,
            OrderKind.SELECT_SETTLEMENT_ORDER,
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER,
            OrderKind.CORRECT_NEW_IFD,
            OrderKind.CORRECT_NEW_IFO,
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.CORRECT_SETTLEMENT_OCO -> positions?.firstOrNull()?.position?.rate
            else -> null
        }
    }

    /**
     * Computed on each read from the base rate of getNewOrPositionRate, the trail line and
     * buySellCode, then passed through getTrailingStopRate.
     */
    val trailRate: Double?
        get() = when (orderKind) {
            // Only the kinds listed here can produce a trail rate; any other kind returns null
            // without looking at the lines.
            OrderKind.NEW_IFD,
            OrderKind.NEW_IFO,
            OrderKind.CORRECT_NEW_LEAVE_ORDER,
            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
            OrderKind.SETTLEMENT_STREAMING_ORDER,
            OrderKind.SETTLEMENT_LEAVE_ORDER,
            OrderKind.SETTLEMENT_OCO,
            OrderKind.SELECT_SETTLEMENT_ORDER,
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER,
            OrderKind.CORRECT_NEW_IFD,
            OrderKind.CORRECT_NEW_IFO,
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.CORRECT_SETTLEMENT_OCO,
            OrderKind.CORRECT_NEW_OCO -> getNewOrPositionRate()?.let { rate ->
                currencyPairCode?.let { symbol(it) }?.let { symbol ->
                    val pipUnit = symbol.pipUnit
                    // IFD and IFO hold the new order's side and trail its settlement, so the side
                    // goes as is; the other kinds hold the side of the trailing order itself, so it
                    // is reversed. The result is null if the base rate, the symbol or buySellCode
                    // is missing.
                    buySellCode?.let {
                        val side = when (orderKind) {
                            OrderKind.NEW_IFD, OrderKind.NEW_IFO,
                            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION, OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
                            OrderKind.CORRECT_NEW_IFD, OrderKind.CORRECT_NEW_IFO -> it
                            else -> it.reverse()
                        }
                        // Uses the trail line value in pips; the conversion to a price distance
                        // happens in getTrailingStopRate.
                        getTrailingStopRate(rate, orderLinesState.trail.value, side)
                    }
                }
            }
            else -> null
        }

    /**
     * トレール指値を取得する
     * @param peakRate 基準となるレート
     * @param trail トレール
     * @param buySellCode 売買区分
     */
    fun getTrailingStopRate(
        peakRate: Double,
        trail: Double,
        buySellCode: BuySellCode
    ): Double? = currencyPairCode?.let symbol@ {
        // The labelled let lets a failed symbol lookup return null from the whole expression
        // instead of throwing.
        val symbol = symbol(currencyPairCode) ?: return@symbol null
        val pipUnit = symbol.pipUnit
        // Converts the trail from pips to a price distance and never goes below one pip. With a
        // pipUnit of 0.01, a trail of 5 gives 0.05, and a trail of 0 still gives 0.01.
        val t = (trail * pipUnit).coerceAtLeast(pipUnit)
        // This when has no else branch, so it compiles only because BUY and SELL cover every
        // BuySellCode value.
        when(buySellCode){
            // A buy-side stop sits below the peak and a sell-side stop above it. With peak 150.00
            // and t 0.05, BUY gives 149.95 and SELL gives 150.05.
            BuySellCode.BUY -> peakRate - t
            BuySellCode.SELL -> peakRate + t
        }
    }

    /**
     * Returns how many settlement lines a kind draws. It is 1 for IFD and single-settlement kinds
     * and 2 for IFO and OCO-settlement kinds. Every other kind, including null, gets 0. The
     * property initializer and the replaceNew* methods use it for the line count they pass to the
     * visibility setters.
     */
    fun getSettlementLineCount(orderKind: OrderKind?): Int {
        return when (orderKind) {
            OrderKind.NEW_IFD,
            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            OrderKind.SETTLEMENT_STREAMING_ORDER,
            OrderKind.SETTLEMENT_LEAVE_ORDER,
            OrderKind.SELECT_SETTLEMENT_ORDER,
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.CORRECT_NEW_IFD,
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER -> 1
            OrderKind.NEW_IFO,
            OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
            OrderKind.SETTLEMENT_OCO,
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER,
            OrderKind.CORRECT_NEW_IFO,
            OrderKind.CORRECT_SETTLEMENT_OCO -> 2
            else -> 0
        }
    }

    /**
     * The side change decides the new-order execution condition from the side, the current market
     * rate and the new-rate line. The same value is written both into the lines state and into
     * newExecutionCondition so the two never disagree. newRateVisible defaults to false, so the
     * new-rate line is hidden unless the caller asks for it.
     */
    fun replaceBuySellCode(buySellCode: BuySellCode, currentRate: Double, newRateVisible: Boolean = false): TempOrder {
        val newLimitOrStopLoss = OrderLogic.getNewLimitOrStopLoss(buySellCode, currentRate, orderLinesState.newRate.value)

        return copy(
            buySellCode = buySellCode,
            orderLinesState = orderLinesState
                .replaceNewRateVisible(newRateVisible)
                .replaceNewRateExecutionCondition(newLimitOrStopLoss),
            newExecutionCondition = newLimitOrStopLoss
        )
    }

    /**
     * Clears the side and its derived execution condition together but leaves the line state as it
     * is.
     */
    fun resetBuySellCode(): TempOrder {
        return copy(
            buySellCode = null,
            newExecutionCondition = null
        )
    }

    /**
     * Falls back to the 1000 unit when none is chosen. toOrder compares the raw field, so its
     * is1000 is false for a null unit.
     */
    val orderUnitKbnCodeOrDefault: OrderUnitKbnCode
        get() = orderUnitKbnCode ?: OrderUnitKbnCode.TRADE_UNIT_1000

    /**
     * The orderKind parameter shadows the property, and the dispatch below uses the parameter, so
     * the snapshot can be built as a kind other than its own.
     */
    fun toOrder(orderKind: OrderKind): Order {
        // Only LIMIT and STOP map to a price line. For TRAIL or a null condition this is null, and
        // the trail travels separately as the trail line value.
        val settlementRate = when (settlementExecutionCondition) {
            ExecutionConditionCode.LIMIT -> orderLinesState.settlementLimitRate.value
            ExecutionConditionCode.STOP -> orderLinesState.settlementStopLossRate.value
            else -> null
        }

        // Each branch creates a fresh Order and fills it inside also. A missing required field
        // throws ClassCastException, a missing orderDate becomes 0, and a missing settlementType
        // becomes Order.DEFAULT_SETTLEMENT_TYPE.
        return when (orderKind) {
            // Streaming orders require slippage and send the new-rate line as the reference rate.
            OrderKind.AS_STREAMING_ORDER -> {
                ASStreamingOrder().also {
                    it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                    it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                    it.orderDate = orderDate ?: 0
                    it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                    it.slippage = slippage ?: throw ClassCastException()
                    it.quantity = quantity ?: throw ClassCastException()
                    it.buySell = buySellCode ?: throw ClassCastException()
                    it.rate = orderLinesState.newRate.value
                }
            }
            // Same field set as AS_STREAMING_ORDER, written to the NewStreamingOrder type.
            OrderKind.NEW_STREAMING_ORDER -> NewStreamingOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.slippage = slippage ?: throw ClassCastException()
                it.quantity = quantity ?: throw ClassCastException()
                it.buySell = buySellCode ?: throw ClassCastException()
                it.rate = orderLinesState.newRate.value
            }
            // A leave order needs an execution condition and an expiration but no slippage;
            // orderGroupNumber may stay null.
            OrderKind.NEW_LEAVE_ORDER -> NewLeaveOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.buySell = buySellCode ?: throw ClassCastException()
                it.executionCondition = newExecutionCondition ?: throw ClassCastException()
                it.rate = orderLinesState.newRate.value
                it.expiration = newExpiration ?: throw ClassCastException()
                it.orderGroupNumber = orderGroupNumber
            }
            // Carries both settlementRate and settlementTrail. For a TRAIL settlement the rate is
            // null and only the trail is meaningful.
            OrderKind.NEW_IFD -> NewIFDOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.newBuySell = buySellCode ?: throw ClassCastException()
                it.newExecutionCondition = newExecutionCondition ?: throw ClassCastException()
                it.newRate = orderLinesState.newRate.value
                it.newExpiration = newExpiration ?: throw ClassCastException()
                it.settlementExecutionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.settlementExpiration = settlementExpiration ?: throw ClassCastException()
                it.settlementTrail = orderLinesState.trail.value
                it.settlementRate = settlementRate
                it.fromChart = this.fromChart
                it.orderGroupNumber = this.orderGroupNumber
            }
            // No side is sent. The OCO pattern and both new OCO lines define the two legs, and
            // newExpiration serves as the OCO expiration.
            OrderKind.NEW_OCO -> NewOCOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.ocoPattern = ocoPattern ?: throw ClassCastException()
                it.oco1Rate = orderLinesState.newOco1Rate.value
                it.oco2Rate = orderLinesState.newOco2Rate.value
                it.ocoExpiration = newExpiration ?: throw ClassCastException()
            }
            // The two settlement legs come from the settlement OCO lines, with the trail as the
            // second leg's trail. fromChart is always true here, whatever the field holds.
            OrderKind.NEW_IFO -> NewIFOOrder().also { o ->
                o.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                o.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                o.orderDate = orderDate ?: 0
                o.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                o.quantity = quantity ?: throw ClassCastException()
                o.newBuySell = buySellCode ?: throw ClassCastException()
                o.newExecutionCondition = newExecutionCondition ?: throw ClassCastException()
                o.newRate = orderLinesState.newRate.value
                o.oco1Rate = orderLinesState.settlementOco1Rate.value
                o.oco2ExecutionCondition = oco2ExecutionCondition ?: throw ClassCastException()
                o.oco2Rate = orderLinesState.settlementOco2Rate.value
                o.oco2Trail = orderLinesState.trail.value
                o.newExpiration = newExpiration ?: throw ClassCastException()
                o.ocoExpiration = settlementExpiration ?: throw ClassCastException()
                o.fromChart = true
                o.orderGroupNumber = this.orderGroupNumber
            }
            // Besides the leave fields this sends the trail line and positionRate; positionRate
            // may be null.
            OrderKind.CORRECT_NEW_LEAVE_ORDER -> CorrectNewLeaveOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.buySell = buySellCode ?: throw ClassCastException()
                it.executionCondition = newExecutionCondition ?: throw ClassCastException()
                it.rate = orderLinesState.newRate.value
                it.trail = orderLinesState.trail.value
                it.positionRate = positionRate
                it.expiration = newExpiration ?: throw ClassCastException()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // The new condition and new expiration are not sent. settlementExpiration may be null,
            // while orderType and positions are copied into new mutable lists, and positions may
            // also be null.
            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> CorrectNewIFDOrderOfFirstExecution().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.newBuySell = buySellCode ?: throw ClassCastException()
                it.newRate = orderLinesState.newRate.value
                it.settlementExecutionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.settlementRate = settlementRate
                it.settlementTrail = orderLinesState.trail.value
                it.settlementExpiration = settlementExpiration
                it.orderType = orderType.toMutableList()
                it.positions = positions?.toMutableList()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // Unlike NEW_IFO, the OCO legs here read the settlement limit and stop-loss lines
            // rather than the settlement OCO lines.
            OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> CorrectNewIFOOrderOfFirstExecution().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.orderGroupNumber = this.orderGroupNumber
                it.quantity = quantity ?: throw ClassCastException()
                it.newBuySell = buySellCode ?: throw ClassCastException()
                it.newRate = orderLinesState.newRate.value
                it.oco1Rate = orderLinesState.settlementLimitRate.value
                it.oco2ExecutionCondition = oco2ExecutionCondition ?: throw ClassCastException()
                it.oco2Rate = orderLinesState.settlementStopLossRate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions?.toMutableList()
            }
            // Settlement streaming orders cannot be built from a snapshot and always throw.
            OrderKind.SETTLEMENT_STREAMING_ORDER -> throw UnsupportedOperationException()
            // A settlement sends no side but requires the selected positions; the rate follows
            // settlementRate, so it is null for TRAIL.
            OrderKind.SETTLEMENT_LEAVE_ORDER -> SettlementLeaveOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.executionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.rate = settlementRate
                it.trail = orderLinesState.trail.value
                it.expiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions ?: throw ClassCastException()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // oco2ExecutionCondition passes through even when null; positions and expiration are
            // required.
            OrderKind.SETTLEMENT_OCO -> SettlementOCOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.oco2ExecutionCondition = oco2ExecutionCondition
                it.oco1Rate = orderLinesState.settlementOco1Rate.value
                it.oco2Rate = orderLinesState.settlementOco2Rate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions ?: throw ClassCastException()
                it.fromChart = true
                it.orderGroupNumber = this.orderGroupNumber
            }
            // Both select-settlement kinds without a leave or OCO form are unsupported and throw.
            OrderKind.SELECT_SETTLEMENT_ORDER -> throw UnsupportedOperationException()
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER -> throw UnsupportedOperationException()
            // Picks its own rate instead of using settlementRate. A TRAIL condition sends the
            // trail value as the rate, and any other condition throws. orderGroupNumber is not
            // set.
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER -> SettlementLeaveOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.executionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.rate = when (settlementExecutionCondition) {
                    ExecutionConditionCode.LIMIT -> orderLinesState.settlementLimitRate.value
                    ExecutionConditionCode.STOP -> orderLinesState.settlementStopLossRate.value
                    ExecutionConditionCode.TRAIL -> orderLinesState.trail.value
                    else -> throw ClassCastException()
                }
                it.trail = orderLinesState.trail.value
                it.expiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions ?: throw ClassCastException()
            }
            // Same fields as SETTLEMENT_OCO except orderGroupNumber, which is not set.
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> SettlementOCOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.oco1Rate = orderLinesState.settlementOco1Rate.value
                it.oco2ExecutionCondition = oco2ExecutionCondition
                it.oco2Rate = orderLinesState.settlementOco2Rate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions ?: throw ClassCastException()
                it.fromChart = true
            }
            // Like NEW_IFD but also sends orderType. settlementExpiration may be null and
            // fromChart is not set.
            OrderKind.CORRECT_NEW_IFD -> CorrectNewIFDOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.newBuySell = buySellCode ?: throw ClassCastException()
                it.newExecutionCondition = newExecutionCondition ?: throw ClassCastException()
                it.newRate = orderLinesState.newRate.value
                it.newExpiration = newExpiration ?: throw ClassCastException()
                it.settlementExecutionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.settlementRate = settlementRate
                it.settlementTrail = orderLinesState.trail.value
                it.settlementExpiration = settlementExpiration
                it.orderType = orderType.toMutableList()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // Like CORRECT_NEW_IFO_OF_FIRST_EXECUTION for the OCO legs but also requires the new
            // condition and new expiration; positions are not sent.
            OrderKind.CORRECT_NEW_IFO -> CorrectNewIFOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.orderGroupNumber = this.orderGroupNumber
                it.quantity = quantity ?: throw ClassCastException()
                it.newBuySell = buySellCode ?: throw ClassCastException()
                it.newExecutionCondition = newExecutionCondition ?: throw ClassCastException()
                it.newRate = orderLinesState.newRate.value
                it.newExpiration = newExpiration ?: throw ClassCastException()
                it.oco1Rate = orderLinesState.settlementLimitRate.value
                it.oco2ExecutionCondition = oco2ExecutionCondition ?: throw ClassCastException()
                it.oco2Rate = orderLinesState.settlementStopLossRate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = settlementExpiration ?: throw ClassCastException()
            }
            // Unlike SETTLEMENT_LEAVE_ORDER this requires a side, and positions are optional and
            // copied.
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER -> CorrectSettlementLeaveOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.buySell = buySellCode ?: throw ClassCastException()
                it.executionCondition = settlementExecutionCondition ?: throw ClassCastException()
                it.rate = settlementRate
                it.trail = orderLinesState.trail.value
                it.positionRate = positionRate
                it.expiration = settlementExpiration ?: throw ClassCastException()
                it.positions = positions?.toMutableList()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // Sends positionRate and a copied orderType next to the settlement OCO legs;
            // oco2ExecutionCondition may be null.
            OrderKind.CORRECT_SETTLEMENT_OCO -> CorrectSettlementOCOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.quantity = quantity ?: throw ClassCastException()
                it.oco1Rate = orderLinesState.settlementOco1Rate.value
                it.oco2ExecutionCondition = oco2ExecutionCondition
                it.oco2Rate = orderLinesState.settlementOco2Rate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = settlementExpiration ?: throw ClassCastException()
                it.positionRate = positionRate
                it.orderType = orderType.toMutableList()
                it.positions = positions?.toMutableList()
                it.orderGroupNumber = this.orderGroupNumber
            }
            // Reads the new OCO lines like NEW_OCO but also requires oco2ExecutionCondition and
            // sends trail, positionRate and orderType.
            OrderKind.CORRECT_NEW_OCO -> CorrectNewOCOOrder().also {
                it.currencyPairCode = currencyPairCode ?: throw ClassCastException()
                it.is1000 = orderUnitKbnCode == OrderUnitKbnCode.TRADE_UNIT_1000
                it.orderDate = orderDate ?: 0
                it.settlementType = settlementType ?: Order.DEFAULT_SETTLEMENT_TYPE
                it.orderGroupNumber = this.orderGroupNumber
                it.quantity = quantity ?: throw ClassCastException()
                it.ocoPattern = ocoPattern ?: throw ClassCastException()
                it.oco1Rate = orderLinesState.newOco1Rate.value
                it.oco2ExecutionCondition = oco2ExecutionCondition ?: throw ClassCastException()
                it.oco2Rate = orderLinesState.newOco2Rate.value
                it.oco2Trail = orderLinesState.trail.value
                it.ocoExpiration = newExpiration ?: throw ClassCastException()
                it.positionRate = positionRate
                it.orderType = orderType.toMutableList()
            }
            else -> throw UnsupportedOperationException()
        }
    }


    /**
     * Turns the snapshot into a plain new leave order. It shows the new-rate line, hides every
     * settlement line and clears all settlement conditions and their expiration.
     * newExecutionCondition and the side are kept.
     */
    fun replaceNewLeaveOrder(): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_LEAVE_ORDER,
            orderLinesState = orderLinesState
                .replaceNewRateVisible(true)
                .replaceSettlementVisibleFalse(),
            settlementExecutionCondition = null,
            oco2ExecutionCondition = null,
            settlementExpiration = null
        )
    }

    /**
     * A null rate falls back to initialSettlementLimitRate, so currencyPairCode must be set or
     * this throws. The value is written before the line is made visible, with the NEW_IFD line
     * count of 1, and the expiration falls back to the app preference.
     */
    fun replaceNewIfdLimit(newSettlementLimitRate: Double?, newSettlementExpiration: ExpirationCode?): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_IFD,
            orderLinesState = orderLinesState
                .replaceSettlementLimitRateValue(newSettlementLimitRate ?: initialSettlementLimitRate)
                .replaceSettlementLimitRateVisible(true, getSettlementLineCount(OrderKind.NEW_IFD)),
            settlementExecutionCondition = ExecutionConditionCode.LIMIT,
            settlementExpiration = newSettlementExpiration ?: App.preferences.defaultExpiration
        )
    }

    /**
     * Same flow as replaceNewIfdLimit, using the stop-loss line and STOP.
     */
    fun replaceNewIfdStopLoss(newSettlementStopLossRate: Double?, newSettlementExpiration: ExpirationCode?): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_IFD,
            orderLinesState = orderLinesState
                .replaceSettlementStopLossRateValue(newSettlementStopLossRate ?: initialSettlementStopLossRate)
                .replaceSettlementStopLossRateVisible(true, getSettlementLineCount(OrderKind.NEW_IFD)),
            settlementExecutionCondition = ExecutionConditionCode.STOP,
            settlementExpiration = newSettlementExpiration ?: App.preferences.defaultExpiration
        )
    }

    /**
     * Same flow with the trail line and TRAIL. A null trail falls back to initialTrail, which also
     * needs currencyPairCode.
     */
    fun replaceNewIfdTrail(newTrail: Double?, newSettlementExpiration: ExpirationCode?): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_IFD,
            orderLinesState = orderLinesState
                .replaceTrailValue(newTrail ?: initialTrail)
                .replaceTrailVisible(true, getSettlementLineCount(OrderKind.NEW_IFD)),
            settlementExecutionCondition = ExecutionConditionCode.TRAIL,
            settlementExpiration = newSettlementExpiration ?: App.preferences.defaultExpiration
        )
    }

    /**
     * Fills both legs before showing them; the second visibility call carries the NEW_IFO count of
     * 2. The first leg is LIMIT and the second STOP, matching the oco1/oco2 conditions that
     * toOrder sends.
     */
    fun replaceNewIfoStopLoss(newSettlementLimitRate: Double?, newSettlementStopLossRate: Double?, newSettlementExpiration: ExpirationCode?): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_IFO,
            orderLinesState = orderLinesState
                .replaceSettlementLimitRateValue(newSettlementLimitRate ?: initialSettlementLimitRate)
                .replaceSettlementStopLossRateValue(newSettlementStopLossRate ?: initialSettlementStopLossRate)
                .replaceSettlementLimitRateVisible(true)
                .replaceSettlementStopLossRateVisible(true, getSettlementLineCount(OrderKind.NEW_IFO)),
            settlementExecutionCondition = ExecutionConditionCode.LIMIT,
            oco2ExecutionCondition = ExecutionConditionCode.STOP,
            settlementExpiration = newSettlementExpiration ?: App.preferences.defaultExpiration
        )
    }

    /**
     * The literal 2 equals getSettlementLineCount(OrderKind.NEW_IFO). The second leg is a trail,
     * so oco2ExecutionCondition becomes TRAIL.
     */
    fun replaceNewIfoTrail(newSettlementLimitRate: Double?, newTrail: Double?, newSettlementExpiration: ExpirationCode?): TempOrder {
        return copy(
            orderKind = OrderKind.NEW_IFO,
            orderLinesState = orderLinesState
                .replaceSettlementLimitRateValue(newSettlementLimitRate ?: initialSettlementLimitRate)
                .replaceTrailValue(newTrail ?: initialTrail)
                .replaceSettlementLimitRateVisible(true)
                .replaceTrailVisible(true, 2),
            settlementExecutionCondition = ExecutionConditionCode.LIMIT,
            oco2ExecutionCondition = ExecutionConditionCode.TRAIL,
            settlementExpiration = newSettlementExpiration ?: App.preferences.defaultExpiration
        )
    }

    /**
     * Holds the lookup key and the last fallback used to build the first snapshot.
     */
    companion object {
        /**
         * Key under which user-saved order parameters are stored in App.orderParams.
         */
        private const val orderParamKey = "v4"
        // フォールバックとして使う値は 10000 通貨の 0.3 pips
        private val defaultOrderParam =
            App.Companion.OrderParam(10000, false, 0.3)

        /**
         * Saved parameters win. Otherwise the per-pair custParameter is used, and the fixed
         * fallback only when neither exists. The argument serves only for that lookup, and the
         * result keeps currencyPairCode null. So it must be set via copy before reading the
         * initial* properties.
         */
        fun createWithOrderParams(currencyPairCode: Int): TempOrder {
            val orderParams = App.orderParams
            val custParameter = Symbols.custParameter[currencyPairCode]
            // This local shadows the companion property of the same name, which is why the
            // fallback below is reached through this.
            val defaultOrderParam = orderParams.getOrDefault(
                orderParamKey,
                if (custParameter != null) {
                    // is1000 is set when the quantity is not a whole multiple of the 10000 unit.
                    // With a unit of 10000, a quantity of 25000 leaves 5000 and selects the 1000
                    // unit, while 20000 selects the 10000 unit.
                    App.Companion.OrderParam(
                        custParameter.quantity,
                        custParameter.quantity % OrderUnitKbnCode.TRADE_UNIT_10000.units != 0,
                        custParameter.slippage
                    )
                } else {
                    this.defaultOrderParam
                }
            )
            // The flag alone picks the unit, and the lot count below is derived from it.
            val orderUnitKbnCode = if (defaultOrderParam.is1000) {
                OrderUnitKbnCode.TRADE_UNIT_1000
            } else {
                OrderUnitKbnCode.TRADE_UNIT_10000
            }
            // Lots come from integer division and are at least 1. With a unit of 1000, 25000 gives
            // 25, while 500 gives 0 and is raised to 1. Side and slippage come from preferences
            // and the chosen parameters, and every other field keeps its default.
            return TempOrder(
                quantityLots = (defaultOrderParam.quantity / orderUnitKbnCode.units).takeIf { it >= 1 }
                    ?: 1,
                orderUnitKbnCode = orderUnitKbnCode,
                buySellCode = App.preferences.defaultBuySell,
                slippage = defaultOrderParam.slippage
            )
        }
    }
}
