/*
 * Maps detailed trade channel code strings to enum values; all codes are two digits except
 * DEFAULT_CODE's "0", and they are not in numeric order (IPAD is 52, IPHONE 54).
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 取引チャネル（詳細）
enum class TradeChannelDetailCode(val codeString: String) {
	DEFAULT_CODE("0"),
	MOBILE_DOCOMO("41"),
	MOBILE_AU("42"),
	MOBILE_SOFTBANK("43"),
	MOBILE_OTHER("44"),
	IPHONE("54"),
	IPAD("52"),
	ANDROID("55"),
	;

	companion object {
		/**
		 * Exact string match, so "041" or " 41" returns null.
		 */
		fun fromCodeString(codeString: String): TradeChannelDetailCode? {
			return when (codeString) {
				DEFAULT_CODE.codeString -> DEFAULT_CODE
				MOBILE_DOCOMO.codeString -> MOBILE_DOCOMO
				MOBILE_AU.codeString -> MOBILE_AU
				MOBILE_SOFTBANK.codeString -> MOBILE_SOFTBANK
				MOBILE_OTHER.codeString -> MOBILE_OTHER
				IPHONE.codeString -> IPHONE
				IPAD.codeString -> IPAD
				ANDROID.codeString -> ANDROID
				else -> null
			}
		}
	}
}
