/*
 * Like the other single-line color setters, it stores only colorType.index under the new-sell key,
 * once a caller runs the returned transform.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLineNewSellColor(colorType: ChartColorType): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX] = colorType.index
}
