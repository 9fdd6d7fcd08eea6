/*
 * Renders one chart-settings page: a fixed top bar with back and an optional initialize action,
 * above a scrollable list of rows built from the given ChartSettingsItem. The event-based overload
 * turns each UI callback into a ChartSettingsEvent and delegates to the callback-based overload,
 * which the previews can call directly. Each row goes through ChartLineSettingsItem, which draws a
 * title, a divider, or a control row whose checkbox, color swatch and sliders appear only for
 * non-null fields. Labels line up across rows because getMaxTextWidthDp measures the flagged
 * labels off-screen and every control-row label is drawn at the widest result.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItemData
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.FxIconButton
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticBorderDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormActiveIconText
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.ui.common.FxTopAppBar

/**
 * Adapts the single event sink to the per-action callbacks; every user action becomes exactly one
 * ChartSettingsEvent.
 */
@Composable
fun ChartSettingsItemScreen(
    chartSettingsItem: ChartSettingsItem,
    onChartSettingsEvent: (ChartSettingsEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Back returns to the Top state; a color tap navigates to ColorPalette with both the current
    // item and the tapped row, so the palette knows which row to edit; modifier is passed
    // positionally as the last argument.
    ChartSettingsItemScreen(
        chartSettingsItem = chartSettingsItem,
        onClickBack = {
            onChartSettingsEvent(ChartSettingsEvent.OnNavigate(ChartSettingsScreenState.Top))
        },
        onClickInitialize = { onChartSettingsEvent(ChartSettingsEvent.OnClickInitialize(it)) },
        onCheckedChange = { checked, rowItem ->
            onChartSettingsEvent(ChartSettingsEvent.OnRowItemCheckedChange(checked, rowItem))
        },
        onClickColor = { rowItem ->
            onChartSettingsEvent(
                ChartSettingsEvent.OnNavigate(
                    ChartSettingsScreenState.ColorPalette(
                        chartSettingsItem,
                        rowItem
                    )
                )
            )
        },
        onClickMinus = { onChartSettingsEvent(ChartSettingsEvent.OnClickLineItemMinus(it)) },
        onClickPlus = { onChartSettingsEvent(ChartSettingsEvent.OnClickLineItemPlus(it)) },
        onValueChange = { value, rowItem ->
            onChartSettingsEvent(ChartSettingsEvent.OnRowItemValueChange(value, rowItem))
        },
        modifier
    )
}

@Composable
fun ChartSettingsItemScreen(
    chartSettingsItem: ChartSettingsItem,
    onClickBack: () -> Unit,
    onClickInitialize: (ChartSettingsItem) -> Unit,
    onCheckedChange: (Boolean, ChartSettingsRowItem) -> Unit,
    onClickColor: (ChartSettingsRowItem) -> Unit,
    onClickMinus: (ChartSettingsRowItem) -> Unit,
    onClickPlus: (ChartSettingsRowItem) -> Unit,
    onValueChange: (Float, ChartSettingsRowItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Rows are rebuilt from the item on every recomposition, so changes to the item show up
    // without any local state here.
    val itemList = ChartSettingsRowItem.getItemList(chartSettingsItem)
    Column(
        modifier.fillMaxWidth()
    ) {
        // The title prefers titleLabelId and falls back to labelId; the initialize label and its
        // handler are both keyed on isInitializeButtonVisible, so the button text and click action
        // appear or disappear together.
        FxTopAppBar(
            title = stringResource(
                chartSettingsItem.titleLabelId ?: chartSettingsItem.labelId
            ),
            onClickBack = onClickBack,
            firstButtonName = if (chartSettingsItem.isInitializeButtonVisible) stringResource(R.string.initialize) else null,
            onClickActionFirst = if (chartSettingsItem.isInitializeButtonVisible) {
                {
                    onClickInitialize(chartSettingsItem)
                }
            } else {
                null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp)
        )
        // Only this inner column scrolls; the app bar stays pinned above it.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            for (item in itemList) {
                // getMaxTextWidthDp is called inside the loop, once per row, and only rows flagged
                // needCalculateMaxTextWidth contribute to the shared label width.
                ChartLineSettingsItem(
                    chartSettingsRowItem = item,
                    maxTextWidth = getMaxTextWidthDp(
                        itemList.filter { it.needCalculateMaxTextWidth }
                    ),
                    onCheckedChange = onCheckedChange,
                    onClickColor = onClickColor,
                    onClickMinus = onClickMinus,
                    onClickPlus = onClickPlus,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth()
                )
                // A 4 dp gap follows every row, and a further 50 dp sits after the last one so the
                // final row can scroll clear of the screen edge.
                Spacer(modifier = Modifier.height(4.dp))
            }
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * Measures each given label at its natural single-line width inside a SubcomposeLayout and returns
 * the largest as Dp. The width is stored in remembered state during measurement, but composition
 * reads it before measurement runs, so the first composition returns 0 dp; the state write then
 * triggers a recomposition that returns the measured value.
 */
@Composable
fun getMaxTextWidthDp(list: List<ChartSettingsRowItem>): Dp {
    val density = LocalDensity.current
    val state = remember { mutableStateOf(0) }
    SubcomposeLayout(
        modifier = Modifier.fillMaxWidth()
    ) { constraints ->
        val measurables = list.map { item ->
            subcompose("text-${item::class}") {
                // Uses the same text composable as the visible rows, so measured and drawn widths
                // share one style.
                ChartSettingsRowItemText(item.labelId)
            }
        }

        // subcompose returns a list per slot, hence flatten; minWidth 0 and an unbounded maxWidth
        // stop the text from wrapping or stretching to the parent.
        val placeables = measurables.flatten().map { measurable ->
            measurable.measure(constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE))
        }

        // An empty list yields 0; widths of 120, 180 and 95 px give 180 px, which becomes 90 dp at
        // density 2.0.
        val maxWidth = placeables.maxOfOrNull { it.width } ?: 0
        state.value = maxWidth
        // Takes the parent's full width but zero height and places nothing, so the measuring pass
        // stays invisible.
        layout(constraints.maxWidth, 0) {}
    }
    return with(density) { state.value.toDp() }
}

/**
 * Shared label text; a null width keeps the natural width, while a given width fixes it so
 * neighbouring controls start at the same x.
 */
@Composable
fun ChartSettingsRowItemText(labelId: Int, width: Dp? = null) {
    Text(
        text = stringResource(labelId),
        modifier = Modifier.then(
            if (width != null) {
                Modifier.width(width)
            } else {
                Modifier
            }
        ),
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium.copy(
            fontSize = 14.sp
        )
    )
}

/**
 * Chooses the layout from the row's subtype; only the final branch uses the caller's modifier and
 * callbacks.
 */
@Composable
fun ChartLineSettingsItem(
    chartSettingsRowItem: ChartSettingsRowItem,
    maxTextWidth: Dp,
    onCheckedChange: (Boolean, ChartSettingsRowItem) -> Unit,
    onClickColor: (ChartSettingsRowItem) -> Unit,
    onClickMinus: (ChartSettingsRowItem) -> Unit,
    onClickPlus: (ChartSettingsRowItem) -> Unit,
    onValueChange: (Float, ChartSettingsRowItem) -> Unit,
    modifier: Modifier = Modifier
) {
    when (chartSettingsRowItem) {
        is ChartSettingsRowItem.Title -> {
            Text(
                text = stringResource(chartSettingsRowItem.labelId),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                color = semanticTextDefault,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 14.sp
                )
            )
        }
        is ChartSettingsRowItem.Divider -> {
            // Padding is applied before background, so of the 33 dp height only 33 − 2×16 = 1 dp
            // is painted, inset 12 dp on each side, giving a thin line with space around it.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(33.dp)
                    .padding(horizontal = 12.dp, vertical = 16.dp)
                    .background(semanticBorderDefault)
            )
        }
        else -> {
            // Controls are spaced 8 dp apart and centered vertically on the label.
            Row(
                modifier = modifier
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox exists only when checked is non-null; checkBoxEnabled can show it
                // greyed out.
                chartSettingsRowItem.checked?.let { checked ->
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { onCheckedChange(it, chartSettingsRowItem) },
                        modifier = Modifier
                            .padding(start = 4.dp),
                        enabled = chartSettingsRowItem.checkBoxEnabled,
                        colors = CheckboxDefaults.colors(
                            checkedColor = semanticFormActiveIconText,
                        )
                    )
                }
                // Passing maxTextWidth gives every control row the same label width, so swatches
                // and sliders align in a column.
                ChartSettingsRowItemText(labelId = chartSettingsRowItem.labelId, maxTextWidth)
                // An outer 32 dp outlined box holds a 28 dp colored square with a 2 dp
                // base-colored border, leaving a visible ring; only the inner square is clickable.
                chartSettingsRowItem.colorType?.let { color ->
                    val shape = RoundedCornerShape(8.dp)
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(shape)
                            .background(semanticBackgroundBase)
                            .border(1.dp, semanticFormEnabledOutline, shape),
                        contentAlignment = Alignment.Center
                    ) {
                        Spacer(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(shape)
                                .background(color.color)
                                .border(2.dp, semanticBackgroundBase, shape)
                                .clickable {
                                    onClickColor(chartSettingsRowItem)
                                }
                        )
                    }
                }
                // Period rows show the value as an integer string with a range taken from
                // periodMinValue and periodMaxValue; this block and the acceleration block are
                // independent, so a row with both fields shows two sliders sharing the width by
                // weight.
                chartSettingsRowItem.period?.let {
                    ChartSettingsSlider(
                        valueText = it.toString(),
                        sliderPosition = chartSettingsRowItem.sliderPosition,
                        min = chartSettingsRowItem.periodMinValue.toFloat(),
                        max = chartSettingsRowItem.periodMaxValue.toFloat(),
                        onClickMinus = { onClickMinus(chartSettingsRowItem) },
                        onClickPlus = { onClickPlus(chartSettingsRowItem) },
                        onValueChange = { value -> onValueChange(value, chartSettingsRowItem) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // The acceleration factor is shown with three decimals, e.g. 0.02 becomes "0.020",
                // over the afMinValue to afMaxValue range.
                chartSettingsRowItem.accelerationFactor?.let {
                    ChartSettingsSlider(
                        valueText = "%.3f".format(it),
                        sliderPosition = chartSettingsRowItem.sliderPosition,
                        min = chartSettingsRowItem.afMinValue.toFloat(),
                        max = chartSettingsRowItem.afMaxValue.toFloat(),
                        onClickMinus = { onClickMinus(chartSettingsRowItem) },
                        onClickPlus = { onClickPlus(chartSettingsRowItem) },
                        onValueChange = { value -> onValueChange(value, chartSettingsRowItem) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Preview of a line item built from default data in the dark scheme, with every callback a no-op.
 */
@Preview(
    name = "Light",
    showSystemUi = true,
    showBackground = true
)
@Composable
fun ChartLineSettingsScreenPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {
        ChartSettingsItemScreen(
            chartSettingsItem = ChartSettingsItem.Line(ChartSettingsItemData.Line(), { _, _ -> }, {}, true),
            onClickBack = {},
            onClickInitialize = {},
            onCheckedChange = { _, _ -> },
            onClickColor = {},
            onClickMinus = {},
            onClickPlus = {},
            onValueChange = { _, _ -> },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Lays out the value text, a minus button, the slider and a plus button. The two buttons are fixed
 * at 32 dp and the rest is split 1:4 by weight, so a 200 dp row leaves 136 dp: about 27 dp for the
 * text and 109 dp for the slider.
 */
@Composable
fun ChartSettingsSlider(
    valueText: String,
    sliderPosition: Float,
    min: Float,
    max: Float,
    onClickMinus: () -> Unit,
    onClickPlus: () -> Unit,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically // Align the slider and text vertically
    ) {
        // The value is right-aligned so it sits against the minus button.
        Text(
            text = valueText,
            modifier = Modifier
                .weight(1f)
                .padding(end = 4.dp),
            color = semanticTextDefault,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.End
        )
        // On Click minus
        FxIconButton(
            icon = R.drawable.icon_minus,
            onClick = onClickMinus,
            modifier = Modifier.size(32.dp),
            iconModifier = Modifier.size(20.dp)
        )
        // The thumb position comes only from sliderPosition and drags are forwarded raw through
        // onValueChange, so the thumb moves only after the caller updates sliderPosition; the
        // minus and plus buttons likewise only report clicks and never change the value here.
        Slider(
            value = sliderPosition,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(4.0f),
            valueRange = min..max,
            colors = SliderDefaults.colors(
                thumbColor = semanticFormActiveIconText,
                activeTrackColor = semanticFormActiveIconText
            )
        )
        // On Click plus
        FxIconButton(
            icon = R.drawable.icon_plus,
            onClick = onClickPlus,
            modifier = Modifier.size(32.dp),
            iconModifier = Modifier.size(20.dp)
        )
    }
}

/**
 * Previews the slider alone at 200 dp, value 2 in a 0 to 5 range.
 */
@Preview(
    name = "Light",
    showSystemUi = true,
    showBackground = true
)
@Composable
fun ChartSettingsSliderPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {
        ChartSettingsSlider(
            valueText = "2",
            sliderPosition = 2f,
            min = 0f,
            max = 5f,
            onClickMinus = {},
            onClickPlus = {},
            onValueChange = {},
            modifier = Modifier.width(200.dp)
        )
    }
}
