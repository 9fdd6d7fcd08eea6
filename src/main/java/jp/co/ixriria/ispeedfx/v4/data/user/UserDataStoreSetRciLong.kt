/*
 * Stores an Int period under the RCI_LONG key, replacing any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setRciLong(period: Int) =
    this.run { set(UserDataStore.PreferencesKeys.RCI_LONG, period) }
