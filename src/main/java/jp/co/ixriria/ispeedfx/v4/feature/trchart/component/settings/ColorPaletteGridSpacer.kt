/*
 * Supplies a fixed 50 dp tall empty Spacer to be placed as an item inside a lazy grid.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyGridItemScope receiver means it can only be called from a lazy grid item's content; only
 * height is set.
 */
@Composable
internal fun LazyGridItemScope.ColorPaletteGridSpacer() { Spacer(modifier = Modifier.height(50.dp)) }
