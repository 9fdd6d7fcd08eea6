/*
 * Immutable screen state whose color scheme falls back to ColorScheme.default when none is passed.
 */
package jp.co.ixriria.ispeedfx.v4.ui

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme

data class MainUiState(
    val colorScheme: ColorScheme = ColorScheme.default
)
