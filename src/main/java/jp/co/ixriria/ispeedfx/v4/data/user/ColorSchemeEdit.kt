/*
 * Builds a preferences edit that saves the chosen color scheme as its name string under
 * COLOR_SCHEME.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Only the name is written, and it replaces any earlier scheme.
 */
internal fun colorSchemeEdit(
    colorScheme: ColorScheme,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.COLOR_SCHEME] = colorScheme.name
}
