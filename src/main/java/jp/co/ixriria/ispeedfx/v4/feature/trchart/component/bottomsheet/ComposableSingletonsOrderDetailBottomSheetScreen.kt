/*
 * Holds one composable lambda that renders OrderDetailBottomSheetScreen for an all-default
 * TempOrder, with null, a no-op callback and a plain Modifier.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder

internal object `ComposableSingletons$OrderDetailBottomSheetScreenKt` {

  // Preview content: order detail with an all-default order
  internal var lambda_1: @Composable () -> Unit = {
    OrderDetailBottomSheetScreen(
      TempOrder(),
      null,
      { },
      Modifier,
    )
  }
}
