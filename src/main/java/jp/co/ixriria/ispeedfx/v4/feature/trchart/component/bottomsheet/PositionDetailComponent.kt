/*
 * Renders the body of a position detail sheet. It shows a title row with a close button, then a
 * card with the profit/loss and total swap amounts, then one label/value row for each entry the
 * caller passes in, and ends with bottom spacing. Both card amounts are formatted with the yen
 * unit string and coloured by ChartStyle from their own values. The list entries are drawn as
 * given, in their order.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.v4.ui.common.CardWithText
import jp.co.ixriria.ispeedfx.v4.ui.common.ChartStyle
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueItem

/**
 * The component holds no state: all text and amounts come from its parameters. Closing is only
 * reported through onCloseClick, so the caller owns dismissal.
 */
@Composable
fun PositionDetailComponent(
    title: String,
    @StringRes titleResId: Int,
    pl: Long,
    totalSwap: Long,
    positionDataList: List<LabelValueData>,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题栏
        TitleWithCloseButton(
            title = title,
            onCloseClick = onCloseClick,
            modifier = Modifier.fillMaxWidth()
        )

        // 损益与累计掉期
        val cardDataList = listOf(
            LabelValueData(
                label = stringResource(titleResId),
                value = ChartStyle.getPlTextWithUnits(
                    pl,
                    stringResource(R.string.yen)
                ),
                textColor = ChartStyle.getPlTextColor(pl)
            ),
            LabelValueData(
                label = stringResource(R.string.total_swap),
                value = ChartStyle.getPlTextWithUnits(
                    totalSwap,
                    stringResource(R.string.yen)
                ),
                textColor = ChartStyle.getPlTextColor(totalSwap)
            )
        )
        // Both amounts share one card, with a divider between them. The first entry takes its
        // label from titleResId, so callers can reuse this layout under different profit/loss
        // headings.
        CardWithText(
            dataList = cardDataList,
            modifier = Modifier.padding(top = 12.dp),
            dividerVisible = true
        )

        // Keeps a 12 dp gap between the card and the detail rows. When positionDataList is empty,
        // only this gap remains before the bottom spacer.
        Spacer(modifier = Modifier.height(12.dp))

        // 将数据列表映射为 LabelValueItem 进行渲染
        positionDataList.forEach { data ->
            LabelValueItem(labelValueData = data)
        }

        // 底部留白
        ChartStyle.BottomSpacer()
    }
}
