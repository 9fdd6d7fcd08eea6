/*
 * Builds a preferences edit that stores the given period as an Int under DMI_DI and overwrites any
 * previous period.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun dmiDiEdit(
    period: Int,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.DMI_DI] = period
}
