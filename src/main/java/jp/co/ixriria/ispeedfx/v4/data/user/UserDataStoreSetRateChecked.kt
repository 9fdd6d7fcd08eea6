/*
 * Stores a Boolean under the RATE_CHECKED key, overwriting any value already there.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setRateChecked(checked: Boolean) =
    this.run { set(UserDataStore.PreferencesKeys.RATE_CHECKED, checked) }
