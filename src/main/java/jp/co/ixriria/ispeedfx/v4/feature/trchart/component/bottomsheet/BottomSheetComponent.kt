/*
 * Renders an order-detail bottom sheet as one vertical stack: a title row with a close icon, a
 * card of summary rows, optional labelled groups of new, OCO1, OCO2 and settlement rows, and an
 * optional pair of action buttons. BottomSheetContent lays out the stack and hands the header to
 * TitleWithCloseButton and the buttons to BottomSheetButtons. Every click goes out through the
 * callback parameters, and none of these composables keeps state of its own. The content preview
 * builds a sample NewOCOOrder, turns it into rows through the order-confirmation item-list
 * helpers, and passes those rows in.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.order.model.NewOCOOrder
import jp.co.ixriria.ispeedfx.v4.feature.trchart.SecondaryThinButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ThinButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationNewItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco1ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco2ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationSettlementItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationTopItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundWarningMessageBg
import jp.co.ixriria.ispeedfx.v4.theme.semanticBorderDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.ui.common.CardWithText
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueItem
import jp.co.welvevik.ispeed_fx.R

/**
 * ボトムシートのコンテンツを表示するコンポーザブル
 *
 * 注文の詳細情報を複数セクションで表示します。
 *
 * ## 表示セクション
 * 1. **title**: ボトムシートのタイトル
 * 2. **topList**: 基本情報セクション
 * 3. **newList**: 新規注文セクション
 * 4. **oco1List**: OCO1注文セクション
 * 5. **oco2List**: OCO2注文セクション
 * 6. **settlementList**: 決済注文セクション
 *
 * @param title ボトムシートのタイトル
 * @param topList 基本情報セクションのデータリスト
 * @param newList 新規注文セクションのデータリスト
 * @param settlementList 決済注文セクションのデータリスト（データがある場合のみ表示）
 * @param oco1List OCO1注文セクションのデータリスト（空の場合は非表示）
 * @param oco2List OCO2注文セクションのデータリスト（空の場合は非表示）
 * @param showButtons ボタンを表示するかどうか
 * @param startButtonText 開始ボタンのテキスト
 * @param endButtonText 終了ボタンのテキスト
 * @param onCloseClick クローズボタンのクリックハンドラー
 * @param onStartButtonClick 開始ボタンのクリックハンドラー
 * @param onEndButtonClick 終了ボタンのクリックハンドラー
 * @param modifier Modifier
 */
@Composable
fun BottomSheetContent(
    title: String,
    topList: List<LabelValueData>,
    newList: List<LabelValueData>,
    settlementList: List<LabelValueData>,
    oco1List: List<LabelValueData>,
    oco2List: List<LabelValueData>,
    showButtons: Boolean,
    startButtonText: String,
    endButtonText: String,
    onCloseClick: () -> Unit,
    onStartButtonClick: () -> Unit,
    onEndButtonClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // spacedBy(8.dp) puts 8dp between every child, and each child's own top padding adds to that
    // gap. A section heading with top = 8.dp therefore sits 16dp below the row above it, and the
    // summary card, with 12dp of top padding, sits 20dp below the title.
    Column(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // タイトル
        TitleWithCloseButton(
            title = title,
            onCloseClick = onCloseClick,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium
        )

        // topList 表示
        CardWithText(
            dataList = topList,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            style = MaterialTheme.typography.titleSmall
        )

        // newList 表示
        if (newList.isNotEmpty()) {
            // This heading is composed only when newList has rows, so an empty list leaves no
            // label and no gap behind.
            Text(
                text = stringResource(R.string.new_order),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = semanticTextDefault
            )
            // Each row becomes its own child of the Column, so the 8dp spacing also separates the
            // rows inside a section, and rows keep their list order.
            newList.forEach { item ->
                LabelValueItem(
                    labelValueData = item
                )
            }
        }

        // A divider appears only when a new-order section is shown and at least one later section
        // follows it. New rows alone give no divider, and OCO or settlement rows without new rows
        // give none either. Nothing separates OCO1, OCO2 and settlement from each other.
        if ((newList.isNotEmpty()) && (oco1List.isNotEmpty() || oco2List.isNotEmpty() || settlementList.isNotEmpty())) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                thickness = 1.dp,
                color = semanticBorderDefault
            )
        }

        // oco1List 表示
        if (oco1List.isNotEmpty()) {
            // The OCO1 group follows the same pattern as the new-order group: a bold heading and
            // then one LabelValueItem per row, all skipped when the list is empty.
            Text(
                text = stringResource(R.string.oco1),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = semanticTextDefault
            )
            oco1List.forEach { item ->
                LabelValueItem(
                    labelValueData = item
                )
            }
        }

        // OCO2注文リスト
        if (oco2List.isNotEmpty()) {
            // The OCO2 group is drawn after OCO1 whether or not OCO1 was shown, so OCO2 rows can
            // appear on their own.
            Text(
                text = stringResource(R.string.oco2),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = semanticTextDefault
            )
            oco2List.forEach { item ->
                LabelValueItem(
                    labelValueData = item
                )
            }
        }

        // 決済注文リスト
        if (settlementList.isNotEmpty()) {
            // The settlement group is always last among the row sections, after both OCO groups.
            Text(
                text = stringResource(R.string.settlement_order),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = semanticTextDefault
            )
            settlementList.forEach { item ->
                LabelValueItem(
                    labelValueData = item
                )
            }
        }


        // ボタン部分
        if (showButtons) {
            // The buttons get 32dp of top padding plus the Column's 8dp spacing, which leaves a
            // 40dp gap below the last visible section. When showButtons is false, neither button
            // nor its callback is composed.
            BottomSheetButtons(
                startButtonText = startButtonText,
                endButtonText = endButtonText,
                onStartButtonClick = onStartButtonClick,
                onEndButtonClick = onEndButtonClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp)
            )
        }
    }
}

