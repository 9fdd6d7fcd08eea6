/*
 * Returns a transform writing the settlement-buy color's index; it reads nothing from prefs, so
 * any value stored earlier is simply replaced.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLineSettlementBuyColor(colorType: ChartColorType): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX] = colorType.index
}
