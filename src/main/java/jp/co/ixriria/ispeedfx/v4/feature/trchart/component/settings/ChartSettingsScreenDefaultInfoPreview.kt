/*
 * Previews ChartSettingsScreen with defaultChartSettingsUiInfo and empty handlers, so anything
 * sent to setEvent or the close tap is dropped.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun ChartSettingsScreenDefaultInfoPreview() { ChartSettingsScreen(
  uiInfo = defaultChartSettingsUiInfo,
  setEvent = {},
  onClickClose = {},
  modifier = Modifier
) }
