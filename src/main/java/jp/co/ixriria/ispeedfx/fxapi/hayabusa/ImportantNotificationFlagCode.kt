package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 重要通知確認フラグ
enum class ImportantNotificationFlagCode(val codeString: String) {
	EXISTS_IMPORTANT_NOTIFICATION("1"),
	NOT_EXISTS_IMPORTANT_NOTIFICATION("0"),
	;

	companion object {
		/**
		 * Only "1" and "0" are recognised; any other value returns null.
		 */
		fun fromCodeString(codeString: String): ImportantNotificationFlagCode? {
			return when (codeString) {
				EXISTS_IMPORTANT_NOTIFICATION.codeString -> EXISTS_IMPORTANT_NOTIFICATION
				NOT_EXISTS_IMPORTANT_NOTIFICATION.codeString -> NOT_EXISTS_IMPORTANT_NOTIFICATION
				else -> null
			}
		}
	}
}
