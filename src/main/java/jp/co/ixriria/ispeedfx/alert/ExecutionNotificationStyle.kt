package jp.co.ixriria.ispeedfx.alert

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

/**
 * Defines the two execution notification styles as ints and maps each to a localized label.
 */
object ExecutionNotificationStyle {
    val NONE = 0
    val BANNER = 1

    val ITEMS = arrayOf(NONE, BANNER)

    fun toString(notificationStyle: Int): String {
        if (notificationStyle == NONE)
            return getLocalized("NotifyStyleNone")
        else if (notificationStyle == BANNER)
            return getLocalized("NotifyStyleBanner")
        // Any value other than NONE or BANNER yields an empty label.
        return ""
    }
}
