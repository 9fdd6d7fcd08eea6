/*
 * Writes the checked flag, color and period of a CheckableLineData into the MutablePreferences
 * given to invoke; the object itself is the suspend function that does this.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData

/**
 * EMA Period 4データ更新用アクション
 *
 * 用途：EMA Period 4のチェック状態、色設定、期間を同時に更新
 *
 * 特徴：
 * - CheckableLineData を使用して関連設定をグループ化
 */
internal class EmaPeriod4Update(
    private val data: CheckableLineData
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD4_CHECKED] = data.checked
        // Only colorType.index is stored, not the ChartColorType object.
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD4_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.EMA_PERIOD4_PERIOD] = data.period
    }
}
