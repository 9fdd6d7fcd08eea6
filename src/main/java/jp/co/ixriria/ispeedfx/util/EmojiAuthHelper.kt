/*
 * Saves the JSESSIONID cookie value into both app preferences and the global store, persisting the
 * root store after each write, so it can be read back later. An empty string marks that no id is
 * saved, and getOldSessionId turns it into null.
 */
package jp.co.ixriria.ispeedfx.util

import java.net.CookieManager

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.StoreKeys

class EmojiAuthHelper {

    /**
     * Names the JVM setter setIsShowEmojiAuth; Kotlin would otherwise name it setShowEmojiAuth.
     */
    @set:JvmName("setIsShowEmojiAuth")
    var isShowEmojiAuth: Boolean = false

    companion object {

        private const val J_SESSION_ID = "JSESSIONID"

        private fun fetchOldSessionId(): String? {
            // Null when the default handler is not a java.net.CookieManager or holds no such
            // cookie.
            return (CookieManager.getDefault() as? CookieManager)
                ?.cookieStore
                ?.cookies
                ?.firstOrNull { it.name == J_SESSION_ID }
                ?.value
        }

        fun saveOldSessionId() {
            val sessionId = fetchOldSessionId() ?: ""
            App.preferences.oldSessionId = sessionId
            App.globalStore.set(StoreKeys.OLD_SESSION_ID, sessionId)
            App.saveRootStore()
        }

        fun getOldSessionId(): String? {
            val sessionId = App.preferences.oldSessionId
            return if (sessionId.isEmpty()) {
                null
            } else {
                sessionId
            }
        }

        fun clearOldSessionId() {
            App.preferences.oldSessionId = ""
            App.globalStore.set(StoreKeys.OLD_SESSION_ID, "")
            App.saveRootStore()
        }
    }
}
