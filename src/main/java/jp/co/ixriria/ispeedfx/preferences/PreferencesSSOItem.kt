/*
 * Preference row that starts single sign-on for urlName through executeSSO, passing isWebView
 * through. Its value is empty when logged in and a localized login-only note otherwise. Selection
 * stops early unless logged in.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.executeSSO
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class PreferencesSSOItem(val name: String, val urlName: String, val isWebView: Boolean = false): PreferenceItem() {
    override val title: String get() = name

    override val value: String? get() {
        return if(App.isLogin()) ""
        else getLocalized("PreferencesOnlyLogin")
    }

    override fun onSelect() {
        super.onSelect()

        if(!App.isLogin()) return

        executeSSO(fragment?.activity?: App.context, urlName, isWebView = isWebView)
    }
}
