package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 緊急度
enum class EmergencyFlagCode(val codeString: String) {
	URGENT("1"),
	UNURGENT("0"),
	;

	companion object {
		/**
		 * Only "1" and "0" are recognised; any other value returns null.
		 */
		fun fromCodeString(codeString: String): EmergencyFlagCode? {
			return when (codeString) {
				URGENT.codeString -> URGENT
				UNURGENT.codeString -> UNURGENT
				else -> null
			}
		}
	}
}
