/*
 * Writes the checked flag, colour index and period from the CheckableLineData into the three
 * SMA_PERIOD2 keys of the given MutablePreferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData

internal class SmaPeriod2Editor(
    private val data: CheckableLineData,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD2_CHECKED] = data.checked
        // Each assignment overwrites whatever that key held before.
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD2_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD2_PERIOD] = data.period
    }
}
