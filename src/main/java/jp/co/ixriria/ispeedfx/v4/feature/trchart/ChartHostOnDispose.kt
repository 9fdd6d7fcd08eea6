/*
 * Cleans up when the hosting effect leaves composition: it first sends OnSetTrendLineMenu(false),
 * then clears the held chart view by passing null to chartHostChartView.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChartHostOnDispose(
    private val handleTrChartEvent: (TrChartEvent) -> Unit,
    private val chartViewDelegate: MutableState<ChartView?>
) : DisposableEffectResult {

    override fun dispose() {
        handleTrChartEvent(TrChartEvent.OnSetTrendLineMenu(false))
        chartHostChartView(chartViewDelegate, null)
    }
}
