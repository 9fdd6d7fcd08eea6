/*
 * Maps the story code strings "0" and "1" to story types; any other string gives null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

// ストーリーコード
enum class StoryTypeCode(val codeString: String) {
	TEXT("0"),
	HTML("1"),
	;

	companion object {
		fun fromCodeString(codeString: String): StoryTypeCode? {
			return when (codeString) {
				TEXT.codeString -> TEXT
				HTML.codeString -> HTML
				else -> null
			}
		}
	}
}
