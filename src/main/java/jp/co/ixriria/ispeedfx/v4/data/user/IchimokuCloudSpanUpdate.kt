/*
 * Puts the span's color index and period from a LineData into a MutablePreferences under the two
 * span keys when invoked.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.LineData

/**
 * 一目均衡表／スパンデータ更新用アクション
 *
 * 用途：一目均衡表のスパンの色設定と期間を同時に更新
 */
internal class IchimokuCloudSpanUpdate(
    private val data: LineData
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Only colorType.index is kept, not the ChartColorType.
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_SPAN_COLOR_INDEX] = data.colorType.index
        preferences[UserDataStore.PreferencesKeys.ICHIMOKU_CLOUD_SPAN_PERIOD] = data.period
    }
}
