/*
 * Holds weak references to open EmojiAuthActivity instances, so they can be finished together
 * without being kept in memory.
 */
package jp.co.ixriria.ispeedfx.webview

import java.lang.ref.WeakReference

/**
 * WebView画面のActivityを管理する
 */
class EmojiAuthActivityReferences {

    private val references = mutableListOf<WeakReference<EmojiAuthActivity>>()

    fun add(activity: EmojiAuthActivity) {
        references.add(WeakReference(activity))
    }

    fun remove(activity: EmojiAuthActivity) {
        // Entries whose activity was already collected stay in the list until clear or
        // finishAndClear runs.
        references.removeAll { it.get() == activity }
    }

    fun finishAndClear() {
        for (ref in references) {
            ref.get()?.finish()
        }
        references.clear()
    }

    fun clear() {
        references.clear()
    }
}