/**
 * タイトルとクローズボタンを表示するコンポーザブル
 */
@Composable
fun TitleWithCloseButton(
    title: String,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleSmall
) {
    // This Row always spans the full width, even when the caller's modifier does not ask for it.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width left after the 32dp close button, which keeps
        // the icon against the right edge. A long title is laid out within that remaining width.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = style,
            color = semanticTextDefault
        )

        // 閉じるボタン
        IconButton(
            onClick = onCloseClick,
            modifier = Modifier
                .size(32.dp)
                .padding(0.dp)
        ) {
            // The accessibility description is a fixed Japanese literal rather than a string
            // resource, so it does not follow the app's locale resources.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "閉じる",
                tint = semanticTextDefault
            )
        }
    }
}

/**
 * ボトムシートのボタン部分を表示するコンポーザブル
 */
@Composable
fun BottomSheetButtons(
    startButtonText: String,
    endButtonText: String,
    onStartButtonClick: () -> Unit,
    onEndButtonClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both buttons take weight(1f), so they split the width left after the 8dp gap evenly. For
    // example, a 300dp row gives each button 146dp. The start button is always on the left.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The start button is drawn outlined, with the base background, default text colour and a
        // 1dp enabled-form outline. Its look is set here rather than taken from a preset button.
        ThinButton(
            text = startButtonText,
            containerColor = semanticBackgroundBase,
            textColor = semanticTextDefault,
            border = BorderStroke(1.dp, semanticFormEnabledOutline),
            onClick = onStartButtonClick,
            modifier = Modifier.weight(1f)
        )

        // The end button's colours come from SecondaryThinButton itself; only the text, handler
        // and weight are supplied here.
        SecondaryThinButton(
            text = endButtonText,
            onClick = onEndButtonClick,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * 注意事項カード
 */
@Composable
fun WarningCard(
    modifier: Modifier = Modifier
) {
    // The card fills the available width, has 4dp rounded corners and uses the warning-message
    // background colour.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(
            containerColor = semanticBackgroundWarningMessageBg
        )
    ) {
    }
}

@Preview
@Composable
fun BottomSheetComponentPreview() {

    AppTheme {
    }
}

@Preview
@Composable
fun BottomSheetContentPreview() {

    // The context is read once and passed to every toLabelValueData call below.
    val context = LocalContext.current
    // One sample order is filled in here: quantity 10000, the BUY_BUY pattern, OCO rates 130.0 and
    // 129.0, and same-day expiration. Every helper below reads this same instance.
    val newOCOOrder = NewOCOOrder()
    newOCOOrder.quantity = 10000
    newOCOOrder.ocoPattern = OCOPattern.BUY_BUY
    newOCOOrder.oco1Rate = 130.0
    newOCOOrder.oco2Rate = 129.0
    newOCOOrder.ocoExpiration = ExpirationCode.TODAY

    AppTheme {
        // Each helper's result is mapped to LabelValueData. Any list that comes back empty is
        // hidden by BottomSheetContent. Because showButtons is true, the button row is drawn even
        // though both labels are empty strings.
        BottomSheetContent(
            title = "注文詳細",
            topList = getOrderConfirmationTopItemList(
                order = newOCOOrder,
                isCorrect = true,
                shouldCancel = false,
                noSuffix = false,
                positionSummaryRow = null
            ).map { it.toLabelValueData(context) },
            newList = getOrderConfirmationNewItemList(newOCOOrder).map { it.toLabelValueData(context) },
            settlementList = getOrderConfirmationSettlementItemList(newOCOOrder, positionSummaryRow = null).map{it.toLabelValueData(context)},
            oco1List = getOrderConfirmationOco1ItemList(newOCOOrder).map { it.toLabelValueData(context) },
            oco2List = getOrderConfirmationOco2ItemList(newOCOOrder).map { it.toLabelValueData(context) },
            showButtons = true,
            startButtonText = "",
            endButtonText = "",
            onCloseClick = {},
            onStartButtonClick = {},
            onEndButtonClick = {}
        )
    }
}
