package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 表示フラグ
enum class DisplayFlagCode(val codeString: String) {
    SHOW("1"),
    HIDE("0");

    companion object {
        /**
         * Only "1" and "0" parse; anything else gives null.
         */
        fun fromCodeString(codeString: String): DisplayFlagCode? = when (codeString) {
            SHOW.codeString -> SHOW
            HIDE.codeString -> HIDE
            else -> null
        }
    }
}
