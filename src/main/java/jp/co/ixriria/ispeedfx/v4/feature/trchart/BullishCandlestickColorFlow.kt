/*
 * Narrows a chart UI state flow to bullish candlestick colors. Each collect call collects upstream
 * afresh through a new BullishCandlestickColorCollector, and no value is cached.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BullishCandlestickColorFlow(private val upstream: Flow<TrChartUiState>) : Flow<ChartColorType> {
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect(BullishCandlestickColorCollector(collector))
    }
}
