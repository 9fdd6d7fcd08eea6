/*
 * Shows the chart screen's modal bottom sheet, and only while the UI state carries bottom-sheet
 * state. The first overload unwraps the nullable bottomSheetUiState and passes it to the second.
 * The second opens a fully expanded ModalBottomSheet and picks the content screen from the subtype
 * of TrChartBottomSheetUiState. Each content screen and the dismiss gesture send events through
 * the same onBottomSheetEvent callback, so the caller controls visibility by changing that state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartUiState
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun TrChartBottomSheetScreen(
    uiState: TrChartUiState,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit
) {
    // When bottomSheetUiState is null, nothing is composed, so the sheet leaves the screen only
    // when the caller sets this state back to null.
    uiState.bottomSheetUiState?.let {
        TrChartBottomSheetScreen(it, onBottomSheetEvent)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrChartBottomSheetScreen(
    state: TrChartBottomSheetUiState,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit
) {
    // With skipPartiallyExpanded = true, the sheet opens straight to full height and has no
    // half-height resting stop.
    val modalBottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The dismiss handler only reports OnDismiss and does not clear any state itself, so the sheet
    // stays in composition until the caller sets bottomSheetUiState to null.
    ModalBottomSheet(
        onDismissRequest = {
            onBottomSheetEvent.invoke(TrChartBottomSheetEvent.OnDismiss)
        },
        sheetState = modalBottomSheetState,
        modifier = Modifier
            .padding(top = 16.dp),
        scrimColor = Color(0x99333333)
    ) {
        // A vertical scroll is added so content taller than the expanded sheet can still be
        // reached.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            // Each subtype maps to its own content screen, which receives the narrowed state and
            // the shared callback unchanged.
            when (state) {
                is TrChartBottomSheetUiState.OrderConfirmation -> {
                    OrderConfirmationBottomSheetScreen(
                        state, onBottomSheetEvent
                    )
                }

                is TrChartBottomSheetUiState.OrderDetail -> {
                    OrderDetailBottomSheetScreen(
                        state, onBottomSheetEvent
                    )
                }

                is TrChartBottomSheetUiState.AllSettlement -> {
                    AllSettlementBottomSheetScreen(
                        state, onBottomSheetEvent
                    )
                }

                is TrChartBottomSheetUiState.SettlementStreaming -> {
                    SettlementStreamingConfirmationScreen(
                        state, onBottomSheetEvent
                    )
                }

                is TrChartBottomSheetUiState.PositionSingle -> {
                    PositionSingleDetailBottomSheetScreen(
                        state, onBottomSheetEvent
                    )
                }

                is TrChartBottomSheetUiState.PositionSummary -> {
                    PositionSummaryDetailBottomSheetScreen(
                        state, onBottomSheetEvent
                    )
                }
            }
            // A fixed 40dp gap is added below whichever content screen was chosen.
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Preview
@Composable
fun TrChartBottomSheetScreenPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {}
}
