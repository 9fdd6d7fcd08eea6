/*
 * Records the settlement-sell color as colorType.index; the outer function only captures the
 * argument, and the suspend lambda makes the single key assignment.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLineSettlementSellColor(colorType: ChartColorType): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX] = colorType.index
}
