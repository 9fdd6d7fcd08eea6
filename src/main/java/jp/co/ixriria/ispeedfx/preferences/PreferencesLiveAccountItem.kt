/*
 * Account preference item that gives PreferencesAccountItem a fixed service name and a localized
 * title.
 */
package jp.co.ixriria.ispeedfx.preferences

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class PreferencesLiveAccountItem(): PreferencesAccountItem() {
    override val serviceName: String get() = "RakutenFX"

    override val title: String get() = getLocalized("PreferencesLiveAccount")
}
