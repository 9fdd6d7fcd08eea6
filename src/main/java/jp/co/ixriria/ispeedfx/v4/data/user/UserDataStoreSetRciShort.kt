/*
 * Stores an Int period under the RCI_SHORT key, replacing any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setRciShort(period: Int) {
    this.set(UserDataStore.PreferencesKeys.RCI_SHORT, period)
}
