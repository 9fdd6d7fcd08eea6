/*
 * Stores the ±3σ Bollinger Bands color as a ChartColorType index in user preferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Bollinger Bands +3σ/-3σの色を設定する
 */
internal suspend fun MutablePreferences.setBollingerBandsSigma3ColorPreference(colorType: ChartColorType) {
    // One key covers both the +3σ and -3σ lines.
    this[PreferencesKeys.BOLLINGER_BANDS_SIGMA3_COLOR_INDEX] = colorType.index
}
