/*
 * Renders TrChartScreen from a given UI state with every callback a no-op, so the screen can be
 * shown without event handling or navigation. Each lambda is remembered once with no keys.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TrChartScreenPreviewContent(private val uiState: TrChartUiState) {
    @Composable
    operator fun invoke() {
        TrChartScreen(uiState, remember {
            { _: TrChartEvent -> }
        }, remember {
            { }
        }, remember {
            { }
        }, remember {
            { }
        }, remember {
            {

            }
        }, remember {
            { }
        }, remember {
            { }
        }, remember {
            { }
        }, remember {
            { _: TrChartViewEvent -> }
        })
    }
}
