/*
 * Chooses which chart settings page to draw from the screen state in the UI info, then passes the
 * caller's event callback and modifier on to that page. The overload that takes uiState only pulls
 * out chartSettingsUiInfo and delegates to the second overload. Only the top page gets
 * onClickClose; the other pages report back only through onChartSettingsEvent. The preview draws
 * default UI info in the dark scheme.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartUiState
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun ChartSettingsScreen(
    uiState: TrChartUiState,
    onChartSettingsEvent: (ChartSettingsEvent) -> Unit,
    onClickClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ChartSettingsScreen(
        chartSettingsUiInfo = uiState.chartSettingsUiInfo,
        onChartSettingsEvent = onChartSettingsEvent,
        onClickClose = onClickClose,
        modifier = modifier,
    )
}

@Composable
fun ChartSettingsScreen(
    chartSettingsUiInfo: ChartSettingsUiInfo,
    onChartSettingsEvent: (ChartSettingsEvent) -> Unit,
    onClickClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Copying the state into a local val lets the `is` branches below smart-cast it and read item
    // or the whole palette state.
    val chartSettingsScreenState = chartSettingsUiInfo.chartSettingsScreenState
    // The when covers every subtype of the sealed state, so adding a subtype stops this from
    // compiling until a branch is added here.
    when (chartSettingsScreenState) {
        ChartSettingsScreenState.Top -> {
            ChartSettingsTopScreen(
                chartSettingsUiInfo = chartSettingsUiInfo,
                onChartSettingsEvent = onChartSettingsEvent,
                onClickClose = onClickClose,
                modifier = modifier,
            )
        }

        is ChartSettingsScreenState.CheckBoxSettings -> {
            ChartSettingsItemScreen(
                chartSettingsItem = chartSettingsScreenState.item,
                onChartSettingsEvent = onChartSettingsEvent,
                modifier = modifier,
            )
        }

        is ChartSettingsScreenState.ColorPalette -> {
            // The whole palette state is passed so the page can read both the settings item and
            // the chosen row item.
            ColorPaletteScreen(
                state = chartSettingsScreenState,
                onChartSettingsEvent = onChartSettingsEvent,
                modifier = modifier,
            )
        }
    }
}

@Preview
@Composable
fun ChartSettingsScreenPreview() {
    AppTheme(ColorScheme.DARK_SCHEME) {
        ChartSettingsScreen(
            chartSettingsUiInfo = ChartSettingsUiInfo(),
            onChartSettingsEvent = {},
            onClickClose = {},
            modifier = Modifier.fillMaxWidth()
        )
    }
}
