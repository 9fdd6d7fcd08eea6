/*
 * Stores the ±2σ Bollinger Bands color as a ChartColorType index in user preferences.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Bollinger Bands +2σ/-2σの色を設定する
 */
internal suspend fun MutablePreferences.setBollingerBandsSigma2ColorPreference(colorType: ChartColorType) {
    // One key covers both the +2σ and -2σ lines.
    this[PreferencesKeys.BOLLINGER_BANDS_SIGMA2_COLOR_INDEX] = colorType.index
}
