/*
 * Writes the base line settings of a LineData, its color index and its period, into a
 * MutablePreferences; unlike the EMA actions, no checked flag is written.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.LineData

/**
 * 一目均衡表／基準線データ更新用アクション
 *
 * 用途：一目均衡表の基準線の色設定と期間を同時に更新
 * 特徴：LineDataを使用して関連する設定をグループ化
 */
internal class IchimokuCloudBaseLineUpdate(
    private val data: LineData
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_PERIOD] = data.period
    }
}
