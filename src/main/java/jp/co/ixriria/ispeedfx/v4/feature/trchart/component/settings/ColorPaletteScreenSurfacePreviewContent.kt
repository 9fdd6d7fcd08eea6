/*
 * Shows ColorPaletteScreen with index 0 selected and no-op callbacks; being internal, it is reused
 * by the Surface preview.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ColorPaletteScreenSurfacePreviewContent() { ColorPaletteScreen(
  selectedColorIndex = 0,
  onClickBack = {},
  onClickPalette = { _ -> },
  onDecidedColorIndex = {},
  modifier = Modifier
) }
