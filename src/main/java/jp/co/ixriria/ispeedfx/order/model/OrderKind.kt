/*
 * Defines the order kinds the app handles, each carrying a unique integer code, and turns them
 * into text. Codes are grouped in bands: 1, new orders 10–14, settlements 20–26, and corrections
 * plus cancel 30–38. fromCode maps a code back to its constant. labelString and cancelOrderString
 * build text from getLocalized keys. trLabelString builds a label from Android string resources
 * and appends a correction or cancel suffix.
 */
package jp.co.ixriria.ispeedfx.order.model

import android.content.Context
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

/**
 * The code field is the key fromCode matches on, so every constant must keep a code that no other
 * constant uses.
 */
enum class OrderKind(val code: Int) {

    // AS
    AS_STREAMING_ORDER(1),
    // 新規
    NEW_STREAMING_ORDER(10),
    NEW_LEAVE_ORDER(11),
    NEW_IFD(12),
    NEW_OCO(13),
    NEW_IFO(14),
    // 決済
    SETTLEMENT_STREAMING_ORDER(20),
    SETTLEMENT_LEAVE_ORDER(21),
    SETTLEMENT_OCO(22),
    // 選択決済
    SELECT_SETTLEMENT_ORDER(23),
    SELECT_SETTLEMENT_STREAMING_ORDER(24),
    SELECT_SETTLEMENT_LEAVE_ORDER(25),
    SELECT_SETTLEMENT_OCO_ORDER(26),
    // 訂正
    CORRECT_NEW_LEAVE_ORDER(30),
    CORRECT_NEW_IFD(31),
    CORRECT_NEW_IFD_OF_FIRST_EXECUTION(32),
    CORRECT_NEW_OCO(33),
    CORRECT_NEW_IFO(34),
    CORRECT_NEW_IFO_OF_FIRST_EXECUTION(35),
    CORRECT_SETTLEMENT_LEAVE_ORDER(36),
    CORRECT_SETTLEMENT_OCO(37),
    // キャンセル
    CANCEL_ORDER(38);

    /**
     * fromCode checks each constant's code in turn. For example, 24 gives
     * SELECT_SETTLEMENT_STREAMING_ORDER, while 2 or 15 gives null. A constant added to the enum
     * also needs a branch here, or its code will come back as null.
     */
    companion object {
        /**
         * Any unknown code comes back as null.
         */
        fun fromCode(code: Int): OrderKind? =
            when (code) {
                AS_STREAMING_ORDER.code -> AS_STREAMING_ORDER
                NEW_STREAMING_ORDER.code -> NEW_STREAMING_ORDER
                NEW_LEAVE_ORDER.code -> NEW_LEAVE_ORDER
                NEW_IFD.code -> NEW_IFD
                NEW_OCO.code -> NEW_OCO
                NEW_IFO.code -> NEW_IFO
                SETTLEMENT_STREAMING_ORDER.code -> SETTLEMENT_STREAMING_ORDER
                SETTLEMENT_LEAVE_ORDER.code -> SETTLEMENT_LEAVE_ORDER
                SETTLEMENT_OCO.code -> SETTLEMENT_OCO
                SELECT_SETTLEMENT_ORDER.code -> SELECT_SETTLEMENT_ORDER
                SELECT_SETTLEMENT_STREAMING_ORDER.code -> SELECT_SETTLEMENT_STREAMING_ORDER
                SELECT_SETTLEMENT_LEAVE_ORDER.code -> SELECT_SETTLEMENT_LEAVE_ORDER
                SELECT_SETTLEMENT_OCO_ORDER.code -> SELECT_SETTLEMENT_OCO_ORDER
                CORRECT_NEW_LEAVE_ORDER.code -> CORRECT_NEW_LEAVE_ORDER
                CORRECT_NEW_IFD.code -> CORRECT_NEW_IFD
                CORRECT_NEW_IFD_OF_FIRST_EXECUTION.code -> CORRECT_NEW_IFD_OF_FIRST_EXECUTION
                CORRECT_NEW_OCO.code -> CORRECT_NEW_OCO
                CORRECT_NEW_IFO.code -> CORRECT_NEW_IFO
                CORRECT_NEW_IFO_OF_FIRST_EXECUTION.code -> CORRECT_NEW_IFO_OF_FIRST_EXECUTION
                CORRECT_SETTLEMENT_LEAVE_ORDER.code -> CORRECT_SETTLEMENT_LEAVE_ORDER
                CORRECT_SETTLEMENT_OCO.code -> CORRECT_SETTLEMENT_OCO
                CANCEL_ORDER.code -> CANCEL_ORDER
                else -> null
            }
    }

    /**
     * AS_STREAMING_ORDER falls to the else branch and yields an empty string. The three
     * select-settlement streaming, leave and OCO kinds reuse the plain settlement keys, so they
     * show the same label. Each first-execution IFD or IFO correction shares its label with the
     * ordinary correction.
     */
    fun labelString(): String {
        return when (this) {
            NEW_STREAMING_ORDER -> getLocalized("OrderNewStreamingOrder")
            NEW_LEAVE_ORDER -> getLocalized("OrderNewLeaveOrder")
            NEW_OCO -> getLocalized("OrderNewOCO")
            NEW_IFD -> getLocalized("OrderNewIFD")
            NEW_IFO -> getLocalized("OrderNewIFO")
            SETTLEMENT_STREAMING_ORDER -> getLocalized("SettlementStreaming")
            SETTLEMENT_LEAVE_ORDER -> getLocalized("SettlementLeaveOrder")
            SETTLEMENT_OCO -> getLocalized("SettlementOCO")
            SELECT_SETTLEMENT_ORDER -> getLocalized("SelectSettlementOrder")
            SELECT_SETTLEMENT_STREAMING_ORDER -> getLocalized("SettlementStreaming")
            SELECT_SETTLEMENT_LEAVE_ORDER -> getLocalized("SettlementLeaveOrder")
            SELECT_SETTLEMENT_OCO_ORDER -> getLocalized("SettlementOCO")
            CORRECT_NEW_LEAVE_ORDER -> getLocalized("OrderCorrectNewLeaveOrder")
            CORRECT_NEW_OCO -> getLocalized("OrderCorrectNewOCO")
            CORRECT_NEW_IFD, CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> getLocalized("OrderCorrectNewIFD")
            CORRECT_NEW_IFO, CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> getLocalized("OrderCorrectNewIFO")
            CORRECT_SETTLEMENT_LEAVE_ORDER -> getLocalized("OrderCorrectSettlementLeaveOrder")
            CORRECT_SETTLEMENT_OCO -> getLocalized("OrderCorrectSettlementOCO")
            CANCEL_ORDER -> getLocalized("OrderCancel")
            else -> return ""
        }
    }

