/*
 * Compose building blocks for order-entry screens: chip-style buttons, a quantity stepper with an
 * editable number field, segmented selectors for order unit, expiration and execution condition,
 * an outlined icon button and a custom-drawn toolbar button. SelectableChip only maps its selected
 * flag onto colors and hands off to TextChip. The three selector rows each render one
 * SelectableChip per code and call back only when a code other than the current one is tapped.
 * PlusMinusButton places MinusButton, a text field and PlusButton in a row. It keeps its own
 * TextFieldValue for cursor and selection, and re-syncs that value from the caller's quantityText
 * on each recomposition.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import jp.co.ixriria.ispeedfx.foundation.extension.handleLongClick
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.primitiveGrayscaleGrayscale300
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonOutlineNormal
import jp.co.ixriria.ispeedfx.v4.theme.semanticDisableTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTabActive
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextInverted
import jp.co.ixriria.ispeedfx.v4.ui.common.getDefaultIconButtonColors
import jp.co.ixriria.ispeedfx.v4.ui.common.getBorderColor
import jp.co.ixriria.ispeedfx.v4.ui.common.getDefaultBackgroundColor
import jp.co.ixriria.ispeedfx.v4.ui.common.getDefaultTextColor
import jp.co.ixriria.ispeedfx.v4.ui.common.getDisabledColorFilter
import jp.co.ixriria.ispeedfx.v4.ui.common.getTextFieldBackgroundColor
import jp.co.welvevik.ispeed_fx.R

/**
 * Wraps an AssistChip whose label is a centered row of optional leading icon, text and optional
 * trailing icon. The caller's modifier gets width(IntrinsicSize.Min) appended, so the chip is
 * sized to its content's minimum intrinsic width and the inner fillMaxWidth row just fills that.
 * No enabled argument is passed, so the chip uses AssistChip's default enabled state.
 */
@Composable
internal fun ThinButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = semanticTextDefault,
    containerColor: Color = semanticBackgroundBase,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    border: BorderStroke? = BorderStroke(width = 1.dp, color = semanticFormEnabledOutline),
) {
    AssistChip(
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 8dp gap is emitted only together with an icon, so a chip without a leading
                // icon has its text flush at the start.
                leadingIcon?.let {
                    it()
                    Spacer(Modifier.width(8.dp))
                }

                Text(
                    text = text,
                    color = textColor,
                    style = style,
                )

                // The gap comes before the trailing icon here, mirroring the leading case.
                trailingIcon?.let {
                    Spacer(Modifier.width(8.dp))
                    it()
                }
            }
        },
        modifier =
        modifier
            .width(IntrinsicSize.Min),
        colors = AssistChipDefaults.assistChipColors(containerColor = containerColor),
        border = border,
    )
}

/**
 * Same label layout as ThinButton, but with inverted text on the active-tab color and no border by
 * default. Only the container switches color when disabled, because textColor is passed to Text
 * unchanged whatever the value of enabled.
 */
@Composable
internal fun SecondaryThinButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textColor: Color = semanticTextInverted,
    containerColor: Color = semanticTabActive,
    disabledContainerColor: Color = primitiveGrayscaleGrayscale300,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    border: BorderStroke? = null,
) {
    AssistChip(
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leadingIcon?.let {
                    it()
                    Spacer(Modifier.width(8.dp))
                }

                Text(
                    text = text,
                    color = textColor,
                    style = style,
                )

                trailingIcon?.let {
                    Spacer(Modifier.width(8.dp))
                    it()
                }
            }
        },
        modifier =
        modifier
            .width(IntrinsicSize.Min),
        enabled = enabled,
        colors =
        AssistChipDefaults.assistChipColors(
            containerColor = containerColor,
            disabledContainerColor = disabledContainerColor,
        ),
        border = border,
    )
}

/**
 * Rounded 4dp text chip built from plain modifiers instead of a Material component. When enabled
 * is false it switches to the disabled colors and ignores clicks. The border is drawn only when
 * both borderWidth and borderColor are non-null.
 */
