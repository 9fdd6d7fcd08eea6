/*
 * Previews ChartSettingsTopScreen with a default-constructed ChartSettingsUiInfo and empty event
 * and close handlers, so the preview stays static.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun ChartSettingsTopScreenDefaultInfoPreview() { ChartSettingsTopScreen(
  chartSettingsUiInfo = ChartSettingsUiInfo(),
  onChartSettingsEvent = {},
  onClickClose = {}
) }