    /**
     * Only the correction kinds have cancel text. Every other kind, including CANCEL_ORDER and all
     * new and settlement kinds, returns an empty string.
     */
    fun cancelOrderString(): String =
        when (this) {
            CORRECT_NEW_LEAVE_ORDER -> getLocalized("OrderCancelNewLeaveOrder")
            CORRECT_NEW_OCO -> getLocalized("OrderCancelNewOCO")
            CORRECT_NEW_IFD, CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> getLocalized("OrderCancelNewIFD")
            CORRECT_NEW_IFO, CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> getLocalized("OrderCancelNewIFO")
            CORRECT_SETTLEMENT_LEAVE_ORDER -> getLocalized("OrderCancelSettlementLeaveOrder")
            CORRECT_SETTLEMENT_OCO -> getLocalized("OrderCancelSettlementOCO")
            else -> ""
        }

    /**
     * Suffix precedence is noSuffix first, then isCancel, then correction. For example,
     * CORRECT_NEW_OCO with isCorrect=false, isCancel=false and noSuffix=false gives the new_oco
     * string plus suffix_correction. With isCancel=true it gives new_oco plus suffix_cancel
     * instead.
     */
    fun trLabelString(context: Context, isCorrect: Boolean, isCancel: Boolean, noSuffix: Boolean): String {
        val suffix = if (noSuffix) {
            ""
        } else when {
            isCancel -> context.getString(R.string.suffix_cancel)
            // Correction kinds get the correction suffix even when isCorrect is false. Kinds from
            // other bands get it only when the caller passes isCorrect.
            isCorrect || this == CORRECT_NEW_LEAVE_ORDER ||
                this == CORRECT_NEW_IFD ||
                this == CORRECT_NEW_IFD_OF_FIRST_EXECUTION ||
                this == CORRECT_NEW_OCO ||
                this == CORRECT_NEW_IFO ||
                this == CORRECT_NEW_IFO_OF_FIRST_EXECUTION ||
                this == CORRECT_SETTLEMENT_LEAVE_ORDER ||
                this == CORRECT_SETTLEMENT_OCO -> context.getString(R.string.suffix_correction)
            else -> ""
        }

        // This when has no else branch, so the compiler requires a branch for every constant.
        // Adding a constant without a label here will not compile.
        return when (this) {
            NEW_STREAMING_ORDER -> context.getString(R.string.new_streaming_order) + suffix
            NEW_LEAVE_ORDER -> context.getString(R.string.new_leave_order) + suffix
            NEW_OCO -> context.getString(R.string.new_oco) + suffix
            NEW_IFD -> context.getString(R.string.ifd) + suffix
            NEW_IFO -> context.getString(R.string.ifo) + suffix
            SETTLEMENT_STREAMING_ORDER -> context.getString(R.string.settlement_streaming_order) + suffix
            SETTLEMENT_LEAVE_ORDER -> context.getString(R.string.settlement_leave_order) + suffix
            SETTLEMENT_OCO -> context.getString(R.string.settlement_oco) + suffix
            SELECT_SETTLEMENT_ORDER -> context.getString(R.string.select_settlement_order) + suffix
            // The select-settlement kinds reuse the plain settlement resources, and only the
            // suffix can set them apart.
            SELECT_SETTLEMENT_STREAMING_ORDER -> context.getString(R.string.settlement_streaming_order) + suffix
            SELECT_SETTLEMENT_LEAVE_ORDER -> context.getString(R.string.settlement_leave_order) + suffix
            SELECT_SETTLEMENT_OCO_ORDER -> context.getString(R.string.settlement_oco) + suffix
            CORRECT_NEW_LEAVE_ORDER -> context.getString(R.string.new_leave_order) + suffix
            CORRECT_NEW_OCO -> context.getString(R.string.new_oco) + suffix
            CORRECT_NEW_IFD -> context.getString(R.string.ifd) + suffix
            CORRECT_NEW_IFD_OF_FIRST_EXECUTION -> context.getString(R.string.ifd) + suffix
            CORRECT_NEW_IFO -> context.getString(R.string.ifo) + suffix
            CORRECT_NEW_IFO_OF_FIRST_EXECUTION -> context.getString(R.string.ifo) + suffix
            CORRECT_SETTLEMENT_LEAVE_ORDER -> context.getString(R.string.settlement_leave_order) + suffix
            CORRECT_SETTLEMENT_OCO -> context.getString(R.string.settlement_oco) + suffix
            // CANCEL_ORDER ignores the computed suffix. AS_STREAMING_ORDER returns an empty string
            // whatever the flags are.
            CANCEL_ORDER -> context.getString(R.string.order_cancel)
            AS_STREAMING_ORDER -> ""
        }
    }

}
