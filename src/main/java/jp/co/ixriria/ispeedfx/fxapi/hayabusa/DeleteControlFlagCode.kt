package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 削除可否フラグ
enum class DeleteControlFlagCode(val codeString: String) {
	ALLOWED("1"),
	FORBIDDEN("0"),
	;

	companion object {
		/**
		 * Only "1" and "0" are recognised; any other value returns null.
		 */
		fun fromCodeString(codeString: String): DeleteControlFlagCode? {
			return when (codeString) {
				ALLOWED.codeString -> ALLOWED
				FORBIDDEN.codeString -> FORBIDDEN
				else -> null
			}
		}
	}
}
