/*
 * Saves one SMA line's settings, taken from the CheckableLineData given at construction, as three
 * separate keys in the passed MutablePreferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData

/**
 * SMA期間1の編集クラス
 */
internal class SmaPeriod1Editor(
    private val data: CheckableLineData,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD1_CHECKED] = data.checked
        // The colour type is stored as its integer index, not as the type itself.
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD1_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.SMA_PERIOD1_PERIOD] = data.period
    }
}
