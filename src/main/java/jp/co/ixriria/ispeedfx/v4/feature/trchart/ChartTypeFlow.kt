/*
 * Turns a TrChartUiState flow into a flow of chart types by collecting the source through
 * ChartTypeCollector, emitting once per upstream state without dropping repeated values.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * TrChartUiStateからチャート種別のみを取り出して発行
 *
 * @property flow [TrChartUiState]
 */
class ChartTypeFlow(
    private val flow: Flow<TrChartUiState>
): Flow<ChartType> {
    override suspend fun collect(collector: FlowCollector<ChartType>) {
        flow.collect(ChartTypeCollector(collector))
    }
}
