/*
 * Draws a horizontal row of tab chips inside a rounded, bordered container, with one
 * SelectableChip for each entry in the tab list. Each entry supplies its label resource, selected
 * and enabled flags, and a weight that sets its share of the row width. A tap reports only the
 * entry's list index. The caller owns the selection state and must pass an updated list for the
 * highlight to move.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import jp.co.ixriria.ispeedfx.R
import jp.co.ixriria.ispeedfx.v4.data.model.FxTabInfo
import jp.co.ixriria.ispeedfx.v4.feature.trchart.SelectableChip
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticTabOutline

@Composable
fun FxTabRow(
    tabInfoList: List<FxTabInfo>,
    onClick: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // IntrinsicSize.Min sizes the row to its tallest chip, so the chips' fillMaxHeight makes every
    // tab match that height instead of stretching to the parent. Clipping before background rounds
    // the fill to the same 4.dp shape the border uses.
    Row(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(4.dp))
            .background(semanticBackgroundBase)
            .border(
                width = 1.dp,
                color = semanticTabOutline,
                shape = RoundedCornerShape(4.dp)
            ),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty list still draws the empty bordered box.
        tabInfoList.forEachIndexed { index, tabInfo ->
            val label = stringResource(id = tabInfo.labelId)
            // Width is split by weight over the sum of weights: weights 1, 2, 1 give 25%, 50% and
            // 25% of the row. Compose rejects a weight that is not positive.
            SelectableChip(
                text = label,
                onClick = {
                    // Taps on disabled tabs are ignored
                    if (tabInfo.enabled) {
                        // The index is the entry's position in tabInfoList, so reordering the list
                        // changes which index a tab reports.
                        onClick(index)
                    }
                },
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(tabInfo.weight)
                    .padding(vertical = 2.dp),
                textModifier = Modifier.padding(vertical = 2.dp),
                selected = tabInfo.selected,
                enabled = tabInfo.enabled,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * The weights give the 4-hour tab twice the width of the others, and the 1-hour tab is shown
 * disabled.
 */
@Preview(showBackground = true)
@Composable
fun FxTabPreview() {
    AppTheme {
        FxTabRow(
            tabInfoList = listOf(
                FxTabInfo(
                    labelId = R.string.fx_timeframe_daily,
                    selected = true,
                    enabled = true,
                    weight = 1f,
                ),
                FxTabInfo(
                    labelId = R.string.fx_timeframe_4hour,
                    selected = false,
                    enabled = true,
                    weight = 2f,
                ),
                FxTabInfo(
                    labelId = R.string.fx_timeframe_1hour,
                    selected = false,
                    enabled = false,
                    weight = 1f,
                )
            ),
            onClick = {},
        )
    }
}
