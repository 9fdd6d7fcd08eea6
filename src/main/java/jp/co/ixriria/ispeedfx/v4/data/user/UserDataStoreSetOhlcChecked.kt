/*
 * Builds a suspend edit storing the flag under OHLC_CHECKED; nothing persists until a caller
 * applies it to preferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOhlcChecked(checked: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.OHLC_CHECKED] = checked
}
