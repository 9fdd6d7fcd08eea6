package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.animation.AnimatedVisibility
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

/**
 * Panel under the chart: the order screen while an order is open, otherwise the chart settings.
 * The height and expand states are those of the enclosing layout; the panel fills [modifier].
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
        AnimatedVisibility(visible = uiState.orderUiState.visible) {
            TrChartOrderScreen(uiState.orderUiState, { onEvent(TrChartEvent.OnOrderEvent(it)) }, Modifier.fillMaxWidth())
        }
        AnimatedVisibility(visible = !uiState.orderUiState.visible && uiState.chartSettingsUiInfo.isVisible) {
            TrChartScreenKtTrChartScreen21SettingsContent(uiState, onEvent)(this)
        }
    }
}

/**
 * Chart above a panel whose height is dragged by the user. Dragging up grows [panelHeight] (px)
 * between [minHeight] and [maxHeight] less [minHeight]; on release a panel below
 * [expandedThreshold] collapses to [collapsedHeight], and one above [collapsedThreshold] counts as
 * expanded.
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
    val dragState = rememberDraggableState { delta ->
        val lower = with(density) { minHeight.toPx() }
        val upper = with(density) { (maxHeight - minHeight).toPx() }.coerceAtLeast(lower)
        panelHeight.value = (panelHeight.value - delta).coerceIn(lower, upper)
    }
    Column(modifier = Modifier.fillMaxSize().padding(scaffoldPadding)) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            chartContent()
        }
        panelContent(
            Modifier
                .fillMaxWidth()
                .height(panelHeightForLayout)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        val height = with(density) { panelHeight.value.toDp() }
                        if (height < expandedThreshold) {
                            panelHeight.value = with(density) { collapsedHeight.toPx() }
                            userHasExpanded.value = false
                        } else if (height > collapsedThreshold) {
                            userHasExpanded.value = true
                        }
                    },
                ),
        )
    }
}
