/*
 * Narrows chart UI states to the skip-confirmation flag of the order section, subscribing upstream
 * only when something collects it.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class SkipConfirmationCheckedFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(SkipConfirmationCheckedFlowCollector(collector))
    }
}
