/*
 * Account row for the demo service. Its service name makes PreferencesAccountItem open the demo
 * login settings screen.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class PreferencesDemoAccountItem : PreferencesAccountItem() {

    override val serviceName: String
        get() = "RakutenFXDemo"

    override val title: String
        get() = getLocalized("PreferencesDemoAccount")
}
