/*
 * Maps integer notification style codes to localized labels, with an empty string for unknown
 * codes. DIALOG is left out of ITEMS, so cycling through ITEMS never reaches it.
 */
package jp.co.ixriria.ispeedfx.alert

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

object NotificationStyle {
    val NONE = 0
    val BANNER = 1
    val DIALOG = 2
    val ITEMS = arrayOf(
        NONE,
        BANNER,
    )

    fun toString(n: Int): String {
        return when (n) {
            NONE -> getLocalized("NotifyStyleNone")
            BANNER -> getLocalized("NotifyStyleBanner")
            DIALOG -> getLocalized("NotifyStyleDialogue")
            else -> ""
        }
    }
}
