/*
 * Renders a vertical showcase of the trchart button composables. Each one gets placeholder text or
 * icons and empty callbacks, so tapping any of them does nothing. Several controls appear twice,
 * once with default settings and once with enabled set to false, so their two looks sit side by
 * side. DefaultInSurface calls default() inside a Surface, which supplies the background these
 * composables draw on.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode

/**
 * Takes no parameters and returns nothing. Its whole output is the fixed list of sample calls
 * below, so adding a variant means adding another call inside the Column.
 */
@Composable
fun default() {
    // Column places its children top to bottom in call order. Nothing here makes it scroll, so
    // each extra sample adds height and later items can fall outside the available space.
    Column {
        // ThinButton — 通常状態
        ThinButton(
            text = "text",
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.icon_plus),
                    contentDescription = null,
                )
            },
        )

        // SecondaryThinButton — 通常状態
        SecondaryThinButton(
            text = "text",
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.icon_plus),
                    contentDescription = null,
                )
            },
        )

        // CustomButton — 通常状態 (content のみ指定)
        CustomButton(
            onClick = { },
        ) {
            // This Text is the trailing content lambda and the only content CustomButton receives.
            // Every other setting of that button stays at its default.
            Text(text = "text")
        }

        // FxIconButton — 通常状態
        FxIconButton(
            iconResId = R.drawable.icon_plus,
            onClick = { },
            modifier = Modifier.size(20.dp),
        )

        // MinusButton — 通常状態
        MinusButton(onClick = { })

        // MinusButton — 無効状態
        MinusButton(
            onClick = { },
            enabled = false,
        )

        // PlusButton — 通常状態
        PlusButton(onClick = { })

        // PlusButton — 無効状態
        PlusButton(
            onClick = { },
            enabled = false,
        )

        // PlusMinusButton — 通常状態
        PlusMinusButton(
            centerText = "1000",
            onMinusClick = { },
            onPlusClick = { },
            onValueChange = { },
            onDone = { },
        )

        // Uses the same centerText and callbacks as the sample above, with enabled = false as the
        // only difference, to show the disabled counterpart of PlusMinusButton.
        PlusMinusButton(
            centerText = "1000",
            enabled = false,
            onMinusClick = { },
            onPlusClick = { },
            onValueChange = { },
            onDone = { },
        )

        // ExpirationDateButton — 通常状態
        ExpirationDateButton(
            expirationCode = ExpirationCode.TODAY,
            onClick = { },
        )

        // ExpirationDateButton — 無効状態
        ExpirationDateButton(
            expirationCode = ExpirationCode.TODAY,
            onClick = { },
            enabled = false,
        )

        // ExecutionConditionButton — TRAIL + STOP + TRAIL
        ExecutionConditionButton(
            selectedCode = ExecutionConditionCode.TRAIL,
            availableCodes = listOf(ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL),
            onCodeSelected = { },
            modifier = Modifier,
        )

        // ExecutionConditionButton — LIMIT + STOP + TRAIL
        ExecutionConditionButton(
            selectedCode = ExecutionConditionCode.LIMIT,
            availableCodes = listOf(ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL),
            onCodeSelected = { },
            modifier = Modifier,
            enabled = false,
        )
    }
}
