/*
 * Saves one ChartColorType for the close line as its index under LINE_CLOSE_COLOR_INDEX in the
 * MutablePreferences passed to invoke, replacing any value already there.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType

/**
 * ライン系チャートの終値表示色更新用アクション
 *
 * 用途：ライン系チャートの終値表示色設定を更新
 */
internal class LineCloseColorUpdate(
    private val colorType: ChartColorType
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.LINE_CLOSE_COLOR_INDEX] = colorType.index
    }
}
