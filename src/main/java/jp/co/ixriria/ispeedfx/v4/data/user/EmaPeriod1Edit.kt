/*
 * Builds a preferences edit that splits one CheckableLineData into three keys: its checked flag,
 * its color index and its period.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * The three writes share one lambda, so a single DataStore edit commits them together and never
 * leaves a partial line setting.
 */
internal fun emaPeriod1Edit(
    data: CheckableLineData,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.EMA_PERIOD1_CHECKED] = data.checked
    preferences[PreferencesKeys.EMA_PERIOD1_COLOR_INDEX] = data.colorType.index
    preferences[PreferencesKeys.EMA_PERIOD1_PERIOD] = data.period
}
