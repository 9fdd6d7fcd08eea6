/*
 * Builds one selection item per period and shows TrChartSelectionDialog with them, passing two
 * empty lambdas so that nothing reacts to input.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import jp.co.ixriria.ispeedfx.foundation.Period

/**
 * Composable lambda objects for TrChartSelectionDialog.
 */
internal object `ComposableSingletons$TrChartSelectionDialogKt` {
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -395038036,
      false,
      @Composable {
        // Only index zero gets true, so the order of allPeriods decides which entry is marked, and
        // an empty list gives the dialog no items.
        val items = Period.allPeriods
        // The first period starts out selected
        val itemList = items.mapIndexed { i, item ->
          SelectionItem.Period(i==0 , item.labelString, item)
        }
        TrChartSelectionDialog(
          itemList,
          {},
          {}
        )
      }
    ) as Function2<Composer, Int, Unit>
}
