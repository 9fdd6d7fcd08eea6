/*
 * Renders a confirmation sheet shown before settling positions, either all at once or as a single
 * streaming settlement, chosen by the isAll flag. SettlementBottomSheetComponent stacks a titled
 * close bar, a warning card, a P/L and swap summary, a three-column header, one
 * SettlementBottomSheetItem row per position, and back and execute buttons. It keeps no state:
 * data arrives as parameters and every user action goes back through its three callbacks. The
 * header and item rows use the same three equal-weight columns, so rates and quantities line up
 * under their headings.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.formatRate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.primitiveBlueGrayBlueGray250
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.ui.common.CardWithText
import jp.co.ixriria.ispeedfx.v4.ui.common.ChartStyle
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData

/**
 * isAll switches the title, the P/L label, the rate heading and the execute button text together,
 * so a wrong flag mislabels all four. pl and swap are nullable and are passed unchanged to
 * ChartStyle for both their text and their color.
 */
@Composable
fun SettlementBottomSheetComponent(
    isAll: Boolean,
    positions: List<SettlementBottomSheetData>,
    pl: Long?,
    swap: Long?,
    onCloseClick: () -> Unit,
    onBackClick: () -> Unit,
    onExecutionClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 12dp horizontal padding applies to every child, so rows below add only their own 12dp
    // column insets inside it.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
    ) {
        TitleWithCloseButton(
            title = if (isAll) {
                stringResource(R.string.all_settlement_confirmation)
            } else {
                stringResource(R.string.settlement_streaming_confirmation)
            },
            modifier = Modifier.fillMaxWidth(),
            onCloseClick = onCloseClick
        )
        WarningCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        )
        // Each entry uses the yen unit string, and ChartStyle gets its color from the same value
        // it formats, so the text and color of P/L and of swap stay consistent.
        CardWithText(
            dataList = listOf(
                LabelValueData(
                    label = if (isAll) {
                        stringResource(R.string.total_pl)
                    } else {
                        stringResource(R.string.pl)
                    },
                    value = ChartStyle.getPlTextWithUnits(
                        pl = pl,
                        currencyName = stringResource(R.string.yen)
                    ),
                    textColor = ChartStyle.getPlTextColor(pl),
                ),
                LabelValueData(
                    label = stringResource(R.string.total_swap),
                    value = ChartStyle.getPlTextWithUnits(
                        pl = swap,
                        currencyName = stringResource(R.string.yen)
                    ),
                    textColor = ChartStyle.getPlTextColor(swap),
                )
            ),
            modifier = Modifier.padding(top = 12.dp)
        )
        Text(
            text = stringResource(R.string.settlement_position_summary),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = semanticTextDefault
        )
        // The three weight(1f) cells each take a third of the row width. The first has 12dp start
        // padding and the last has 12dp end padding, the same as in SettlementBottomSheetItem, so
        // each heading sits above its values.
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .background(primitiveBlueGrayBlueGray250),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.currency_pair_buy_sell),
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 12.dp,
                        top = 4.dp,
                        bottom = 4.dp,
                    ),
                style = MaterialTheme.typography.bodyMedium,
                color = semanticTextDefault
            )
            Text(
                text = if (isAll) {
                    stringResource(R.string.average_execution_rate)
                } else {
                    stringResource(R.string.execution_rate)
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
                color = semanticTextDefault,
            )
            Text(
                text = stringResource(R.string.position_quantity),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
                color = semanticTextDefault,
            )
        }
        // This is a plain Column, so every position is composed at once. An empty list leaves no
        // rows between the header and the buttons.
        Column {
            // Each row gets 4.dp * 2 of top padding, which is 8dp, to separate it from the header
            // or the previous row.
            positions.forEach { data ->
                SettlementBottomSheetItem(
                    modifier = Modifier.padding(top = 4.dp * 2),
                    currencyPairCode = data.currencyPairCode,
                    buySellCode = data.buySellCode,
                    openRate = data.openRate,
                    quantity = data.quantity
                )
            }
        }
        // The start button calls onBackClick and the end button calls onExecutionClick. The close
        // icon in the title uses the separate onCloseClick.
        BottomSheetButtons(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp),
            startButtonText = stringResource(R.string.back),
            endButtonText = if (isAll) {
                stringResource(R.string.all_settlement_execution)
            } else {
                stringResource(R.string.settlement_streaming_execution)
            },
            onStartButtonClick = onBackClick,
            onEndButtonClick = onExecutionClick,
        )
        ChartStyle.BottomSpacer()
    }
}

/**
 * Shows one position in the same three equal-weight columns as the header in
 * SettlementBottomSheetComponent.
 */
@Composable
fun SettlementBottomSheetItem(
    currencyPairCode: Int,
    buySellCode: BuySellCode,
    openRate: Double,
    quantity: Int,
    modifier: Modifier = Modifier,
) {
    Row(modifier) {
        // This nested row keeps the pair name and the buy/sell label together inside the first
        // third, with 8dp between them.
        Row(modifier = Modifier.weight(1f)) {
            // If symbol() returns no symbol for the code, the row shows the literal "USD/JPY".
            Text(
                text = currencyPairCode.symbol()?.name ?: "USD/JPY",
                modifier = Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = semanticTextDefault
            )
            // The text comes from labelString and the color from ChartStyle.getBuySellColor, both
            // for the same code.
            Text(
                text = buySellCode.labelString,
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = ChartStyle.getBuySellColor(buySellCode)
            )
        }
        // The rate is formatted for its currency pair, using the same code that names the pair in
        // the first column.
        Text(
            text = openRate.formatRate(
                currencyPairCode = currencyPairCode,
            ),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
            color = semanticTextDefault
        )
        // The quantity is passed as the argument of the percent_comma_d string resource rather
        // than formatted in code.
        Text(
            text = stringResource(R.string.percent_comma_d, quantity),
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
            color = semanticTextDefault
        )
    }
}

/**
 * Preview of all-settlement mode with one buy position at 111.111 with quantity 10,000, P/L 123
 * and swap 456.
 */
@Preview
@Composable
fun SettlementBottomSheetComponentPreview() = AppTheme {
    SettlementBottomSheetComponent(
        isAll = true,
        positions = listOf(
            SettlementBottomSheetData(
                currencyPairCode = CURRENCY_PAIR_CODE_USDJPY,
                buySellCode = BuySellCode.BUY,
                openRate = 111.111,
                quantity = 10_000
            )
        ),
        pl = 123,
        swap = 456,
        onCloseClick = { },
        onBackClick = { },
        onExecutionClick = { },
    )
}

// 銘柄コード: ドル/円 (ng/Symbols.kt)
private const val CURRENCY_PAIR_CODE_USDJPY = 1
