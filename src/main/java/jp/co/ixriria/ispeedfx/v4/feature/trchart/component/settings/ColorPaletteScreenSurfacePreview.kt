/*
 * Wraps the shared palette preview content in a Material 3 Surface so it previews with the theme's
 * surface background.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun ColorPaletteScreenSurfacePreview() { Surface {
  ColorPaletteScreenSurfacePreviewContent()
} }
