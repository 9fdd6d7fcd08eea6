/*
 * Renders ChartSettingsItemScreen in the Compose preview for an SMA item built from default
 * ChartSettingsItemData.Sma values, with isOpen set to true.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItemData

/**
 * Every callback is a no-op lambda, so taps, drags and switch changes in the preview alter
 * nothing; the underscores only match each callback's parameter count.
 */
@Preview
@Composable
private fun ChartSettingsItemScreenSmaPreview() { ChartSettingsItemScreen(
  item = ChartSettingsItem.Sma(
    data = ChartSettingsItemData.Sma(),
    onSwitchback = { _, _ -> },
    onClickAdd = { _ -> },
    isOpen = true
  ),
  onClickBack = {},
  onSwitchBack = { _ -> },
  onSetSwitchCheckOfItemData = { _, _ -> },
  onClickEdit = { _ -> },
  onClickDecrease = { _ -> },
  onClickIncrease = { _ -> },
  onDrag = { _, _ -> },
  modifier = Modifier
) }
