/*
 * Turns a stream of chart UI states into a stream of the parabolic acceleration factor, collecting
 * upstream again for each collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class AccelerationFactorFlow(private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect(AccelerationFactorFlowCollector(collector))
    }
}
