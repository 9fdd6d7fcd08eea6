/*
 * Maps the single-digit trade type code strings "0" to "6" to enum values.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 取引種別
enum class TradeTypeCode(val codeString: String) {
	NORMAL("0"),
	CONVERSION("1"),
	SWAP("2"),
	EPOS("3"),
	SPOS("4"),
	EPOS_CONVERSION("5"),
	SPOS_CONVERSION("6"),
	;

	companion object {
		/**
		 * Any unlisted code such as "7" returns null, so callers must handle a missing type.
		 */
		fun fromCodeString(codeString: String): TradeTypeCode? {
			return when (codeString) {
				NORMAL.codeString -> NORMAL
				CONVERSION.codeString -> CONVERSION
				SWAP.codeString -> SWAP
				EPOS.codeString -> EPOS
				SPOS.codeString -> SPOS
				EPOS_CONVERSION.codeString -> EPOS_CONVERSION
				SPOS_CONVERSION.codeString -> SPOS_CONVERSION
				else -> null
			}
		}
	}
}
