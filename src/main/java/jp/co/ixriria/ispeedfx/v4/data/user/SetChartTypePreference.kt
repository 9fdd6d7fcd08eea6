/*
 * Saves the chart type in user preferences as its string code, unlike the color setters, which
 * store Int indexes.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal suspend fun MutablePreferences.setChartTypePreference(chartType: ChartType) {
    this[PreferencesKeys.CHART_TYPE] = chartType.codeString
}
