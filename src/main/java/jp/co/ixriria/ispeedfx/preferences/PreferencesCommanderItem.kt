/*
 * Settings row for one named view. When selected, it sends an "open <viewName>" command to the
 * hosting fragment. Only five NGFXViews names get a title and a command; any other name gives a
 * null title, and selecting it does nothing beyond the base handling. When loginOnly is set and no
 * user is logged in, the row shows the login-only notice as its value and sends no command.
 * Otherwise the value is empty.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFXViews

class PreferencesCommanderItem(
    val viewName: String,
    val loginOnly: Boolean
) : PreferenceItem() {

    override fun onSelect() {
        super.onSelect()

        var command: String? = null
        if (viewName == NGFXViews.asStreamingSetting ||
            viewName == NGFXViews.mailNotifySetting ||
            viewName == NGFXViews.quantitySlippageSetting ||
            viewName == NGFXViews.leverageSetting ||
            viewName == NGFXViews.demoAccountChange
            ) {
            command = "open $viewName"
        }

        // Login state is checked at tap time, so a row that once showed the login-only notice
        // works as soon as the user logs in.
        if (!loginOnly || App.isLogin()) {
            if (command != null) {
                // If no fragment is attached, the command is silently dropped.
                fragment?.runCommand(command)
            }
        }
    }

    override val title: String?
        get() {
            val title = when (viewName) {
                NGFXViews.asStreamingSetting      -> App.instance.getString(R.string.title_pref_asStreaming)
                NGFXViews.mailNotifySetting       -> App.instance.getString(R.string.title_pref_mailNotifySetting)
                NGFXViews.quantitySlippageSetting -> App.instance.getString(R.string.title_pref_quantitySlippage)
                NGFXViews.leverageSetting         -> App.instance.getString(R.string.title_pref_leverage)
                NGFXViews.demoAccountChange       -> App.instance.getString(R.string.title_pref_demoAccountInfo)
                else                              -> null
            }

            return title
        }

    override val value: String
        get() = if (loginOnly && !App.isLogin()) {
                    getLocalized("PreferencesOnlyLogin")
                } else {
                    ""
                }
}
