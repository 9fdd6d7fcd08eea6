/*
 * Lays out the chart above a panel whose content follows the UI state and whose height the user
 * can drag. ChartSettingsPanel picks what the panel shows and turns its callbacks into
 * TrChartEvents. DraggableChartSettingsLayout stacks the chart over the panel and writes drags
 * into the shared panelHeight state. It flips userHasExpanded when a drag is released past a
 * threshold.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.TrChartOrderScreen
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsScreen

/**
 * Panel under the chart: the chart settings while they are open, otherwise the order screen while
 * it is open. Its events go to [onEvent]; closing the settings is reported as
 * OnClickChartSettings(false).
 */
@Composable
fun ChartSettingsPanel(
    uiState: TrChartUiState,
    onEvent: (TrChartEvent) -> Unit,
    scaffoldPadding: PaddingValues,
    panelHeightForLayout: Dp,
    liveHeightDpForLabel: Dp,
    panelHeight: MutableState<Float>,
    userHasExpanded: MutableState<Boolean>,
    hasUserCollapsed: MutableState<Boolean>,
    hasUserExpanded: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.padding(scaffoldPadding)) {
        // Settings win when both flags are set; with neither set, the padded Box stays empty.
        when {
            uiState.chartSettingsUiInfo.isVisible -> ChartSettingsScreen(
                uiState = uiState,
                onChartSettingsEvent = { onEvent(TrChartEvent.OnChartSettingsEvent(it)) },
                onClickClose = { onEvent(TrChartEvent.OnClickChartSettings(false)) },
                modifier = Modifier.fillMaxWidth(),
            )
            uiState.orderUiState.visible -> TrChartOrderScreen(
                uiState = uiState.orderUiState,
                onOrderEvent = { onEvent(TrChartEvent.OnOrderEvent(it)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Chart above a panel whose height follows vertical drags (kept in [panelHeight], pixels, between
 * [minHeight] and [maxHeight]). Released above [expandedThreshold] a collapsed panel counts as
 * expanded; released below [collapsedThreshold] an expanded one goes back to [collapsedHeight].
 */
@Composable
fun DraggableChartSettingsLayout(
    panelHeightForLayout: Dp,
    minHeight: Dp,
    collapsedHeight: Dp,
    expandedThreshold: Dp,
    collapsedThreshold: Dp,
    maxHeight: Dp,
    panelHeight: MutableState<Float>,
    userHasExpanded: MutableState<Boolean>,
    scaffoldPadding: PaddingValues,
    chartContent: @Composable () -> Unit,
    panelContent: @Composable (Modifier) -> Unit,
) {
    val density = LocalDensity.current
    // A vertical delta is positive downward, so subtracting it makes an upward drag grow the
    // panel. The result is kept in pixels between minHeight and maxHeight; if minHeight is above
    // maxHeight, coerceIn throws. Example: 600px dragged up 50px gives 650px.
    val dragState = rememberDraggableState { delta ->
        with(density) { panelHeight.value = (panelHeight.value - delta).coerceIn(minHeight.toPx(), maxHeight.toPx()) }
    }
    // While not expanded, the panel shows panelHeightForLayout. Drags still change panelHeight,
    // but the panel only takes that height once userHasExpanded is set.
    val height = if (userHasExpanded.value) with(density) { panelHeight.value.toDp() } else panelHeightForLayout
    Column(modifier = Modifier.fillMaxSize().padding(scaffoldPadding)) {
        // The chart takes all the height the panel leaves.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) { chartContent() }
        // The drag is attached to the panel itself. The displayed floor is collapsedHeight, not
        // the drag floor minHeight.
        panelContent(
            Modifier
                .fillMaxWidth()
                .height(height.coerceIn(collapsedHeight, maxHeight))
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        val released = with(density) { panelHeight.value.toDp() }
                        if (!userHasExpanded.value && released > expandedThreshold) {
                            // The panel keeps the height it was released at, and between the two
                            // thresholds nothing changes. Example: with expandedThreshold 300dp
                            // and collapsedThreshold 200dp, a collapsed panel released at 320dp
                            // expands at 320dp, while an expanded one released at 250dp stays
                            // expanded.
                            userHasExpanded.value = true
                        } else if (userHasExpanded.value && released < collapsedThreshold) {
                            userHasExpanded.value = false
                            // Resetting the stored height makes the next drag start from the
                            // collapsed height, not the old dragged one.
                            panelHeight.value = with(density) { collapsedHeight.toPx() }
                        }
                    },
                ),
        )
    }
}
