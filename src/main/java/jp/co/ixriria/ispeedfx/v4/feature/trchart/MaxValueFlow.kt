/*
 * Projects chart UI states onto the parabolic maximum value and hands the mapping of each item to
 * its collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class MaxValueFlow(private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect(MaxValueFlowCollector(collector))
    }
}
