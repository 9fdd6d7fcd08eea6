/*
 * Builds a preferences edit that saves a chart color choice as its integer index under
 * DOT_CLOSE_COLOR_INDEX.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * Only colorType.index is written. No other ChartColorType data is stored.
 */
internal fun dotCloseColorEdit(
    colorType: ChartColorType,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.DOT_CLOSE_COLOR_INDEX] = colorType.index
}
