/*
 * Stores the constructor's period under MACD_SHORT in the MutablePreferences passed to invoke; any
 * value, even zero or negative, is written unchanged.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * MACD短期設定更新用アクション
 *
 * 用途：MACDのShort線の計算期間設定を更新
 */
internal class MacdShortUpdate(
    private val period: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.MACD_SHORT] = period
    }
}
