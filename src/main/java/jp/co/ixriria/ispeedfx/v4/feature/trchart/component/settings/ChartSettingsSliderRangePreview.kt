/*
 * Previews ChartSettingsSlider over a 3 to 300 range with the value at 5, just above the minimum.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

/**
 * The title is a string passed apart from value; both read 5 here, and the decrease, increase and
 * drag handlers do nothing.
 */
@Preview
@Composable
private fun ChartSettingsSliderRangePreview() { ChartSettingsSlider(
  title = "5",
  value = 5f,
  min = 3.0f,
  max = 300.0f,
  onClickDecrease = {},
  onClickIncrease = {},
  onDrag = {},
  modifier = Modifier.fillMaxWidth()
) }
