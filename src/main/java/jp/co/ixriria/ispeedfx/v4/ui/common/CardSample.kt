/*
 * Private sample composable that draws one full-width card with two label/value rows: the currency
 * pair and the order method.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun CardSample() {
    val sample1 =
        (LabelValueData("通貨ペア", "ドル/円")) to
            (LabelValueData("注文方法", "新規リーブオーダー"))
    CardWithText(listOf(sample1.first, sample1.second), Modifier.fillMaxWidth())
}
