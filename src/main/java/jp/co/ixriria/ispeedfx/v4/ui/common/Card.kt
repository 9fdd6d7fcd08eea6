/*
 * Draws a rounded card that stacks label/value rows from a list of LabelValueData. CardWithText
 * walks the list in order and hands each entry to LabelValueItem. LabelValueItem lays out one row
 * as label, optional labelValue, value and optional unit. It also asks LabelValueDividerItem to
 * draw whatever divider the entry requests above and below that row. All colours come from the
 * app's semantic theme values, with the entry's textColor as the one per-row override.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundLayer01
import jp.co.ixriria.ispeedfx.v4.theme.semanticBorderDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

/**
 * The 16dp spacers frame the rows at top and bottom, so an empty dataList still yields a card 32dp
 * tall with no rows or dividers.
 */
@Composable
fun CardWithText(
    dataList: List<LabelValueData>,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleSmall,
    dividerVisible: Boolean = true
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(
            containerColor = semanticBackgroundLayer01
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            // Indexes rather than plain iteration so each row can be compared against lastIndex
            // when deciding on a trailing divider.
            for (i in dataList.indices) {
                LabelValueItem(
                    dataList[i],
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    style
                )
                // Dividers go only between rows, so three entries give two dividers. With
                // dividerVisible false the divider is still laid out but coloured Transparent,
                // keeping the same 1dp plus 4dp-per-side gap so spacing does not change.
                if (i != dataList.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(
                            horizontal = 12.dp, vertical = 4.dp
                        ),
                        thickness = 1.dp,
                        color = if (dividerVisible) semanticBorderDefault else Color.Transparent
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * The label takes all width left over through weight(1f), which pushes labelValue, value and unit
 * against the end edge in that order. These separators are independent of the between-row dividers
 * that CardWithText adds.
 */
@Composable
fun LabelValueItem(labelValueData: LabelValueData, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.titleSmall) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LabelValueDividerItem(divider = labelValueData.prefixDivider)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = labelValueData.label,
                modifier = Modifier.weight(1f),
                color = semanticTextDefault,
                textAlign = TextAlign.Start,
                style = style
            )
            // Shown only when labelValue is non-null, with a 12dp gap separating it from the
            // value.
            labelValueData.labelValue?.let { endTextHeader ->
                Text(
                    text = endTextHeader,
                    modifier = Modifier.padding(end = 12.dp),
                    color = semanticTextDefault,
                    textAlign = TextAlign.Start,
                    style = style
                )
            }
            // The 2dp end gap appears only when a unit follows, so a value without a unit sits
            // flush at the end. A null textColor falls back to the default text colour.
            Text(
                text = labelValueData.value,
                modifier = Modifier.padding(end = if (labelValueData.unit != null) 2.dp else 0.dp),
                color = labelValueData.textColor ?: semanticTextDefault,
                textAlign = TextAlign.Start,
                style = style
            )
            // The unit reuses the row style but is forced to 11sp, making it smaller than the
            // value beside it.
            labelValueData.unit?.let { endTextPrefix ->
                Text(
                    text = endTextPrefix,
                    modifier = Modifier,
                    color = semanticTextDefault,
                    textAlign = TextAlign.Start,
                    style = style.copy(
                        fontSize = 11.sp
                    )
                )
            }
        }
        LabelValueDividerItem(divider = labelValueData.suffixDivider)
    }
}


/**
 * LINE draws a solid 1dp divider with 12dp vertical padding, while DOTTED_LINE uses DottedDivider
 * with 8dp. A null divider draws nothing and takes no space.
 */
@Composable
fun LabelValueDividerItem(divider: LabelValueDivider?, modifier: Modifier = Modifier) {
    when (divider) {
        LabelValueDivider.LINE -> {
            HorizontalDivider(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                thickness = 1.dp,
                color = semanticBorderDefault
            )
        }

        LabelValueDivider.DOTTED_LINE -> {
            DottedDivider(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            )
        }

        null -> {}
    }
}

@Composable
@Preview(showBackground = true)
fun CardPreview() {
    // The content lambda is empty, so this preview shows only the themed background and none of
    // the card composables.
    AppTheme(
        ColorScheme.DARK_SCHEME
    ) {
    }
}
