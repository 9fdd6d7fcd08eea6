/*
 * Lays out two labelled rows in a ConstraintLayout: a quantity row with a plus/minus field and an
 * order-unit switch, and below it an expiration row with a date selector. An end barrier across
 * both labels makes both input boxes start at the same x, set by whichever label is wider, so the
 * columns stay aligned whatever the label text. All values arrive as parameters and every
 * interaction is passed out through callbacks; the layout holds no state of its own.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExpirationDateButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.PlusMinusButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.QuantitySwitchButton
import jp.co.ixriria.ispeedfx.v4.theme.Dimens
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.welvevik.ispeed_fx.R

/**
 * Each callback goes unchanged to the child control that uses it: plus, minus, text change and
 * focus loss to PlusMinusButton, unit clicks to QuantitySwitchButton, and expiration clicks to
 * ExpirationDateButton.
 */
@Composable
fun QuantitySelectorWithUnits(
    quantityText: String,
    orderUnitKbnCode: OrderUnitKbnCode,
    expirationCode: ExpirationCode,
    onClickPlus: () -> Unit,
    onClickMinus: () -> Unit,
    onQuantityTextChange: (String) -> Unit,
    onOrderUnitKbnClick: (OrderUnitKbnCode) -> Unit,
    onFocusLost: () -> Unit,
    onExpirationCodeClick: (ExpirationCode) -> Unit,
    onSubmit: (ExpirationCode) -> Unit,
    modifier: Modifier = Modifier
) {
    // Spacing comes from the theme's Dimens scale: the horizontal value is the outer side margin,
    // the vertical value is the gap between rows, and the barrier margin is the gap between labels
    // and boxes.
    val horizontalPadding = Dimens.spaceBase
    val verticalPadding = Dimens.spaceSm
    val barrierMargin = Dimens.spaceXxs

    ConstraintLayout(
        modifier = modifier.fillMaxWidth(),
    ) {
        // refs in ConstraintLayout scope
        val (quantityLabelRef, quantityBoxRef, switchRef, expirationLabelRef, expirationBoxRef) = createRefs()

        // barrier at the end of both labels
        val quantityEndBarrier = createEndBarrier(quantityLabelRef, expirationLabelRef)

        // --- Label: 数量 ---
        Text(
            text = stringResource(R.string.quantity),
            modifier = Modifier.constrainAs(quantityLabelRef) {
                // The label is pinned to the left margin, and its top and bottom are linked to the
                // quantity box, which centres it vertically on that box's height.
                start.linkTo(parent.start, margin = horizontalPadding)
                top.linkTo(quantityBoxRef.top)
                bottom.linkTo(quantityBoxRef.bottom)
            },
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodySmall
        )

        // The box starts just past the label barrier and ends 4dp before the switch;
        // fillToConstraints makes it stretch across the space between, so a wider switch or label
        // narrows it.
        PlusMinusButton(quantityText = quantityText, onClickPlus = onClickPlus, onClickMinus = onClickMinus, onQuantityTextChange = onQuantityTextChange, onFocusLost = onFocusLost, modifier = Modifier.constrainAs(ref = quantityBoxRef) {
            top.linkTo(parent.top)
            start.linkTo(quantityEndBarrier, margin = barrierMargin)
            end.linkTo(switchRef.start, margin = 4.dp)
            width = Dimension.fillToConstraints
        }
        )

        // Centred vertically on the quantity box and pinned to the parent end with no margin,
        // unlike the expiration box, which keeps horizontalPadding on its right.
        QuantitySwitchButton(orderUnitKbnCode = orderUnitKbnCode, onOrderUnitKbnClick = onOrderUnitKbnClick, modifier = Modifier.constrainAs(switchRef) {
            top.linkTo(quantityBoxRef.top)
            bottom.linkTo(quantityBoxRef.bottom)
            end.linkTo(parent.end)
        }
        )

        // --- Label: 有効期限 ---
        Text(
            text = stringResource(R.string.expiration_date2),
            modifier = Modifier.constrainAs(expirationLabelRef) {
                // Centred on the expiration box in the same way as the quantity label, which keeps
                // both labels at the same left margin.
                start.linkTo(parent.start, margin = horizontalPadding)
                top.linkTo(expirationBoxRef.top)
                bottom.linkTo(expirationBoxRef.bottom)
            },
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodySmall
        )

        // --- Expiration combo box ---
        ExpirationDateButton(selectedExpirationCode = expirationCode, onClick = onExpirationCodeClick, modifier = Modifier.constrainAs(expirationBoxRef) {
            // Placed verticalPadding below the quantity box and sharing its barrier start, so the
            // two boxes line up. It stretches to the right margin, so it also spans the width
            // under the switch.
            top.linkTo(quantityBoxRef.bottom, margin = verticalPadding)
            start.linkTo(quantityEndBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        }
        )
    }

}
