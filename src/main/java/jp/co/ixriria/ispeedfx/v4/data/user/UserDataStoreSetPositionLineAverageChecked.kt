/*
 * Stores a Boolean flag under the POSITION_LINE_AVERAGE_CHECKED key, overwriting any earlier
 * value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setPositionLineAverageChecked(checked: Boolean) =
    this.run { set(UserDataStore.PreferencesKeys.POSITION_LINE_AVERAGE_CHECKED, checked) }