@Composable
internal fun TextChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
    enabled: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    textColor: Color = semanticTextDefault,
    containerColor: Color = semanticBackgroundBase,
    disabledTextColor: Color = semanticDisableTextDefault,
    disabledContainerColor: Color = primitiveGrayscaleGrayscale300,
    borderWidth: Dp? = null,
    borderColor: Color? = null,
) {
    val shape = RoundedCornerShape(4.dp)
    // Clip comes first so the background and the clickable ripple are both confined to the rounded
    // shape. The border is inserted through then() so that a missing width or color adds nothing
    // to the chain.
    val containerModifier =
        modifier
            .clip(shape)
            .background(color = if (enabled) containerColor else disabledContainerColor)
            .then(if (borderWidth != null && borderColor != null) Modifier.border(borderWidth, borderColor, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)

    Box(
        modifier = containerModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Color follows enabled only; any selection styling has already been resolved by the
        // caller into textColor.
        Text(
            text = text,
            modifier = textModifier,
            color = if (enabled) textColor else disabledTextColor,
            style = style,
            maxLines = maxLines,
        )
    }
}

/**
 * Chooses the selected or unselected text, container and border colors and passes them to
 * TextChip. Disabled colors still override selection, because TextChip checks enabled first.
 * borderWidth defaults to 1dp, but both border colors default to null, so no border appears unless
 * the matching color is supplied. Example: selected=true, borderColor=X, selectedBorderColor=null
 * gives TextChip a null color, so the selected chip draws no border.
 */
@Composable
internal fun SelectableChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
    selected: Boolean = false,
    enabled: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    textColor: Color = semanticTextDefault,
    containerColor: Color = semanticBackgroundBase,
    selectedTextColor: Color = semanticTextInverted,
    selectedContainerColor: Color = semanticTabActive,
    disabledTextColor: Color = semanticDisableTextDefault,
    disabledContainerColor: Color = primitiveGrayscaleGrayscale300,
    borderWidth: Dp? = 1.dp,
    borderColor: Color? = null,
    selectedBorderColor: Color? = null,
) {
    TextChip(
        text = text,
        onClick = onClick,
        modifier = modifier,
        textModifier = textModifier,
        enabled = enabled,
        maxLines = maxLines,
        style = style,
        textColor = if (selected) selectedTextColor else textColor,
        containerColor = if (selected) selectedContainerColor else containerColor,
        disabledTextColor = disabledTextColor,
        disabledContainerColor = disabledContainerColor,
        borderWidth = borderWidth,
        borderColor = if (selected) selectedBorderColor else borderColor,
    )
}

/**
 * Pass-through to Material3 Button with different defaults: 16dp corners, a 1dp normal outline and
 * zero content padding. The default interaction source is remembered per call site, so press state
 * survives recomposition.
 */
@Composable
internal fun CustomButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(size = 16.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    elevation: ButtonElevation? = ButtonDefaults.buttonElevation(),
    border: BorderStroke? = BorderStroke(1.dp, semanticButtonOutlineNormal),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = elevation,
        border = border,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content,
    )
}

/**
 * Left half of the stepper: only the start corners are rounded, so it joins the field to its
 * right. The same onClick is given both to Button and to handleLongClick together with enabled.
 * The icon is tinted through getDisabledColorFilter(enabled).
 */
@Composable
internal fun MinusButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    values: PaddingValues = PaddingValues(2.dp),
) {
    // Corner radius shared by the two rounded start corners.
    val radius = 4.dp
    Button(
        onClick = onClick,
        modifier = modifier.handleLongClick(enabled, onClick),
        enabled = enabled,
        shape = RoundedCornerShape(topStart = radius, bottomStart = radius),
        colors = getDefaultIconButtonColors(),
        border = BorderStroke(1.dp, getBorderColor(enabled)),
        contentPadding = values,
    ) {
        Image(
            painter = painterResource(R.drawable.icon_minus),
            contentDescription = null,
            colorFilter = getDisabledColorFilter(enabled),
        )
    }
}

/**
 * Mirror of MinusButton: only the end corners are rounded, so it closes the right side of the
 * stepper, and it uses the plus icon.
 */
