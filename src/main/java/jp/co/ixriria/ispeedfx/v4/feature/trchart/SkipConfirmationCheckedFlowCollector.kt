/*
 * Reads the skip-confirmation flag from the order section of each state, not from the chart
 * settings, and forwards it downstream unchanged.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class SkipConfirmationCheckedFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.orderUiState.skipConfirmationChecked)
    }
}
