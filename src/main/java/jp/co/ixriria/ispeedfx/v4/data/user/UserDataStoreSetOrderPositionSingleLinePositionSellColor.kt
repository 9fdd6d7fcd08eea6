/*
 * Stores colorType.index for the position-sell line; since only the index is kept, a saved value
 * means whichever color has that index when read.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLinePositionSellColor(colorType: ChartColorType): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX] = colorType.index
}
