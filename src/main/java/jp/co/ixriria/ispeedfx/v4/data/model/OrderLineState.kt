/*
 * Defines a closed set of immutable order-line states, each holding a visibility flag, a rate that
 * defaults to NaN, an execution condition and a new-or-close classification. Each subclass is a
 * data class whose constructor supplies the first three values, while the classification is fixed
 * per subclass. Because the hierarchy is sealed, a when over OrderLineState can cover every
 * variant without an else branch.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode

/**
 * Subclasses override all three values with their own properties; executionCondition is nullable
 * here only because NewRate allows null, while the other variants default to a non-null code.
 */
sealed class OrderLineState(
    open val visible: Boolean,
    open val value: Double,
    open val executionCondition: ExecutionConditionCode?, // 執行条件
) {
    /**
     * Each subclass overrides this with a constant outside its constructor, so copy() cannot
     * change it and the generated equals and hashCode ignore it.
     */
    open val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.OPEN // 新規決済区分

    override fun toString(): String =
        "OrderLineState(visible=$visible, value=$value, executionCondition=$executionCondition, openCloseKbn=$openCloseKbn)"

    /**
     * NewRate() with defaults is hidden, has a NaN rate and no execution condition.
     */
    @Suppress("unused")
    data class NewRate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode? = null,
    ) : OrderLineState(visible, value, executionCondition) {
        /**
         * NewRate, NewOco1Rate and NewOco2Rate are the variants classified OPEN.
         */
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.OPEN
    }

    /** OCO指値 */
    @Suppress("unused")
    data class NewOco1Rate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.LIMIT,
    ) : OrderLineState(visible, value, executionCondition) {
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.OPEN
    }

    /**
     * Defaults to LIMIT like NewOco1Rate, so the two differ only by class.
     */
    @Suppress("unused")
    data class NewOco2Rate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.LIMIT,
    ) : OrderLineState(visible, value, executionCondition) {
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.OPEN
    }

    /** 指値 */
    @Suppress("unused")
    data class SettlementLimitRate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.LIMIT,
    ) : OrderLineState(visible, value, executionCondition) {
        /**
         * SettlementLimitRate and SettlementOco1Rate pair CLOSE with LIMIT, while
         * SettlementOco2Rate and SettlementStopLossRate pair CLOSE with STOP.
         */
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.CLOSE
    }

    /** OCO指値 */
    @Suppress("unused")
    data class SettlementOco1Rate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.LIMIT,
    ) : OrderLineState(visible, value, executionCondition) {
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.CLOSE
    }

    /** OCO逆指値 */
    @Suppress("unused")
    data class SettlementOco2Rate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.STOP,
    ) : OrderLineState(visible, value, executionCondition) {
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.CLOSE
    }

    /** 逆指値 */
    @Suppress("unused")
    data class SettlementStopLossRate(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.STOP,
    ) : OrderLineState(visible, value, executionCondition) {
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.CLOSE
    }

    /** トレール */
    data class Trail(
        override val visible: Boolean = false,
        override val value: Double = Double.NaN,
        override val executionCondition: ExecutionConditionCode = ExecutionConditionCode.TRAIL,
    ) : OrderLineState(visible, value, executionCondition) {
        /**
         * Trail is the only variant defaulting to TRAIL, and it is CLOSE like the settlement
         * variants.
         */
        override val openCloseKbn: OpenCloseKbnCode = OpenCloseKbnCode.CLOSE
    }
}
