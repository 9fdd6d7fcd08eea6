/*
 * Builds the chart's top menu bar in Compose. A full-width row holds text buttons for the currency
 * pair, period and bid/ask, separated by thin white dividers, and then a grey capsule of extra
 * controls. The capsule holds a chip for freezing the price axis, plus trend-line and settings
 * icons. Every control only forwards its tap to a callback passed in by the caller. The labels and
 * the chip's selected state come from the TrChartUiState it is given, so the bar changes only when
 * a new state is passed down.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormActiveIconText

/**
 * Wraps its text in a TextButton coloured with the theme's onBackground, so the labels follow the
 * active colour scheme rather than a fixed colour.
 */
@Composable
fun TrChartMenuButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = text, color = MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * Draws a 1dp by 16dp white bar as a visual separator between menu buttons; its fixed height does
 * not depend on the row height.
 */
@Composable
fun TrChartMenuDivider() {
    Spacer(
        Modifier
            .width(1.dp)
            .height(16.dp)
            .background(Color.White)
    )
}

/**
 * Lays out a left rounded cap, a weighted middle row of controls and a right cap with an arrow.
 * The caps use fillMaxHeight, so they take their height from the bounded height that TrChartMenu
 * gives the parent row.
 */
@Composable
fun TrChartOtherMenu(
    state: TrChartUiState,
    onClickFreezeYAxis: () -> Unit,
    onClickTrendLineMenu: () -> Unit,
    onClickSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Shared by the left cap and the middle row so the two read as one continuous dark bar.
    val menuColor = Color(0xFF333333)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only its start corners are rounded, so it forms the left end of the bar that the
            // middle row continues.
            Spacer(
                Modifier
                    .fillMaxHeight()
                    .width(20.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 12.dp,
                            topEnd = 0.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 12.dp
                        )
                    )
                    .background(menuColor)
            )
            // Scrolls on its own, so the chip and icons can still be reached when the bar is
            // narrower than its content.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .fillMaxHeight()
                    .weight(1f)
                    .background(menuColor),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // 値幅を固定
                SelectableChip(
                    text = stringResource(R.string.freeze_y_axis),
                    selected = !state.isPriceAxisAutoAdjust,
                    onClick = onClickFreezeYAxis,
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    selectedTextColor = Color.Black,
                    textColor = Color.Black
                )

                // トレンドライン
                IconButton(onClick = onClickTrendLineMenu, modifier = Modifier.size(32.dp)) {
                    // contentDescription is null, so accessibility services get no label from this
                    // icon.
                    Icon(
                        painter = painterResource(R.drawable.ic_trendline_200_white),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                }

                // 設定
                IconButton(onClick = onClickSettings, modifier = Modifier.size(32.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.ic_settings_black_24dp),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            // The 8dp end padding leaves 12dp of the 20dp box for its content. That is the room
            // the rounded spacer and the arrow are measured against.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(20.dp)
                    .padding(end = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Only its end corners are rounded, and it uses a lighter grey than menuColor, so
                // it stands out as the right end of the bar.
                Spacer(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(20.dp)
                        .clip(
                            shape = RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 12.dp,
                                bottomEnd = 12.dp,
                                bottomStart = 0.dp
                            )
                        )
                        .background(Color(0xFF666666))
                )
                // ContentScale.None draws the arrow at its own size, centred over the spacer by
                // the Box, without scaling it to fit.
                Image(
                    painter = painterResource(R.drawable.icon_right_arrow),
                    contentDescription = null,
                    modifier = Modifier.padding(vertical = 0.dp, horizontal = 2.dp),
                    contentScale = ContentScale.None,
                )

            }
        }
    }
}

@Composable
fun TrChartMenu(
    state: TrChartUiState,
    onClickCurrencyPairCode: () -> Unit,
    onClickPeriod: () -> Unit,
    onClickBidAsk: () -> Unit,
    onClickFreezeYAxis: () -> Unit,
    onClickTrendLineMenu: () -> Unit,
    onClickSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // IntrinsicSize.Min gives the row a bounded height equal to its children's minimum intrinsic
    // height. This is what lets the caps' fillMaxHeight resolve to a finite size.
    Row(
        modifier = modifier.height(IntrinsicSize.Min).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The symbol lookup can return null, for example for an unknown code; the button then
        // shows an empty label instead of failing.
        TrChartMenuButton(symbol(state.currencyPairCode)?.name ?: "", onClickCurrencyPairCode)
        TrChartMenuDivider()
        TrChartMenuButton(state.period.labelString, onClickPeriod)
        TrChartMenuDivider()
        TrChartMenuButton(state.bidAsk.labelString, onClickBidAsk)

        // It is placed after the three buttons and uses fillMaxWidth, so it takes the width the
        // Row has left after measuring them. The 2dp vertical padding keeps the capsule slightly
        // inside the row's height.
        TrChartOtherMenu(
            state = state,
            onClickFreezeYAxis = onClickFreezeYAxis,
            onClickTrendLineMenu = onClickTrendLineMenu,
            onClickSettings = onClickSettings,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
        )
    }
}

@Preview
@Composable
fun TrChartMenuPreview() {
    AppTheme(ColorScheme.LIGHT_SCHEME) {
    }
}
