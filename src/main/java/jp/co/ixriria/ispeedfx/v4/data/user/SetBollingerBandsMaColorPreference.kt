/*
 * Stores the Bollinger Bands moving-average color as a ChartColorType index in a
 * MutablePreferences, such as one from a DataStore edit block.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Bollinger Bands移動平均線の色を設定する
 */
internal suspend fun MutablePreferences.setBollingerBandsMaColorPreference(colorType: ChartColorType) {
    // Overwrites any earlier index.
    this[PreferencesKeys.BOLLINGER_BANDS_MA_COLOR_INDEX] = colorType.index
}
