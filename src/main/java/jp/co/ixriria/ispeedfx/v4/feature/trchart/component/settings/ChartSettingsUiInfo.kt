/*
 * Holds the immutable state of a chart settings panel: which screen is shown, the selected tab and
 * its tab list, and the settings data. Each method returns a changed copy. The navigate methods
 * move between the top screen, a checkbox screen for one item and a color palette for one row.
 * Opening a palette records its row in rollbackColorItem, and returning to the checkbox screen
 * clears it. The edit methods change the item held by the current screen and the matching entry in
 * chartSettingsInfo together, so the two stay in step. The tab index and tab list are always
 * rebuilt as a pair through ChartSettingsTabType.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsTabType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.FxTabInfo
import jp.co.ixriria.ispeedfx.v4.data.model.replace
import jp.co.ixriria.ispeedfx.v4.data.model.replaceDefaultWithoutChecked
import jp.co.ixriria.ispeedfx.v4.data.model.replaceDefaultWithoutCheckedAndColor

/**
 * No method changes this instance, so callers must keep the returned copy or the change is lost.
 */
data class ChartSettingsUiInfo(
    val isVisible: Boolean = false,
    val chartSettingsScreenState: ChartSettingsScreenState = ChartSettingsScreenState.Top,
    val selectedTabIndex: Int = ChartSettingsTabType.OVERALL_SETTINGS.index,
    val tabInfoList: List<FxTabInfo> = emptyList(),
    val chartSettingsInfo: ChartSettingsInfo = ChartSettingsInfo(),
    val rollbackColorItem: ChartSettingsRowItem? = null,
) {
    /**
     * top -> checkBoxSettings
     */
    fun navigateToSettings(item: ChartSettingsItem? = null): ChartSettingsUiInfo {
        // With no argument, the item comes from the current screen, so calling this from a palette
        // returns to the checkbox screen of the item being edited.
        val currentItem = item ?: when (chartSettingsScreenState) {
            is ChartSettingsScreenState.CheckBoxSettings -> chartSettingsScreenState.item
            is ChartSettingsScreenState.ColorPalette -> chartSettingsScreenState.chartSettingsItem
            ChartSettingsScreenState.Top -> null
        }
        // A null item happens only when no argument is passed on Top, and then the state is
        // returned unchanged.
        return if (currentItem == null) {
            this
        } else {
            // rollbackColorItem is cleared because leaving the palette ends the row edit it was
            // recorded for.
            copy(
                chartSettingsScreenState = ChartSettingsScreenState.CheckBoxSettings(currentItem),
                rollbackColorItem = null,
            )
        }
    }

    /**
     * checkBoxSettings -> colorPalette
     */
    fun navigateToColorPalette(state: ChartSettingsScreenState.ColorPalette): ChartSettingsUiInfo =
        copy(
            chartSettingsScreenState = ChartSettingsScreenState.ColorPalette(state.chartSettingsItem, state.item),
            rollbackColorItem = state.item,
        )

    /**
     * * -> top
     */
    fun navigateToTop(): ChartSettingsUiInfo =
        copy(
            chartSettingsScreenState = ChartSettingsScreenState.Top,
        )

    /**
     * Every change goes to chartSettingsInfo, but only ONE_PLUS_TICK rebuilds the tabs, because
     * the tab set depends on the plus-tick flag.
     */
    fun fetchOnCheckedChange(
        checked: Boolean,
        chartSettingsType: ChartSettingsType,
        isTick: Boolean,
    ): ChartSettingsUiInfo {
        return when (chartSettingsType) {
            ChartSettingsType.ONE_PLUS_TICK -> {
                // The new checked value is passed instead of chartSettingsInfo.onePlusTick,
                // because the stored flag is only updated further down in this same copy.
                val newSelectedTabIndex = ChartSettingsTabType.getNewSelectedTabIndex(
                    selectedTabIndex = selectedTabIndex,
                    isTick = isTick,
                    isPlusTick = checked,
                )
                copy(
                    selectedTabIndex = newSelectedTabIndex,
                    tabInfoList = ChartSettingsTabType.getTabInfoList(
                        selectedTabIndex = newSelectedTabIndex,
                        isTick = isTick,
                        isPlusTick = checked,
                    ),
                    chartSettingsInfo = chartSettingsInfo.fetchOnCheckedChange(
                        checked = checked,
                        chartSettingsType = chartSettingsType,
                        isTick = isTick,
                    ),
                )
            }

            else -> {
                copy(
                    chartSettingsInfo = chartSettingsInfo.fetchOnCheckedChange(
                        checked = checked,
                        chartSettingsType = chartSettingsType,
                        isTick = isTick,
                    ),
                )
            }
        }
    }

    /**
     * The requested index passes through getNewSelectedTabIndex, so the stored index can differ
     * from the one the caller asked for. The list is built from that corrected index.
     */
    fun fetchOnSelectedTabChange(selectedTabIndex: Int, isTick: Boolean): ChartSettingsUiInfo {
        val newSelectedTabIndex = ChartSettingsTabType.getNewSelectedTabIndex(
            selectedTabIndex = selectedTabIndex,
            isTick = isTick,
            isPlusTick = chartSettingsInfo.onePlusTick.checked,
        )
        return copy(
            selectedTabIndex = newSelectedTabIndex,
            tabInfoList = ChartSettingsTabType.getTabInfoList(
                selectedTabIndex = newSelectedTabIndex,
                isTick = isTick,
                isPlusTick = chartSettingsInfo.onePlusTick.checked,
            ),
        )
    }

    /**
     * Recomputes the tabs from the stored index, for example after isTick changes, so that an
     * index invalid for the new tab set is corrected.
     */
    fun fetch(isTick: Boolean): ChartSettingsUiInfo {
        val newSelectedTabIndex = ChartSettingsTabType.getNewSelectedTabIndex(
            selectedTabIndex = selectedTabIndex,
            isTick = isTick,
            isPlusTick = chartSettingsInfo.onePlusTick.checked,
        )
        return copy(
            selectedTabIndex = newSelectedTabIndex,
            tabInfoList = ChartSettingsTabType.getTabInfoList(
                selectedTabIndex = newSelectedTabIndex,
                isTick = isTick,
                isPlusTick = chartSettingsInfo.onePlusTick.checked,
            ),
        )
    }

    /**
     * The passed item is reset, not the one the screen already holds, so the screen ends up
     * showing the caller's item.
     */
    fun replaceDefaultWithoutChecked(item: ChartSettingsItem): ChartSettingsUiInfo {
        val newScreenState = when (chartSettingsScreenState) {
            is ChartSettingsScreenState.CheckBoxSettings -> {
                chartSettingsScreenState.copy(
                    item = item.replaceDefaultWithoutChecked(),
                )
            }

            is ChartSettingsScreenState.ColorPalette -> {
                chartSettingsScreenState.copy(
                    chartSettingsItem = item.replaceDefaultWithoutChecked(),
                )
            }

            // Top shows no item, so only chartSettingsInfo takes the reset.
            ChartSettingsScreenState.Top -> {
                chartSettingsScreenState
            }
        }
        // chartSettingsInfo receives the original item, and the reset is done inside
        // replaceWithoutChecked.
        return copy(
            chartSettingsScreenState = newScreenState,
            chartSettingsInfo = chartSettingsInfo.replaceWithoutChecked(item),
        )
    }

    fun replaceDefaultWithoutCheckedAndColor(item: ChartSettingsItem): ChartSettingsUiInfo {
        // If the initialize button is hidden for this item, nothing is reset and the same instance
        // is returned.
        if (!item.isInitializeButtonVisible) {
            return this
        }
        // Same as replaceDefaultWithoutChecked, except that colors are kept along with the checked
        // state.
        val newScreenState = when (chartSettingsScreenState) {
            is ChartSettingsScreenState.CheckBoxSettings -> {
                chartSettingsScreenState.copy(
                    item = item.replaceDefaultWithoutCheckedAndColor(),
                )
            }

            is ChartSettingsScreenState.ColorPalette -> {
                chartSettingsScreenState.copy(
                    chartSettingsItem = item.replaceDefaultWithoutCheckedAndColor()
                )
            }

            ChartSettingsScreenState.Top -> {
                chartSettingsScreenState
            }
        }
        return copy(
            chartSettingsScreenState = newScreenState,
            chartSettingsInfo = chartSettingsInfo.replaceWithoutCheckedAndColor(item),
        )
    }

    /**
     * Stores the item unchanged on the current screen, unless it is Top, and in chartSettingsInfo.
     */
    fun replace(item: ChartSettingsItem): ChartSettingsUiInfo {
        val newScreenState = when (chartSettingsScreenState) {
            ChartSettingsScreenState.Top -> {
                chartSettingsScreenState
            }

            is ChartSettingsScreenState.CheckBoxSettings -> {
                chartSettingsScreenState.copy(
                    item = item,
                )
            }

            is ChartSettingsScreenState.ColorPalette -> {
                chartSettingsScreenState.copy(
                    chartSettingsItem = item,
                )
            }
        }
        return copy(
            chartSettingsScreenState = newScreenState,
            chartSettingsInfo = chartSettingsInfo.replace(item),
        )
    }

    /**
     * Replaces one row inside the item on screen. On Top only the state is copied, because no item
     * is held.
     */
    fun replace(item: ChartSettingsRowItem, rowItemOnly: Boolean = false): ChartSettingsUiInfo {
        val newScreenState = when (chartSettingsScreenState) {
            ChartSettingsScreenState.Top -> {
                chartSettingsScreenState
            }

            is ChartSettingsScreenState.CheckBoxSettings -> {
                // With rowItemOnly the checkbox screen keeps its item, and chartSettingsInfo is
                // not touched either, so this call changes nothing there.
                if (rowItemOnly) {
                    chartSettingsScreenState
                } else {
                    chartSettingsScreenState.copy(
                        item = chartSettingsScreenState.item.replace(item),
                    )
                }
            }

            is ChartSettingsScreenState.ColorPalette -> {
                // With rowItemOnly the palette's item keeps its old row, and the new row lives
                // only in the palette's item field until a call without the flag.
                val chartSettingsItem = if (rowItemOnly) {
                    chartSettingsScreenState.chartSettingsItem
                } else {
                    chartSettingsScreenState.chartSettingsItem.replace(item)
                }
                // The palette's row item is always set to the new row, whichever way the flag is
                // set.
                chartSettingsScreenState.copy(
                    chartSettingsItem = chartSettingsItem,
                    item = item,
                )
            }
        }
        // rowItemOnly leaves chartSettingsInfo untouched, so only the palette's row item changes.
        // Otherwise the item holding the replaced row is stored (Top shows no rows).
        val newItem = (newScreenState as? ChartSettingsScreenState.CheckBoxSettings)?.item
            ?: (newScreenState as? ChartSettingsScreenState.ColorPalette)?.chartSettingsItem
        // newItem is null only on Top, where chartSettingsInfo keeps its current value.
        return copy(
            chartSettingsScreenState = newScreenState,
            chartSettingsInfo = if (rowItemOnly || newItem == null) chartSettingsInfo else chartSettingsInfo.replace(newItem),
        )
    }
}

/** The settings panel as it first opens: hidden, on the top screen, with the default tabs. */
val defaultChartSettingsUiInfo = ChartSettingsUiInfo(tabInfoList = ChartSettingsTabType.getDefaultTabInfoList())
