package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

// 遅延フラグ (指数)
enum class DelayFlag(val codeString: String) {
    DELAY("1"),
    REALTIME("0");

    /**
     * Only a delayed index gets a label; a real-time one shows nothing.
     */
    val labelString: String
        get() = when (this) {
            DELAY -> getLocalized("HayabusaDelayFlag_$codeString")
            REALTIME -> ""
        }

    companion object {
        // Matches exact strings only; unknown codes give null.
        fun fromCodeString(codeString: String): DelayFlag? = when (codeString) {
            DELAY.codeString -> DELAY
            REALTIME.codeString -> REALTIME
            else -> null
        }
    }
}
