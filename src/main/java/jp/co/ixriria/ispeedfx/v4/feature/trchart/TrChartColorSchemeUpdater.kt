/*
 * Replaces only the colour scheme in the view model's UI state and keeps every other field.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme

import kotlinx.coroutines.flow.update

internal class TrChartColorSchemeUpdater(private val viewModel: TrChartViewModel) {
    suspend operator fun invoke(scheme: ColorScheme) {
        // update reapplies the copy if another writer changed the state in between, so concurrent
        // changes are not overwritten.
        viewModel._uiState.update {
            it.copy(colorScheme = scheme)
        }
    }
}
