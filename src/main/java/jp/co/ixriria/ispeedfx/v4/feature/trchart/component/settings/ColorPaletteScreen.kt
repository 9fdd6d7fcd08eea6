/*
 * Shows the chart color palette as a seven-column grid of square swatches, outlines the selected
 * one, and reports choices as ChartSettingsEvents. The state-taking overload reads the item's
 * color-type index and turns back, swatch and confirm clicks into events, and the stateless
 * overload draws the layout. Tapping a swatch only sends OnClickRowItemColor with its palette
 * index. The outline moves only when the caller recomposes with a new selectedColorIndex, and
 * confirming is a separate OnClickRowItemColorSettings event.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.SecondaryThinButton
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorPalette.chartColorPalette
import jp.co.ixriria.ispeedfx.v4.theme.primitiveUiCyanNew650
import jp.co.ixriria.ispeedfx.v4.ui.common.FxTopAppBar

/**
 * Shared by clip and border, so a selected swatch's outline follows the same 8dp rounded corners
 * as its fill.
 */
private val shape = RoundedCornerShape(size = 8.dp)

/**
 * Back navigates with rollback to the CheckBoxSettings screen for state.chartSettingsItem. A
 * swatch click sends the tapped index together with state.item, so the handler knows which row's
 * color to change.
 */
@Composable
fun ColorPaletteScreen(
    state: ChartSettingsScreenState.ColorPalette,
    onChartSettingsEvent: (event: ChartSettingsEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown when the item has no color type.
    state.item.colorType?.index?.let {colorIndex ->
        ColorPaletteScreen(
            selectedColorIndex = colorIndex,
            onClickBack = {
                onChartSettingsEvent(
                    ChartSettingsEvent.OnNavigateWithRollback(
                        ChartSettingsScreenState.CheckBoxSettings(
                            item = state.chartSettingsItem,
                        )
                    )
                )
            }, onClickColor = { index ->
                onChartSettingsEvent(
                    ChartSettingsEvent.OnClickRowItemColor(
                        colorIndex = index,
                        item = state.item,
                    )
                )
            }, onClickSet = {
                onChartSettingsEvent(
                    ChartSettingsEvent.OnClickRowItemColorSettings
                )
            },
            modifier = modifier,
        )
    }
}

/**
 * selectedColorIndex is compared with each swatch's position in chartColorPalette, so a value
 * outside that range outlines nothing.
 */
@Composable
fun ColorPaletteScreen(
    selectedColorIndex: Int,
    onClickBack: () -> Unit,
    onClickColor: (Int) -> Unit,
    onClickSet: () -> Unit,
    modifier: Modifier = Modifier,
) {

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FxTopAppBar(
            modifier = Modifier
                .fillMaxWidth(),
            title = stringResource(R.string.color_palette),
            onClickBack = onClickBack
        )

        // Seven fixed columns share the width after 12dp padding and gaps. A palette of 14 colors,
        // for example, fills exactly two rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // aspectRatio(1F) makes each swatch a square as wide as its column, and clip comes
            // before background so the fill itself is rounded.
            itemsIndexed(chartColorPalette) { index, color ->
                var itemModifier: Modifier = Modifier.aspectRatio(1F)
                    .clip(shape)
                    .background(color.color)

                // The border is chained after the background, so the cyan outline is drawn over
                // the swatch color.
                if (selectedColorIndex == index) {
                    itemModifier = itemModifier.border(2.dp, primitiveUiCyanNew650, shape)
                }

                // The Spacer is only a sized, tappable box. clickable is added last, so the whole
                // square, outline included, takes the tap.
                Spacer(
                    modifier = itemModifier.clickable(
                        onClick = {
                            onClickColor(index)
                        }
                    )
                )
            }

            // maxLineSpan stretches the confirm button across all seven columns, placing it on its
            // own row below the last swatch row.
            item(span = { GridItemSpan(maxLineSpan) }) {
                SecondaryThinButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    text = "カラー決定",
                    onClick = onClickSet
                )
            }

            // A full-width blank row adds 100dp of scrollable space after the button.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                )
            }
        }

    }
}

/**
 * Index 7 with seven columns is the first cell of the second row, so the preview outlines that
 * swatch if the palette has at least eight colors.
 */
@Preview(showBackground = true)
@Composable
fun ColorPaletteScreenPreview() {
    AppTheme(colorScheme = ColorScheme.DARK_SCHEME) {
        ColorPaletteScreen(
            selectedColorIndex = 7,
            onClickBack = { },
            onClickColor = { },
            onClickSet = { }
        )
    }
}
