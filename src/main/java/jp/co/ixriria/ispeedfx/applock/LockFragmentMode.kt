/*
 * Modes the lock screen and its fragments run in, each carried as an integer code in intent extras
 * and fragment arguments.
 */
package jp.co.ixriria.ispeedfx.applock

enum class LockFragmentMode(val code: Int) {

	/**
	 * Fragment-side registration mode; the activity maps its REGISTER_PATTERN mode to this.
	 */
	REGISTER(1),

	/**
	 * アプリのロックを解除するために入力を促す機能
	 */
	INPUT(2),

	/**
	 * アプリのパターンを設定させる機能
	 */
	REGISTER_PATTERN(3);

	companion object {
		/**
		 * Compares the code against each entry in turn; a null or unmatched code returns null.
		 */
		fun fromCode(code: Int?): LockFragmentMode?
		{
			if (code == null) {
				return null
			}

			if (code == REGISTER.code) {
				return REGISTER
			}

			if (code == INPUT.code) {
				return INPUT
			}

			if (code == REGISTER_PATTERN.code) {
				return REGISTER_PATTERN
			}

			return null
		}
	}
}
