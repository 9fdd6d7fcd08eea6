/*
 * Renders a chart-settings panel: a tab row with a close button above a horizontal pager, where
 * each page lists the settings items for one ChartSettingsTabType. The first overload wraps tab
 * clicks, checkbox changes and settings clicks into ChartSettingsEvent values on a single
 * callback. The second overload does the layout. A tab click reports the index upward and also
 * scrolls the pager right away, and a later change to selectedTabIndex scrolls the pager again
 * through an effect. The page count and the page-to-content mapping both come from the
 * ChartSettingsTabType entries.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsTabType
import jp.co.ixriria.ispeedfx.v4.data.model.FxTabInfo
import jp.co.ixriria.ispeedfx.v4.data.model.getChartTypeItemList
import jp.co.ixriria.ispeedfx.v4.data.model.getOscillatorItemList
import jp.co.ixriria.ispeedfx.v4.data.model.getOverallPriceLineItemList
import jp.co.ixriria.ispeedfx.v4.data.model.getOverallScreenItemList
import jp.co.ixriria.ispeedfx.v4.data.model.getTrendItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.ui.common.FxTabRow
import kotlinx.coroutines.launch

/**
 * Adapter overload that sends every interaction through onChartSettingsEvent. A settings click
 * becomes an OnNavigate event carrying a CheckBoxSettings state for the clicked item. The close
 * click is passed through unchanged and is not turned into an event.
 */
@Composable
fun ChartSettingsTopScreen(
    chartSettingsUiInfo: ChartSettingsUiInfo,
    onChartSettingsEvent: (ChartSettingsEvent) -> Unit,
    onClickClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Named arguments select the layout overload below, because its parameter list differs from
    // this one.
    ChartSettingsTopScreen(
        chartSettingsUiInfo = chartSettingsUiInfo,
        onClickClose = onClickClose,
        onClickTab = { onChartSettingsEvent(ChartSettingsEvent.OnClickTab(it)) },
        onCheckedChange = { isChecked, dataItem ->
            onChartSettingsEvent(ChartSettingsEvent.OnChartSettingsItemCheckedChange(isChecked, dataItem))
        },
        onClickSettings = { onChartSettingsEvent(ChartSettingsEvent.OnNavigate(ChartSettingsScreenState.CheckBoxSettings(it))) },
        modifier = modifier
    )
}


/**
 * Layout overload. Every item list is rebuilt from chartSettingsUiInfo.chartSettingsInfo, and the
 * onCheckedChange and onClickSettings callbacks are handed to each builder, so any page's items
 * report through the same two lambdas.
 */
@Composable
fun ChartSettingsTopScreen(
    chartSettingsUiInfo: ChartSettingsUiInfo,
    onClickClose: () -> Unit,
    onClickTab: (index: Int) -> Unit,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit,
    modifier: Modifier = Modifier
) {

    // The pager has one page per enum entry, numbered 0 to entries.size - 1. The when below
    // matches a page number against each entry's index, so a page number that equals no entry's
    // index renders as an empty page.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(
        pageCount = { ChartSettingsTabType.entries.size })
    // scrollToPage is a suspend function, so the tab click callback needs a composition-bound
    // scope to call it from outside an effect.
    val coroutineScope = rememberCoroutineScope()

    // Keep the pager page in sync with the selected tab
    LaunchedEffect(chartSettingsUiInfo.selectedTabIndex) {
        pagerState.scrollToPage(chartSettingsUiInfo.selectedTabIndex)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
    ) {

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {

            // weight(1f) gives the tabs all the width the close button leaves, with 2dp between
            // them.
            FxTabRow(
                tabInfoList = chartSettingsUiInfo.tabInfoList,
                onClick = { index ->
                    onClickTab(index)
                    coroutineScope.launch { pagerState.scrollToPage(index) }
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
            )

            // The close button only invokes onClickClose and sends no ChartSettingsEvent.
            IconButton(onClick = onClickClose) {
                Icon(
                    modifier = Modifier.size(18.dp),
                    imageVector = Icons.Default.Close,
                    contentDescription = null
                )
            }
        }

        // The pager and the trailing spacer sit in one vertically scrolling column, so a page's
        // lists scroll together with the 50dp of space below them.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
                when (page) {
                    // The overall tab is the only page with two sections: screen-layout items
                    // under the first title, then price-line items under title2.
                    ChartSettingsTabType.OVERALL_SETTINGS.index -> {
                        ChartSettingsTabScreen(
                            title = "画面構成",
                            itemList = getOverallScreenItemList(
                                chartSettingsInfo = chartSettingsUiInfo.chartSettingsInfo,
                                onCheckedChange = onCheckedChange,
                                onClickSettings = onClickSettings
                            ),
                            title2 = "価格ライン",
                            itemList2 = getOverallPriceLineItemList(
                                chartSettingsInfo = chartSettingsUiInfo.chartSettingsInfo,
                                onCheckedChange = onCheckedChange,
                                onClickSettings = onClickSettings
                            )
                        )
                    }

                    ChartSettingsTabType.CHART_TYPE.index -> {
                        ChartSettingsTabScreen(
                            title = "チャート種",
                            itemList = getChartTypeItemList(
                                chartSettingsInfo = chartSettingsUiInfo.chartSettingsInfo,
                                onCheckedChange = onCheckedChange,
                                onClickSettings = onClickSettings
                            )
                        )
                    }

                    ChartSettingsTabType.TREND.index -> {
                        // The trend and oscillator pages pass no second section, so only title and
                        // itemList are filled for them.
                        ChartSettingsTabScreen(
                            title = "トレンド一覧 (3つまで選択できます)",
                            itemList = getTrendItemList(
                                chartSettingsInfo = chartSettingsUiInfo.chartSettingsInfo,
                                onCheckedChange = onCheckedChange,
                                onClickSettings = onClickSettings
                            )
                        )
                    }

                    ChartSettingsTabType.OSCILLATOR.index -> {
                        ChartSettingsTabScreen(
                            title = "オシレーター一覧 (3つまで選択できます)",
                            itemList = getOscillatorItemList(
                                chartSettingsInfo = chartSettingsUiInfo.chartSettingsInfo,
                                onCheckedChange = onCheckedChange,
                                onClickSettings = onClickSettings
                            )
                        )
                    }
                }
            }

            // Extends the scrollable content 50dp past the end of the pager.
            Spacer(Modifier.height(50.dp))
        }
    }
}

/**
 * Preview with one enabled tab per enum entry, each with weight 1f. Only the overall-settings tab
 * is marked selected and chosen as selectedTabIndex. It uses a default ChartSettingsInfo and no-op
 * callbacks.
 */
@Preview
@Composable
fun ChartSettingsTopScreenPreview() {
    AppTheme {
        ChartSettingsTopScreen(
            chartSettingsUiInfo = ChartSettingsUiInfo(
                tabInfoList = ChartSettingsTabType.entries.map {
                    // The selected flag compares enum indices, so exactly one tab matches only if
                    // the indices are distinct.
                    FxTabInfo(
                        labelId = it.labelId,
                        enabled = true, weight = 1f,
                        selected = it.index == ChartSettingsTabType.OVERALL_SETTINGS.index
                    )
                },
                selectedTabIndex = ChartSettingsTabType.OVERALL_SETTINGS.index,
                chartSettingsInfo = ChartSettingsInfo()
            ),
            onClickClose = {},
            onClickTab = {},
            onCheckedChange = { bool, item -> },
            onClickSettings = {}
        )
    }
}
