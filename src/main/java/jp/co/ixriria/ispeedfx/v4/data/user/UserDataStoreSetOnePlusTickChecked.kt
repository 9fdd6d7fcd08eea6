/*
 * Returns a transform that writes the flag to ONE_PLUS_TICK_CHECKED once applied; calling this
 * alone stores nothing.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOnePlusTickChecked(checked: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ONE_PLUS_TICK_CHECKED] = checked
}
