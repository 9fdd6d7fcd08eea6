/*
 * Stores the given ChartColorType's index, not the type itself, under the
 * POSITION_LINE_AVERAGE_BUY_COLOR_INDEX key, replacing any earlier index.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType

internal suspend fun MutablePreferences.setPositionLineAverageBuyColor(colorType: ChartColorType) =
    this.run { set(UserDataStore.PreferencesKeys.POSITION_LINE_AVERAGE_BUY_COLOR_INDEX, colorType.index) }
