/*
 * Renders one chart-settings tab as a titled section of check boxes, two per row, with an optional
 * second titled section below it. ChartSettingsTabScreen splits each item list into pairs and
 * hands each pair to CheckBoxRow. CheckBoxRow draws the items with CheckBoxItem and fills the
 * empty half when a pair has only one item. A preview builds both lists from a default
 * ChartSettingsInfo and shows them in the dark scheme.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.getOverallPriceLineItemList
import jp.co.ixriria.ispeedfx.v4.data.model.getOverallScreenItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.ui.common.CheckBoxItem

/**
 * Draws the first section from title and itemList. The second section appears only when both
 * title2 and itemList2 are non-null; if only one of them is given, nothing is drawn for it. An
 * empty itemList leaves just the title.
 */
@Composable
fun ChartSettingsTabScreen(
    title: String,
    itemList: List<ChartSettingsItem>,
    modifier: Modifier = Modifier,
    title2: String? = null,
    itemList2: List<ChartSettingsItem>? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp),
            modifier = Modifier.padding(8.dp),
            color = semanticTextDefault,
        )

        // Two check boxes per row
        val rowItemList1 = itemList.chunked(2)
        for (rowItem in rowItemList1) {
            CheckBoxRow(
                startItem = rowItem[0],
                endItem = if (rowItem.size > 1) {
                    rowItem[1]
                } else {
                    null
                },
                modifier = Modifier
                    .fillMaxWidth(),
            )
            // The spacer follows every row, including the last, so each section ends with an 8dp
            // gap.
            Spacer(modifier = Modifier.height(8.dp))
        }

        val itemList2Copy = itemList2
        if (title2 != null && itemList2Copy != null) {
            // This title keeps the default labelMedium size, while the first title overrides it to
            // 12sp.
            Text(
                text = title2,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(8.dp),
                color = semanticTextDefault,
            )

            // Rows are built the same way as in the first section, so an odd count again leaves
            // the last row half filled.
            val rowItemList2 = itemList2Copy.chunked(2)
            for (rowItem in rowItemList2) {
                CheckBoxRow(
                    startItem = rowItem[0],
                    endItem = if (rowItem.size > 1) {
                        rowItem[1]
                    } else {
                        null
                    },
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws one row of the tab.
 */
@Composable
fun CheckBoxRow(
    startItem: ChartSettingsItem,
    endItem: ChartSettingsItem?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cells take weight 1f, so each gets half of the width left after the 8dp gap.
        CheckBoxItem(
            item = startItem,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        if (null != endItem) {
            CheckBoxItem(
                item = endItem,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        } else {
            // The weighted spacer keeps a lone start item at half width instead of letting it
            // stretch across the whole row.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        }
    }
}

@Preview
@Composable
fun ChartSettingsTabScreenPreview() {
    // The callbacks are empty, so checking a box or tapping settings in the preview has no effect.
    val itemList = getOverallScreenItemList(
        ChartSettingsInfo(),
        onCheckedChange = { isChecked, chartSettingsItem ->

        },
        onClickSettings = { chartSettingsItem ->

        },
    )
    val itemList2 = getOverallPriceLineItemList(
        ChartSettingsInfo(),
        onCheckedChange = { isChecked, chartSettingsItem ->

        },
        onClickSettings = { chartSettingsItem ->

        },
    )
    // The dark scheme is fixed here, so this preview never shows the light colours.
    AppTheme(ColorScheme.DARK_SCHEME) {
        Surface {
            ChartSettingsTabScreen(
                title = "title",
                itemList = itemList,
                modifier = Modifier.fillMaxWidth(),
                title2 = "title2",
                itemList2 = itemList2,
            )
        }
    }
}