@Composable
internal fun PlusButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    values: PaddingValues = PaddingValues(2.dp),
) {
    val radius = 4.dp
    Button(
        onClick = onClick,
        modifier = modifier.handleLongClick(enabled, onClick),
        enabled = enabled,
        shape = RoundedCornerShape(topEnd = radius, bottomEnd = radius),
        colors = getDefaultIconButtonColors(),
        border = BorderStroke(1.dp, getBorderColor(enabled)),
        contentPadding = values,
    ) {
        Image(
            painter = painterResource(R.drawable.icon_plus),
            contentDescription = null,
            colorFilter = getDisabledColorFilter(enabled),
        )
    }
}

/**
 * Quantity stepper. The caller owns the text through quantityText and onQuantityTextChange. A
 * local TextFieldValue holds cursor and selection so that they survive recompositions. onFocusLost
 * is the caller's hook for when the field area reports that it is not focused.
 */
@Composable
internal fun PlusMinusButton(
    quantityText: String,
    onClickPlus: () -> Unit,
    onClickMinus: () -> Unit,
    onQuantityTextChange: (String) -> Unit,
    onFocusLost: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    // Used only to post the select-all update from the focus callback.
    val coroutineScope = rememberCoroutineScope()

    val inputFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Bottom IME inset in pixels, read during each composition; it is 0 when the soft keyboard is
    // hidden.
    val ime = WindowInsets.ime.getBottom(LocalDensity.current)

    val textFieldValueState = remember { mutableStateOf(TextFieldValue(quantityText)) }
    val hasFocus = remember { mutableStateOf(false) }

    // Keyed on the inset, so it reruns whenever the keyboard height changes. Once the keyboard is
    // gone, focus is cleared, so closing the keyboard with the back key also ends editing and
    // triggers the focus-loss path.
    LaunchedEffect(ime) {
        if (ime == 0) {
            focusManager.clearFocus()
        }
    }

    // Re-syncs when the caller's text differs, for example after a plus or minus tap. The
    // selection collapses to a cursor at the old start, clamped to the new length. Example: start
    // 5 and new text "10" give a cursor at 2. Matching text leaves the user's selection untouched.
    if (quantityText != textFieldValueState.value.text) {
        textFieldValueState.value =
            textFieldValueState.value.copy(
                text = quantityText,
                selection =
                    TextRange(
                        textFieldValueState.value.selection.start.coerceAtMost(quantityText.length),
                    ),
            )
    }

    // 18sp centered text whose color comes from getDefaultTextColor(enabled).
    val textStyle =
        MaterialTheme.typography.bodySmall.copy(
            color = getDefaultTextColor(enabled),
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
        )

    // Numeric keyboard with a Done key; Done clears focus, which feeds the same focus-loss
    // handling as hiding the keyboard.
    val keyboardOptions =
        KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        )
    val keyboardActions =
        KeyboardActions(
            onDone = {
                focusManager.clearFocus()
            },
        )

    // Min intrinsic height lets the middle Box use fillMaxHeight and match the height of the
    // buttons beside it.
    Row(
        modifier = modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        MinusButton(onClick = onClickMinus, enabled = enabled)

        // Takes the remaining width via weight(1f) and draws the field background and border,
        // inset 4dp vertically. The same FocusRequester is also attached to the inner text field.
        // onFocusLost runs whenever this box's focus observer reports a state that is not focused.
        Box(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .padding(vertical = 4.dp)
                    .weight(1f)
                    .background(color = getTextFieldBackgroundColor(enabled))
                    .border(
                        1.dp,
                        getBorderColor(enabled),
                    ).focusRequester(inputFocusRequester)
                    .onFocusChanged { if (!it.isFocused) onFocusLost() },
            contentAlignment = Alignment.Center,
        ) {
            // The displayed value always comes from local state, never directly from quantityText.
            BasicTextField(
                value = textFieldValueState.value,
                onValueChange = {
                    textFieldValueState.value = it
                    if (it.text != quantityText) {
                        // Called only when the text really changed, so pure cursor or selection
                        // moves do not call back to the caller.
                        onQuantityTextChange(it.text)
                    }
                },
                modifier =
                    Modifier
                        .padding(horizontal = 8.dp)
                        .focusRequester(inputFocusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // hasFocus makes select-all happen once per focus gain, not on
                                // every focused event. The selection write is launched rather than
                                // made inline, so it is applied after this callback returns.
                                if (!hasFocus.value) {
                                    // Select the whole text once the field gains focus
                                    coroutineScope.launch {
                                        textFieldValueState.value =
                                            textFieldValueState.value.copy(
                                                selection = TextRange(0, textFieldValueState.value.text.length),
                                            )
                                    }
                                    // Set right away, outside the coroutine, so a second focused
                                    // event before the launch runs does not queue another
                                    // select-all.
                                    hasFocus.value = true
                                }
                            } else {
                                // Reset on blur so the next focus gain selects all again.
                                hasFocus.value = false
                            }
                        },
                enabled = enabled,
                readOnly = false,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = true,
                visualTransformation = transformation,
            ) { innerTextField ->
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // The decoration box only centers the inner field; it adds no placeholder or
                    // extra border.
                    innerTextField()
                }
            }
        }

        // Placed last so the row reads minus, field, plus from start to end.
        PlusButton(onClick = onClickPlus, enabled = enabled)
    }
}

