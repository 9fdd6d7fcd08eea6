package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 通貨コード (口座の預り通貨)
enum class CurrencyCode(val codeString: String) {
    USD("USD"),
    HKD("HKD"),
    ;

    companion object {
        // Matches exact strings only; unknown codes give null.
        fun fromCodeString(codeString: String): CurrencyCode? = when (codeString) {
            USD.codeString -> USD
            HKD.codeString -> HKD
            else -> null
        }
    }
}
