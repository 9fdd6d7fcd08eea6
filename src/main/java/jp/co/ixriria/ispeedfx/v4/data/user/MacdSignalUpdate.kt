/*
 * Puts the period passed at construction under MACD_SIGNAL whenever invoke runs on a
 * MutablePreferences, with no check on its value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * MACDシグナル設定更新用アクション
 *
 * 用途：MACDのSignal線の計算期間設定を更新
 */
internal class MacdSignalUpdate(
    private val period: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.MACD_SIGNAL] = period
    }
}