/**
 * Segmented selector over every OrderUnitKbnCode in reverse declaration order. Each segment is a
 * SelectableChip labelled with the code's units through a format string. Tapping the selected
 * segment does nothing. With weighted, every chip gets weight(1f) and the segments split the row
 * width equally.
 */
@Composable
internal fun QuantitySwitchButton(
    orderUnitKbnCode: OrderUnitKbnCode,
    onOrderUnitKbnClick: (OrderUnitKbnCode) -> Unit,
    modifier: Modifier = Modifier,
    weighted: Boolean = false,
) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier =
            modifier
                .clip(shape)
                .background(semanticBackgroundBase)
                .border(1.dp, semanticFormEnabledOutline, shape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reversed, so the last declared unit appears first on screen.
        for (it in OrderUnitKbnCode.entries.reversed()) {
            SelectableChip(
                text = stringResource(R.string.x_percent_comma_d, it.units),
                onClick = {
                    if (orderUnitKbnCode != it) onOrderUnitKbnClick(it)
                },
                modifier =
                    Modifier
                        .padding(2.dp)
                        .then(if (weighted) Modifier.weight(1f) else Modifier),
                selected = orderUnitKbnCode == it,
            )
        }
    }
}

/**
 * Selector over every ExpirationCode in declaration order, labelled from each code's labelId.
 * enabled controls both the outer background, through getDefaultBackgroundColor, and each chip.
 */
@Composable
internal fun ExpirationDateButton(
    selectedExpirationCode: ExpirationCode,
    onClick: (ExpirationCode) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    weighted: Boolean = false,
) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier =
            modifier
                .clip(shape)
                .background(getDefaultBackgroundColor(enabled))
                .border(1.dp, semanticFormEnabledOutline, shape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One chip per entry; a repeat tap on the selected code is ignored inside the chip's
        // onClick.
        for (it in ExpirationCode.entries) {
            SelectableChip(
                text = stringResource(it.labelId),
                onClick = {
                    if (selectedExpirationCode != it) onClick(it)
                },
                modifier =
                    Modifier
                        .padding(2.dp)
                        .then(if (weighted) Modifier.weight(1f) else Modifier),
                selected = selectedExpirationCode == it,
                enabled = enabled,
            )
        }
    }
}

/**
 * Unlike the other selectors, this one shows only the codes in the caller's list, in list order.
 * If selectedCode is not in the list, no chip is highlighted.
 */
