/*
 * Writes the chosen color's index into the preferences under the average bearish color key.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType

internal fun MutablePreferences.setAverageCandlestickBearishColor(colorType: ChartColorType) {
  // Only the integer index is stored, not the ChartColorType itself.
  this[UserDataStore.PreferencesKeys.AVERAGE_BEARISH_COLOR_INDEX] = colorType.index
}
