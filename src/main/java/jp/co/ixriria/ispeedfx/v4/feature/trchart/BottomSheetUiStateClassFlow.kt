/*
 * Turns each upstream TrChartUiState into the runtime class of its bottom sheet state, as a cold
 * flow that passes on every value, repeats included.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BottomSheetUiStateClassFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<KClass<out TrChartBottomSheetUiState>?> {

    override suspend fun collect(collector: FlowCollector<KClass<out TrChartBottomSheetUiState>?>) {
        upstream.collect { value ->
            collector.emit(
                value.bottomSheetUiState?.let { it::class }
            )
        }
    }
}
