package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 1次換算通貨ペア計算パターン
enum class FirstConvCcyPairPtnCode (val codeString: String) {
    USD_NO_CONV("0"),   // 換算なし
    MULTIPLE("1"),      // 換算レートを掛ける
    DIVIDE("2")         // 換算レートで割る
    ;
    companion object {
        /**
         * Unrecognised codes return null.
         */
        fun fromCodeString(codeString: String): FirstConvCcyPairPtnCode? {
            return when(codeString) {
                USD_NO_CONV.codeString -> USD_NO_CONV
                MULTIPLE.codeString -> MULTIPLE
                DIVIDE.codeString -> DIVIDE
                else -> null
            }
        }
    }
}
