/*
 * Stores the candlestick bearish color in user preferences as its ChartColorType index.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal suspend fun MutablePreferences.setCandlestickBearishColorPreference(colorType: ChartColorType) {
    // Overwrites whatever index this key held before.
    this[PreferencesKeys.CANDLESTICK_BEARISH_COLOR_INDEX] = colorType.index
}
