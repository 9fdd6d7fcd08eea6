/*
 * A base class for one settings entry, with do-nothing defaults for its state, value and title.
 * Changes are committed by saving App.preferences. Selecting with an activity falls through to the
 * no-argument onSelect. showDetail opens a detail screen through RelayActivity via the owning
 * fragment, and onFinishDetail is the hook for its result.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import android.os.Bundle

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.RelayActivity

abstract class PreferenceItem {

    enum class SelectAction {
        LIST,
        WEB,
        NONE
    }
    /**
     * The default getter is always false and writes are dropped, so a subclass with real state
     * must override both.
     */
    open var isOn: Boolean
        get() = false
        set(value) {}

    open var enable: Boolean = true

    var index: Int? = null

    open var selectedIndex: Int
        get() = 0
        set(value) {}

    open val preferences: Preferences
        get() = App.preferences

    open fun commit() {
        preferences.save()
    }
    open fun onSelect(activity: Activity) {
        onSelect()
    }
    open fun onSelect() {}
    open val value: String?
        get() = null
    open val title: String?
        get() = null

    open val useTapToDeselect: Boolean
        get() = true
    var fragment: PreferencesFragment? = null

    protected fun showDetail(target: String, args: Bundle? = null) {
        // Returns without doing anything when no fragment is set or the fragment has no context.
        val context = fragment?.context ?: return
        val bundle = args ?: Bundle()
        // Any title already in args is overwritten; a null title is stored as an empty string.
        bundle.putString(ArgumentKeys.TITLE, title ?: "")
        val intent = RelayActivity.createIntent(context, target, bundle)
        fragment?.showDetail(this, intent)
    }
    open fun onFinishDetail(result: Bundle?) {
    }
}
