/*
 * Tracks RiskBasedActivity instances through weak references, so the list never keeps an activity
 * alive. finishAndClear closes every instance that is still reachable and then empties the list.
 */
package jp.co.ixriria.ispeedfx.webview

import java.lang.ref.WeakReference

class RiskBasedActivityReferences {

    private val references = mutableListOf<WeakReference<RiskBasedActivity>>()

    fun add(activity: RiskBasedActivity) {
        references.add(WeakReference(activity))
    }

    fun remove(activity: RiskBasedActivity) {
        // References whose activity was already collected return null and do not match, so they
        // stay until the next clear.
        references.removeIf { it.get() == activity }
    }

    fun finishAndClear() {
        references.forEach {
            it.get()?.finish()
        }
        references.clear()
    }

    fun clear() {
        references.clear()
    }
}
