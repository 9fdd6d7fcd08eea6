/*
 * Sets the legend flag in a MutablePreferences to the Boolean given at construction, overwriting
 * any earlier value, each time the object is invoked.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * レジェンド表示設定更新用アクション
 *
 * 用途：チャートのレジェンド（凡例）表示/非表示を更新
 * 特徴：ブール値1つのみを対象とするシンプルなアクション
 */
internal class LegendCheckedUpdate(
    private val checked: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.LEGEND_CHECKED] = checked
    }
}
