/*
 * Builds the same initial state as defaultChartSettingsUiInfo with each default spelled out, and
 * returns a new instance on every call.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsTabType

fun getDefaultChartSettingsUiInfo() = ChartSettingsUiInfo(
    isVisible = false,
    chartSettingsScreenState = ChartSettingsScreenState.Top,
    selectedTabIndex = ChartSettingsTabType.OVERALL_SETTINGS.index,
    tabInfoList = ChartSettingsTabType.getDefaultTabInfoList(),
    chartSettingsInfo = ChartSettingsInfo(),
    rollbackColorItem = null,
)
