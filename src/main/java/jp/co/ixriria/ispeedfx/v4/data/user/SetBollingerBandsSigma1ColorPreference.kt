/*
 * Stores the ±1σ Bollinger Bands color as a ChartColorType index in user preferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Bollinger Bands +1σ/-1σの色を設定する
 */
internal suspend fun MutablePreferences.setBollingerBandsSigma1ColorPreference(colorType: ChartColorType) {
    // One key covers both the +1σ and -1σ lines.
    this[PreferencesKeys.BOLLINGER_BANDS_SIGMA1_COLOR_INDEX] = colorType.index
}
