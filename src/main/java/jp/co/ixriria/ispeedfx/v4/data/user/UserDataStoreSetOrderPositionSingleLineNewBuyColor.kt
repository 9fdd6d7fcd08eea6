/*
 * Returns an edit that saves the color's index, not the ChartColorType itself, under the new-buy
 * key; readers must map that index back.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLineNewBuyColor(colorType: ChartColorType): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX] = colorType.index
}
