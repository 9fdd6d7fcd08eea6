/*
 * Writes the RSI period held at construction into the given MutablePreferences, overwriting any
 * earlier value there.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * RSI計算期間の編集クラス
 */
internal class RsiPeriodEditor(
    private val period: Int,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.RSI_PERIOD] = period
    }
}
