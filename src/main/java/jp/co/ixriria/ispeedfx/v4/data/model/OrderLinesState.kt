/*
 * Holds the eight lines drawn on the chart while an order is being entered, as one immutable
 * value. Each replace function returns a new copy with one line's value, execution condition or
 * visibility changed, so calls can be chained and the receiver itself is left as it was. A null
 * rate is stored as NaN. The settlement visibility setters first pass through keepOnly, which may
 * hide the other settlement lines, and only then set the chosen line's visibility. The three
 * new-order lines are never hidden by them.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode

/**
 * The order lines drawn on the chart while an order is being entered, one per rate of the order.
 * Each replace function returns a copy with one line changed.
 */
data class OrderLinesState(
    val newRate: OrderLineState.NewRate = OrderLineState.NewRate(),
    val newOco1Rate: OrderLineState.NewOco1Rate = OrderLineState.NewOco1Rate(),
    val newOco2Rate: OrderLineState.NewOco2Rate = OrderLineState.NewOco2Rate(),
    val settlementLimitRate: OrderLineState.SettlementLimitRate = OrderLineState.SettlementLimitRate(),
    val settlementOco1Rate: OrderLineState.SettlementOco1Rate = OrderLineState.SettlementOco1Rate(),
    val settlementOco2Rate: OrderLineState.SettlementOco2Rate = OrderLineState.SettlementOco2Rate(),
    val settlementStopLossRate: OrderLineState.SettlementStopLossRate = OrderLineState.SettlementStopLossRate(),
    val trail: OrderLineState.Trail = OrderLineState.Trail(),
) {
    /**
     * A null rate clears the line to NaN instead of keeping the old value; the other nullable
     * value setters below work the same way.
     */
    fun replaceNewRateValue(rate: Double?) = copy(newRate = newRate.copy(value = rate ?: Double.NaN))
    fun replaceNewRateVisible(visible: Boolean) = copy(newRate = newRate.copy(visible = visible))
    fun replaceNewRateExecutionCondition(executionCondition: ExecutionConditionCode?) =
        copy(newRate = newRate.copy(executionCondition = executionCondition))
    fun replaceNewOco1RateValue(rate: Double) = copy(newOco1Rate = newOco1Rate.copy(value = rate))
    fun replaceNewOco1RateExecutionCondition(executionCondition: ExecutionConditionCode) =
        copy(newOco1Rate = newOco1Rate.copy(executionCondition = executionCondition))
    fun replaceNewOco2RateValue(rate: Double) = copy(newOco2Rate = newOco2Rate.copy(value = rate))
    fun replaceNewOco2RateExecutionCondition(executionCondition: ExecutionConditionCode) =
        copy(newOco2Rate = newOco2Rate.copy(executionCondition = executionCondition))
    fun replaceSettlementLimitRateValue(rate: Double?) = copy(settlementLimitRate = settlementLimitRate.copy(value = rate ?: Double.NaN))
    fun replaceSettlementOco1RateValue(rate: Double) = copy(settlementOco1Rate = settlementOco1Rate.copy(value = rate))
    fun replaceSettlementOco2RateValue(rate: Double) = copy(settlementOco2Rate = settlementOco2Rate.copy(value = rate))
    fun replaceSettlementOco2RateExecutionCondition(executionCondition: ExecutionConditionCode) =
        copy(settlementOco2Rate = settlementOco2Rate.copy(executionCondition = executionCondition))
    fun replaceSettlementStopLossRateValue(rate: Double?) = copy(settlementStopLossRate = settlementStopLossRate.copy(value = rate ?: Double.NaN))
    fun replaceTrailValue(trail: Double?) = copy(trail = this.trail.copy(value = trail ?: Double.NaN))

    /**
     * Shows or hides one settlement line. With lineCount (the settlement lines the order draws), the
     * settlement lines beyond it are hidden: with 1 only this line stays, with 2 the limit leg too.
     */
    fun replaceSettlementLimitRateVisible(visible: Boolean, lineCount: Int? = null) =
        keepOnly(lineCount, settlementLimitRate = true).copy(settlementLimitRate = settlementLimitRate.copy(visible = visible))
    /**
     * This uses the same hiding rule as the limit line. The difference is that with lineCount 2 or
     * more, the limit line keeps the visibility it had before the call instead of being hidden.
     */
    fun replaceSettlementStopLossRateVisible(visible: Boolean, lineCount: Int? = null) =
        keepOnly(lineCount).copy(settlementStopLossRate = settlementStopLossRate.copy(visible = visible))
    fun replaceTrailVisible(visible: Boolean, lineCount: Int? = null) =
        keepOnly(lineCount).copy(trail = trail.copy(visible = visible))

    /**
     * Returns this unchanged when lineCount is null. Otherwise it hides every settlement line, and
     * for lineCount 2 or more with a caller other than the limit line, it puts the limit line back
     * as it was. Example: with limit and stop loss visible, replaceTrailVisible(true, 2) ends with
     * limit visible, both OCO legs and stop loss hidden, and trail visible. With lineCount 1 the
     * limit line is hidden too, and a count of zero or below acts like 1.
     */
    private fun keepOnly(lineCount: Int?, settlementLimitRate: Boolean = false): OrderLinesState {
        if (lineCount == null) return this
        val hidden = replaceSettlementVisibleFalse()
        // The settlementLimitRate parameter shadows the property, so this. is needed to restore
        // the property's earlier state.
        return if (lineCount >= 2 && !settlementLimitRate) hidden.copy(settlementLimitRate = this.settlementLimitRate) else hidden
    }

    /** Hides every settlement line (limit, both OCO legs, stop loss and trail). */
    fun replaceSettlementVisibleFalse() = copy(
        settlementLimitRate = settlementLimitRate.copy(visible = false),
        settlementOco1Rate = settlementOco1Rate.copy(visible = false),
        settlementOco2Rate = settlementOco2Rate.copy(visible = false),
        settlementStopLossRate = settlementStopLossRate.copy(visible = false),
        trail = trail.copy(visible = false),
    )
}
