/*
 * Projects each upstream chart UI state to its currency pair code, emitting one Int per upstream
 * value, repeats included.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrencyPairCodeFlow(private val upstream: Flow<TrChartUiState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { collector.emit(it.currencyPairCode) }
    }
}
