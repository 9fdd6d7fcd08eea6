/*
 * Narrows a chart UI state flow to position line buy colors. Each collect call collects upstream
 * again through a new BuyColorTypeCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BuyColorTypeFlow(private val upstream: Flow<TrChartUiState>) : Flow<ChartColorType> {
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect(BuyColorTypeCollector(collector))
    }
}