@Composable
internal fun ExecutionConditionButton(
    selectedCode: ExecutionConditionCode,
    executionConditionCodeList: List<ExecutionConditionCode>,
    onClick: (ExecutionConditionCode) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    weighted: Boolean = false,
) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier =
            modifier
                .clip(shape)
                .background(getDefaultBackgroundColor(enabled))
                .border(1.dp, semanticFormEnabledOutline, shape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chip per listed code; onClick fires only for a code different from selectedCode.
        for (it in executionConditionCodeList) {
            SelectableChip(
                text = stringResource(it.labelId),
                onClick = {
                    if (selectedCode != it) onClick(it)
                },
                modifier =
                    Modifier
                        .padding(2.dp)
                        .then(if (weighted) Modifier.weight(1f) else Modifier),
                selected = selectedCode == it,
                enabled = enabled,
            )
        }
    }
}

/**
 * Box showing an image resource inside a border, with no enabled state. With longClickable,
 * handleLongClick is added as well, with enabled true and the same onClick as the plain click.
 */
@Composable
internal fun FxIconButton(
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    borderWidth: Dp = 1.dp,
    borderColor: Color = semanticButtonOutlineNormal,
    shape: Shape = RoundedCornerShape(4.dp),
    longClickable: Boolean = false,
) {
    // The border is drawn before clickable is applied, and no clip is set, so shape affects only
    // the outline.
    val buttonModifier =
        modifier
            .border(borderWidth, borderColor, shape) // borderを追加
            .clickable(onClick = onClick)
            .then(if (longClickable) Modifier.handleLongClick(true, onClick) else Modifier)

    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = iconModifier,
        )
    }
}

/**
 * Custom-drawn button whose press feedback is only a color change: the interaction source feeds
 * pressed, which moves the container alpha from 0.9 to 1.0. indication=null turns off the ripple.
 */
@Composable
internal fun ToolbarGuideButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 28.dp,
    cornerRadius: Dp = 6.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    // Target color for the animation; only alpha differs between the two states.
    val container =
        if (pressed) {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 1.0f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f)
        }
    // Animates toward whichever target the pressed state selects, so press and release both fade.
    val animatedContainer by animateColorAsState(container, label = "container")

    // Half-alpha on-surface color, used only for the outer stroke; the text is drawn in white.
    val contentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)

    // Height is fixed. drawWithCache computes the pixel values once per size or state change, and
    // onDrawBehind draws beneath the text. Padding comes last, so it offsets only the text, not
    // the drawn background.
    Box(
        modifier =
            modifier
                .height(height)
                .defaultMinSize(minWidth = 1.dp)
                .clip(RoundedCornerShape(cornerRadius))
                .drawWithCache {
                    // Pixel radius shared by the fill and the outer stroke.
                    val radius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
                    val stroke = 1.dp.toPx()
                    val highlightStroke = 1.dp.toPx()
                    onDrawBehind {
                        // ベース
                        drawRoundRect(
                            color = animatedContainer,
                            cornerRadius = radius,
                        )
                        // 外周ストローク
                        drawRoundRect(
                            color = contentColor,
                            cornerRadius = radius,
                            style = Stroke(width = stroke),
                        )
                        // 内側の薄いハイライト
                        val inset = stroke * 1.2f
                        // Faint white stroke around the whole inner rectangle, inset by 1.2 times
                        // the outer stroke width. Example at density 2: the stroke is 2px and the
                        // inset 2.4px, so the rectangle shrinks by 4.8px in each dimension. The
                        // corner radius becomes 12 − 2.4 = 9.6px, and it is clamped to 0 so that a
                        // small cornerRadius cannot go negative.
                        val topHighlight = Color.White.copy(alpha = 0.06f)
                        drawRoundRect(
                            color = topHighlight,
                            topLeft = Offset(inset, inset),
                            size = Size(size.width - inset * 2, size.height - inset * 2),
                            cornerRadius = CornerRadius((cornerRadius.toPx() - inset).coerceAtLeast(0f)),
                            style = Stroke(width = highlightStroke),
                        )
                    }
                }.clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Single line in semibold white over the drawn background.
        Text(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Preview under AppTheme with the dark color scheme.
 */
@Preview(name = "ThinButton")
@Composable
internal fun ThinButtonPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {
    }
}

/**
 * Second preview, also using the dark AppTheme.
 */
@Preview(name = "SelectableChip")
@Composable
internal fun QuantitySwitchButtonPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {
    }
}
