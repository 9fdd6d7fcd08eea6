package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.welvevik.ispeed_fx.R

// 執行条件 (sjt, gst)
enum class ExecutionConditionCode(val codeString: String) {
    LIMIT("1"),     // 指値
    STOP("2"),      // 逆指値
    TRAIL("3"),     // トレール
    MARKET("4"),    // 成行
    ;

    /**
     * The key is built from codeString, e.g. LIMIT reads "HayabusaExecutionConditionCode_1".
     */
    val labelString: String
        get() = getLocalized("HayabusaExecutionConditionCode_$codeString")

    val hankakuLabelString: String
        get() = getLocalized("HayabusaExecutionConditionCode_Hankaku_$codeString")

    // Compose の選択ボタン表示用
    val labelId: Int
        get() = when (this) {
            LIMIT -> R.string.limit
            STOP -> R.string.stop
            TRAIL -> R.string.trail
            MARKET -> R.string.market
        }

    companion object {
        // Matches exact strings only; unknown codes give null.
        fun fromCodeString(codeString: String): ExecutionConditionCode? = when (codeString) {
            LIMIT.codeString -> LIMIT
            STOP.codeString -> STOP
            TRAIL.codeString -> TRAIL
            MARKET.codeString -> MARKET
            else -> null
        }
    }
}
