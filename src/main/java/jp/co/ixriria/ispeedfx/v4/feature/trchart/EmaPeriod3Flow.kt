/*
 * Turns a TrChartUiState flow into a flow of EMA period3 line settings. Each collect runs the
 * source through EmaPeriod3Collector and emits once per state, even when unchanged.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * TrChartUiStateからEMA3の設定のみを取り出して発行
 *
 * @property flow [TrChartUiState]
 */
class EmaPeriod3Flow(
    private val flow: Flow<TrChartUiState>
): Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        flow.collect(EmaPeriod3Collector(collector))
    }
}
