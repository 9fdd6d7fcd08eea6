/*
 * Maps trade channel code strings to enum values and builds localized labels by appending the code
 * to a resource key prefix; unknown codes give null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

// 取引チャネル
enum class TradeChannelCode(val codeString: String) {
	WEB("1"),
	CCWEB("2"),
	MSFX("3"),
	MOBILE("4"),
	SMART_PHONE("5"),
	EXIST_SYSTEM("8"),
	BACK_OFFICE("9"),
	;

	/**
	 * For SMART_PHONE the key looked up is HayabusaTradeChannelCode_5.
	 */
	val labelString: String
		get() = getLocalized("HayabusaTradeChannelCode_${codeString}")

	/**
	 * Same lookup with the _Hankaku_ prefix, e.g. HayabusaTradeChannelCode_Hankaku_1 for WEB.
	 */
	val hankakuLabelString: String
		get() = getLocalized("HayabusaTradeChannelCode_Hankaku_${codeString}")

	companion object {
		fun fromCodeString(codeString: String): TradeChannelCode? {
			return when (codeString) {
				WEB.codeString        -> WEB
				CCWEB.codeString      -> CCWEB
				MSFX.codeString       -> MSFX
				MOBILE.codeString     -> MOBILE
				SMART_PHONE.codeString -> SMART_PHONE
				EXIST_SYSTEM.codeString -> EXIST_SYSTEM
				BACK_OFFICE.codeString -> BACK_OFFICE
				else                  -> null
			}
		}
	}
}
