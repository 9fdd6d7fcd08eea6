/*
 * Enumerates the kinds of rows an order form can hold and maps each kind to a row height in pixels
 * and a row layout resource. getRowHeight and getLayout work independently and share only the
 * enum. Heights are written in dp and converted with dpToPx, and a type that matches no explicit
 * branch falls back to a default in each function.
 */
package jp.co.ixriria.ispeedfx.order

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx

enum class OrderItemType {
    SLIPPAGE,
    AS_STREAMING,
    STREAMING,
    STREAMING_OCO,
    STREAMING_OCO_V2,
    CURRENCY_PAIR,
    ORDER_KIND,
    BUY_SELL,
    BUY_SELL_LABEL,
    QUANTITY,
    QUANTITY_LABEL,
    RATE1,
    RATE2,
    RATE3,
    RATE1_LABEL,
    ORDER_PARAMETER1,
    ORDER_PARAMETER2,
    ORDER_PARAMETER1_LABEL,
    EXECUTION_CONDITION1,
    EXECUTION_CONDITION2,
    EXECUTION_CONDITION3,
    EXECUTION_CONDITION1_LABEL,
    EXECUTION_CONDITION2_LABEL,
    EXECUTION_CONDITION3_LABEL,
    TITLE1,
    TITLE2,
    TITLE3,
    OCO_PATTERN,
    OCO_PATTERN_LABEL,
    SETTLEMENT_HEADER,
    POSITION,
    CHART_PRICE_SET,
    CONFIRM,
    ORDER_LOCK,
    NO_SET;

    companion object {
        /**
         * Fallback height of 50dp. It is converted once when the companion object initializes,
         * unlike the per-call conversions inside getRowHeight.
         */
        private val NORMAL_ROW_HEIGHT = 50.dpToPx()

        /**
         * Public 80dp height. getRowHeight never returns this constant; the 80dp for POSITION
         * comes from its own separate conversion.
         */
        val RATE_WITH_PL_HEIGHT = 80.dpToPx()

        /**
         * Returns a pixel height per type, and unmatched types such as SLIPPAGE or BUY_SELL get
         * NORMAL_ROW_HEIGHT. The POSITION branch tests the literal "hk", so it always yields 80dp
         * and never 60dp. STREAMING_OCO_V2, at 270dp, is the tallest row.
         */
        fun getRowHeight(orderItemType: OrderItemType): Int {
            return when (orderItemType) {
                STREAMING            -> 100.dpToPx()
                AS_STREAMING         -> 195.dpToPx()
                RATE1, RATE2, RATE3  -> 65.dpToPx()
                TITLE1, TITLE2, TITLE3 -> 30.dpToPx()
                QUANTITY             -> 70.dpToPx()
                STREAMING_OCO        -> 210.dpToPx()
                STREAMING_OCO_V2     -> 270.dpToPx()
                CONFIRM              -> 60.dpToPx()
                // The taller position row is used for the "hk" variant
                POSITION             -> when ("hk") {
                    "hk" -> 80.dpToPx()
                    else -> 60.dpToPx()
                }
                BUY_SELL_LABEL       -> 40.dpToPx()
                SETTLEMENT_HEADER    -> 60.dpToPx()
                else -> NORMAL_ROW_HEIGHT
            }
        }

        /**
         * Returns the layout resource to inflate for a row type. ORDER_KIND and NO_SET match no
         * branch and get 0, which is not a valid resource ID.
         */
        fun getLayout(orderItemType: OrderItemType): Int {
            return when (orderItemType) {
                SLIPPAGE                      -> R.layout.row_order_slippage
                AS_STREAMING                  -> R.layout.row_order_as_streaming
                CONFIRM                       -> R.layout.row_order_confirm
                // The three execution-condition rows share one layout, so the layout alone does
                // not tell them apart.
                EXECUTION_CONDITION1,
                EXECUTION_CONDITION2,
                EXECUTION_CONDITION3          -> R.layout.row_order_execution_condition
                STREAMING                     -> R.layout.row_order_streaming
                STREAMING_OCO                 -> R.layout.row_order_streaming_oco
                STREAMING_OCO_V2              -> R.layout.row_order_streaming_oco_v2
                QUANTITY                      -> R.layout.row_order_quantity
                RATE1, RATE2, RATE3           -> R.layout.row_order_rate
                OrderItemType.ORDER_PARAMETER1,
                OrderItemType.ORDER_PARAMETER2 -> R.layout.row_order_parameter
                TITLE1, TITLE2, TITLE3        -> R.layout.row_order_title
                // CURRENCY_PAIR and every label type reuse the generic label layout;
                // BUY_SELL_LABEL is the only label with its own layout.
                CURRENCY_PAIR,
                OrderItemType.QUANTITY_LABEL,
                OrderItemType.RATE1_LABEL,
                EXECUTION_CONDITION1_LABEL,
                EXECUTION_CONDITION2_LABEL,
                EXECUTION_CONDITION3_LABEL,
                OrderItemType.ORDER_PARAMETER1_LABEL,
                OCO_PATTERN_LABEL             -> R.layout.row_order_label
                BUY_SELL                      -> R.layout.row_order_buy_sell
                BUY_SELL_LABEL                -> R.layout.row_order_buy_sell_label
                OCO_PATTERN                   -> R.layout.row_order_oco_pattern
                POSITION                      -> R.layout.row_order_position
                SETTLEMENT_HEADER             -> R.layout.row_order_settlement_header
                CHART_PRICE_SET               -> R.layout.row_order_chart_price_set
                ORDER_LOCK                    -> R.layout.row_order_streaming_order_lock
                else -> 0
            }
        }
    }
}
