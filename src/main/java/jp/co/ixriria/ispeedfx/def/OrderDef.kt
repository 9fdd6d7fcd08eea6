/*
 * Fixes, for each OrderKind, the ordered array of OrderItemType rows, and holds three compile-time
 * Boolean flags beside that table. The array order is the order in which a kind's rows are listed.
 * Kinds fall into new, settlement, SELECT_SETTLEMENT and CORRECT families whose arrays follow
 * shared patterns. For example, NEW_IFD has two TITLE/RATE groups and NEW_IFO has three. In
 * NEW_IFO the second group has RATE2 alone, and ORDER_PARAMETER2 follows the third group instead
 * of a third parameter row.
 */
package jp.co.ixriria.ispeedfx.def

import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.model.OrderKind

/**
 * The object is initialised on first access to ORDER_ROWS. Reading the const flags does not
 * trigger that, because the compiler inlines their values.
 */
object OrderDef {
    /**
     * Indexing with a kind that is not listed returns null, so callers need a fallback for such
     * kinds. Every array ends with CONFIRM except the three streaming kinds. Those carry SLIPPAGE
     * and end with ORDER_LOCK, or with SLIPPAGE for SELECT_SETTLEMENT_STREAMING_ORDER.
     * CHART_PRICE_SET appears in no CORRECT kind. CORRECT kinds open with SETTLEMENT_HEADER and
     * CURRENCY_PAIR, and use _LABEL forms of quantity, OCO pattern and execution conditions. Their
     * _OF_FIRST_EXECUTION variants also use RATE1_LABEL and ORDER_PARAMETER1_LABEL.
     * SELECT_SETTLEMENT_LEAVE_ORDER and SELECT_SETTLEMENT_OCO_ORDER equal their SETTLEMENT_
     * counterparts minus SETTLEMENT_HEADER and QUANTITY.
     */
    val ORDER_ROWS: Map<OrderKind, Array<OrderItemType>> = mapOf(
        OrderKind.AS_STREAMING_ORDER to arrayOf(
            OrderItemType.QUANTITY,
            OrderItemType.SLIPPAGE,
            OrderItemType.AS_STREAMING,
            OrderItemType.ORDER_LOCK
        ),
        OrderKind.NEW_LEAVE_ORDER to arrayOf(
            OrderItemType.BUY_SELL,
            OrderItemType.QUANTITY,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.NEW_IFD to arrayOf(
            OrderItemType.QUANTITY,
            OrderItemType.TITLE1,
            OrderItemType.BUY_SELL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.NEW_OCO to arrayOf(
            OrderItemType.QUANTITY,
            OrderItemType.OCO_PATTERN,
            OrderItemType.TITLE1,
            OrderItemType.RATE1,
            OrderItemType.TITLE2,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.NEW_IFO to arrayOf(
            OrderItemType.QUANTITY,
            OrderItemType.TITLE1,
            OrderItemType.BUY_SELL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.TITLE2,
            OrderItemType.RATE2,
            OrderItemType.TITLE3,
            OrderItemType.EXECUTION_CONDITION3,
            OrderItemType.RATE3,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.SETTLEMENT_STREAMING_ORDER to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.QUANTITY,
            OrderItemType.SLIPPAGE,
            OrderItemType.STREAMING,
            OrderItemType.POSITION,
            OrderItemType.ORDER_LOCK,
        ),
        OrderKind.SETTLEMENT_LEAVE_ORDER to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.QUANTITY,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.SETTLEMENT_OCO to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.QUANTITY,
            OrderItemType.TITLE1,
            OrderItemType.RATE1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER to arrayOf(
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.SLIPPAGE,
        ),
        OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER to arrayOf(
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.EXECUTION_CONDITION1,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.SELECT_SETTLEMENT_OCO_ORDER to arrayOf(
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.RATE1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CHART_PRICE_SET,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_LEAVE_ORDER to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_IFD to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2_LABEL,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1_LABEL,
            OrderItemType.ORDER_PARAMETER1_LABEL,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2_LABEL,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_OCO to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.OCO_PATTERN_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.RATE1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2_LABEL,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_IFO to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.TITLE2,
            OrderItemType.RATE2,
            OrderItemType.TITLE3,
            OrderItemType.EXECUTION_CONDITION3_LABEL,
            OrderItemType.RATE3,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1_LABEL,
            OrderItemType.ORDER_PARAMETER1_LABEL,
            OrderItemType.TITLE2,
            OrderItemType.RATE2,
            OrderItemType.TITLE3,
            OrderItemType.EXECUTION_CONDITION3_LABEL,
            OrderItemType.RATE3,
            OrderItemType.ORDER_PARAMETER2,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.BUY_SELL_LABEL,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.EXECUTION_CONDITION1_LABEL,
            OrderItemType.RATE1,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CONFIRM,
        ),
        OrderKind.CORRECT_SETTLEMENT_OCO to arrayOf(
            OrderItemType.SETTLEMENT_HEADER,
            OrderItemType.CURRENCY_PAIR,
            OrderItemType.QUANTITY_LABEL,
            OrderItemType.OCO_PATTERN_LABEL,
            OrderItemType.TITLE1,
            OrderItemType.RATE1,
            OrderItemType.TITLE2,
            OrderItemType.EXECUTION_CONDITION2_LABEL,
            OrderItemType.RATE2,
            OrderItemType.ORDER_PARAMETER1,
            OrderItemType.CONFIRM,
        ),
    )

    /**
     * A const val is copied into every use at compile time. Changing any of these three flags
     * therefore means recompiling the code that reads it, and none can be switched at run time.
     */
    const val ASSPEED_NEED_LOGIN = false
    /**
     * Kotlin allows const only for primitives and String, so each flag here is a plain literal
     * with no computed value.
     */
    const val CIRCLE_METER_ENABLE = false
    /**
     * The only one of the three flags set to true, so any code that tests it takes its enabled
     * branch wherever it is read.
     */
    const val TRAIL_ENABLE = true
}
