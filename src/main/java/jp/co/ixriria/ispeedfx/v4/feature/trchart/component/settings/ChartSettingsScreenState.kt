/*
 * Models which chart settings page is shown: the top list, one item's checkbox settings, or a
 * color palette tied to an item and one of its rows.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem

sealed class ChartSettingsScreenState {
    data object Top : ChartSettingsScreenState()
    data class CheckBoxSettings(val item: ChartSettingsItem) : ChartSettingsScreenState()
    data class ColorPalette(
        val chartSettingsItem: ChartSettingsItem,
        val item: ChartSettingsRowItem,
    ) : ChartSettingsScreenState()
}
