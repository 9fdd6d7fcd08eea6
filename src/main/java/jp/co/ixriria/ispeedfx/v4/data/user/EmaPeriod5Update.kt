/*
 * Copies a CheckableLineData into the three EMA period 5 preference keys when invoked with a
 * MutablePreferences; it reads nothing back from them.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData

/**
 * EMA Period 5データ更新用アクション
 *
 * 用途：EMA Period 5のチェック状態、色設定、期間を同時に更新
 */
internal class EmaPeriod5Update(
    private val data: CheckableLineData
) : suspend (MutablePreferences) -> Unit {
    /**
     * Each assignment replaces any earlier value under its key, and none of the three values is
     * checked here.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD5_CHECKED] = data.checked
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD5_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD5_PERIOD] = data.period
    }
}
