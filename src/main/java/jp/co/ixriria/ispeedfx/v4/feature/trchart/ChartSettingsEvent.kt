/*
 * Defines every user action on the chart settings screen as one sealed hierarchy, so a handler can
 * match all cases exhaustively. Each event carries what it acts on: a tab index, a settings item
 * or row, a new value or a colour index. The two navigation events carry the target screen state,
 * and one of them also asks for a rollback.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsScreenState

sealed class ChartSettingsEvent {
    data class OnClickTab(val index: Int) : ChartSettingsEvent()
    data class OnClickInitialize(val item: ChartSettingsItem) : ChartSettingsEvent()
    data class OnChartSettingsItemCheckedChange(
        val checked: Boolean,
        val item: ChartSettingsItem,
    ) : ChartSettingsEvent()

    data class OnRowItemCheckedChange(
        val checked: Boolean,
        val item: ChartSettingsRowItem,
    ) : ChartSettingsEvent()

    data class OnRowItemValueChange(
        val value: Float,
        val item: ChartSettingsRowItem,
    ) : ChartSettingsEvent()

    data class OnClickLineItemMinus(val item: ChartSettingsRowItem) : ChartSettingsEvent()
    data class OnClickLineItemPlus(val item: ChartSettingsRowItem) : ChartSettingsEvent()
    data class OnClickRowItemColor(
        val colorIndex: Int,
        val item: ChartSettingsRowItem,
    ) : ChartSettingsEvent()

    /**
     * This event carries no data, so it is a single object rather than a class.
     */
    data object OnClickRowItemColorSettings : ChartSettingsEvent()
    data class OnNavigate(val state: ChartSettingsScreenState) : ChartSettingsEvent()
    data class OnNavigateWithRollback(val state: ChartSettingsScreenState) : ChartSettingsEvent()
}
