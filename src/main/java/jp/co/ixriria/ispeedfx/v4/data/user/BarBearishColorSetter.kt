/*
 * Writes the chosen color's index into the preferences under the bar bearish color key.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType

internal fun MutablePreferences.setBarBearishColor(colorType: ChartColorType) {
  // Only the integer index is stored, not the ChartColorType.
  this[UserDataStore.PreferencesKeys.BAR_BEARISH_COLOR_INDEX] = colorType.index
}
