/*
 * Stores an Int period under the RCI_MIDDLE key, replacing any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setRciMiddle(period: Int) =
    this.run { set(UserDataStore.PreferencesKeys.RCI_MIDDLE, period) }
