/*
 * Maps the unread notification flag string to an enum: "1" means unread notifications exist, "0"
 * means none.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// 未読フラグコード
enum class UnreadFlagCode(val codeString: String) {
	EXISTS_UNREAD_NOTIFICATION("1"),
	NOT_EXISTS_UNREAD_NOTIFICATION("0"),
	;

	companion object {
		/**
		 * Any other value, even "true", gives null rather than a default.
		 */
		fun fromCodeString(codeString: String): UnreadFlagCode? {
			return when (codeString) {
				EXISTS_UNREAD_NOTIFICATION.codeString -> EXISTS_UNREAD_NOTIFICATION
				NOT_EXISTS_UNREAD_NOTIFICATION.codeString -> NOT_EXISTS_UNREAD_NOTIFICATION
				else -> null
			}
		}
	}
}
