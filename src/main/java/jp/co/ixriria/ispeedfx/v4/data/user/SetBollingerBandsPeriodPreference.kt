/*
 * Saves the Bollinger Bands period in user preferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Bollinger Bandsの期間を設定する
 */
internal suspend fun MutablePreferences.setBollingerBandsPeriodPreference(period: Int) {
    // Written unchanged, so a zero or negative period is stored as is.
    this[PreferencesKeys.BOLLINGER_BANDS_PERIOD] = period
}
