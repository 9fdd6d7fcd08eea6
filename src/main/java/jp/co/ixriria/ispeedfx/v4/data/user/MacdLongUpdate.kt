/*
 * Writes the period given at construction to MACD_LONG in the MutablePreferences passed to invoke,
 * as is, with no range check.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * MACD長期設定更新用アクション
 *
 * 用途：MACDのLong線の計算期間設定を更新
 */
internal class MacdLongUpdate(
    private val period: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.MACD_LONG] = period
    }
}
