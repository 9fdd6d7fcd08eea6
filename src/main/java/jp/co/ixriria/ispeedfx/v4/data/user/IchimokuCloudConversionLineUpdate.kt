/*
 * Stores a LineData's color index and period under the two conversion line keys of
 * UserDataStore.PreferencesKeys when invoke runs on a MutablePreferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.LineData

/**
 * 一目均衡表／転換線データ更新用アクション
 *
 * 用途：一目均衡表の転換線の色設定と期間を同時に更新
 */
internal class IchimokuCloudConversionLineUpdate(
    private val data: LineData
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The two keys are distinct, so the order of these writes has no effect.
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD] = data.period
    }
}
