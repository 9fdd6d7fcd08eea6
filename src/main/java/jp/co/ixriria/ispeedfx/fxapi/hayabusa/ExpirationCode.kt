package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.welvevik.ispeed_fx.R

// 有効期限 (dat)
enum class ExpirationCode(val codeString: String) {
    TODAY("1"),     // 当日
    WEEK("2"),      // 週末
    GTC("9"),       // 無期限
    ;

    /**
     * The key is built from codeString, e.g. WEEK reads "HayabusaExpirationCode_2", the same keys
     * DefaultOrderParameterFragment lists.
     */
    val labelString: String
        get() = getLocalized("HayabusaExpirationCode_$codeString")

    // Compose の選択ボタン表示用
    val labelId: Int
        get() = when (this) {
            TODAY -> R.string.expiration_today
            WEEK -> R.string.expiration_week
            GTC -> R.string.expiration_gtc
        }

    companion object {
        // A day order is the same as TODAY.
        val DAY: ExpirationCode
            get() = TODAY

        // Matches exact strings only; unknown codes give null.
        fun fromCodeString(codeString: String): ExpirationCode? = when (codeString) {
            TODAY.codeString -> TODAY
            WEEK.codeString -> WEEK
            GTC.codeString -> GTC
            else -> null
        }
    }
}
