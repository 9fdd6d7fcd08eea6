/*
 * Renders the new-order screen as a fixed header bar, a scrolling body and a fixed bottom bar, all
 * driven by a TrChartOrderUiState that the caller owns. The quantity and price steppers show state
 * fields and report edits through onQuantityChange and onPriceChange, so the caller must write the
 * new text back into state before anything on screen changes. The buy/sell choice is read from
 * state.tab and drives the tab selector, the headline price colour and the submit button's colour
 * and label. The only state created here is the scroll position.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.theme.Dimens
import jp.co.ixriria.ispeedfx.v4.theme.rako_blue
import jp.co.ixriria.ispeedfx.v4.theme.rako_red
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticSurfaceCard
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

/**
 * 注文スクリーンコンテンツ
 *
 * ヘッダー（タイトル、B/S セレクタ、Edit/X ボタン）、価格表示と数量・指値入力、
 * 注文詳細テーブル、送信ボタンを含む注文画面。
 *
 * @param state チャート注文UI状態
 * @param onBuyClick 買タブ選択時に呼び出されるハンドラ
 * @param onSellClick 売タブ選択時に呼び出されるハンドラ
 * @param onCancelClick X ボタン押下時に呼び出されるハンドラ
 * @param onSubmitClick Edit ボタン・送信ボタン押下時に呼び出されるハンドラ
 * @param onPriceChange 指値入力の変化時に呼び出されるハンドラ
 * @param onQuantityChange 数量入力の変化時に呼び出されるハンドラ
 * @param modifier スクリーン全体のレイアウト修飾子
 */
@Composable
fun NewLimitOrderStopLossOrderScreen(
    state: TrChartOrderUiState,
    onBuyClick: () -> Unit,
    onSellClick: () -> Unit,
    onCancelClick: () -> Unit,
    onSubmitClick: () -> Unit,
    onPriceChange: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onTabClick: () -> Unit,
    onOrderTypeChange: (String) -> Unit,
    onValidityChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the body keeps its scroll offset across recompositions caused by state
    // updates; it feeds the verticalScroll of the middle column below.
    val scrollState = androidx.compose.foundation.rememberScrollState()
    // Outer column stacks header, body and bottom bar; the body's weight(1f) gives it the height
    // left after the 40dp header and 88dp bar, so only the middle part scrolls.
    Column(
        modifier = modifier
            .background(semanticBackgroundDefault)
    ) {
        // ヘッダーバー: タイトル + B/S セレクタ + Edit/X ボタン (40dp高)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(semanticSurfaceCard),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With SpaceBetween on the row, this title sits at the start and the selector and
            // button group is pushed to the end.
            Text(
                stringResource(R.string.new_order),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = semanticTextDefault,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            // Holds the B/S selector and the two 32dp square buttons, spaced 4dp apart and kept
            // 8dp from the right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // B/S セレクタ
                BBTradeTabSelector(
                    selectedTab = state.tab,
                    onTabSelected = { tab -> when (tab) { BSTab.BUY -> onBuyClick(); BSTab.SELL -> onSellClick(); else -> Unit } }
                )
                // Edit ボタン
                Surface(
                    modifier = Modifier
                        .size(32.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                ) {
                    // Pressing Edit calls onSubmitClick, the same handler as the full-width submit
                    // button at the bottom, so both paths lead to the same action.
                    IconButton(
                        onClick = onSubmitClick,
                        modifier = Modifier.size(32.dp)
                    ) {
                        // The 14dp icon sits inside a 32dp touch target whose tinted Surface uses
                        // the primary colour at 10% alpha as its background.
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = stringResource(R.string.edit),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                // X ボタン
                Surface(
                    modifier = Modifier
                        .size(32.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f)
                ) {
                    // Pressing X calls onCancelClick, not onDismiss.
                    IconButton(
                        onClick = onCancelClick,
                        modifier = Modifier.size(32.dp)
                    ) {
                        // Tinted with the error colour, over a Surface of the same colour at 10%
                        // alpha.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.close),
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }

        // コンテンツエリア
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            // スタック2: 大型プライスディスプレイ
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(semanticSurfaceCard)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The stock name is shown as given, with no fallback for blank text.
                Text(
                    state.stockName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = semanticTextDefault
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Shows the raw limit price text; blank input, whether empty or whitespace only,
                // shows "-". The colour is red only when the tab is SELL and blue for any other
                // tab value.
                Text(
                    text = state.limitPriceInput.ifBlank { "-" },
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (state.tab == BSTab.SELL) rako_red else rako_blue
                )
                Spacer(modifier = Modifier.height(12.dp))

                // 3-column stepper 行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Bound to quantityInput, so the shown value changes only after the caller
                    // updates state from onQuantityChange.
                    QuantityStepper(
                        value = state.quantityInput,
                        onValueChange = onQuantityChange,
                        label = stringResource(R.string.quantity)
                    )
                    // Shares limitPriceInput with the headline above, so one price edit written
                    // back to state updates both places.
                    QuantityStepper(
                        value = state.limitPriceInput,
                        onValueChange = onPriceChange,
                        label = stringResource(R.string.order_price)
                    )
                    // Given the constant "1" and a no-op handler, so it always shows 1 and drops
                    // any change the stepper reports.
                    QuantityStepper(
                        value = "1",
                        onValueChange = {},
                        label = stringResource(R.string.order_type)
                    )
                }
            }

            // スタック3: 詳細テーブル
            OrderDetailsTable(
                stockCode = state.stockCode,
                orderType = "指値",
                gyakuSashiAtPrice = state.limitPriceInput,
                expireDate = state.validityDisplay.ifBlank { "-" },
                orderUnit = "特定",
                shortSaleType = "現渡",
                totalAmount = state.totalAmount
            )
        }

        // ボトムアクションバー (88dp, 64dp ボタン高)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp),
            color = semanticSurfaceCard
        ) {
            // 送信ボタン (満幅)
            Button(
                onClick = onSubmitClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.tab == BSTab.SELL) rako_red else rako_blue
                ),
                shape = RoundedCornerShape(Dimens.radiusXs),
                contentPadding = PaddingValues(vertical = 12.dp)
            ) {
                // The label checks for BUY while the button colour checks for SELL, so a tab value
                // that is neither gets the sell label on a blue button.
                Text(
                    text = if (state.tab == BSTab.BUY) stringResource(R.string.buy_order) else stringResource(R.string.sell_order),
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
