/*
 * Narrows a chart UI state flow to its periods. Each collect call collects upstream again through
 * a new PeriodCollector, with no caching.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.foundation.Period
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeriodFlow(private val upstream: Flow<TrChartUiState>) : Flow<Period> {
    override suspend fun collect(collector: FlowCollector<Period>) {
        upstream.collect(PeriodCollector(collector))
    }
}
