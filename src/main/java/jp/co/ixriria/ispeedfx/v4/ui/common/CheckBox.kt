/*
 * Composable settings rows that pair a checkbox or radio selector with a label. The item-based
 * CheckBoxItem unpacks a ChartSettingsItem and hands its fields to the explicit-parameter
 * overload, which draws the bordered row. FxCheckBox is a simpler checkbox and label whose text
 * color follows enabled. The preview renders one checked row in the dark scheme. Around each
 * selector and icon button, the minimum-touch-target enforcement is switched off so they keep
 * their stated sizes; the experimental opt-in is needed for that composition local.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormActiveIconText
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

@Composable
fun CheckBoxItem(item: ChartSettingsItem, modifier: Modifier = Modifier) {
    // Chart-type items become radio rows through isCheckBox = !item.isChartType. Both callbacks
    // pass the item itself, so one shared handler can tell which row fired.
    CheckBoxItem(
        checked = item.checked,
        label = stringResource(item.labelId),
        isCheckBox = !item.isChartType,
        hasSettingParams = item.hasSettingParams,
        onCheckedChange = {
            item.onCheckedChange(it, item)
        },
        onClickSettings = {
            item.onClickSettings(item)
        },
        modifier = modifier
    )
}

/**
 * Bordered settings row with a selector, a label that fills the remaining width, and a settings
 * icon. A tap anywhere inside the padding reports the opposite of checked, except on a selected
 * radio row, where it reports nothing.
 */
@Composable
fun CheckBoxItem(
    checked: Boolean,
    label: String,
    isCheckBox: Boolean,
    hasSettingParams: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClickSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same shape is used for clip and border. This keeps the ripple from the clickable below
    // inside the rounded outline.
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .border(1.dp, semanticFormEnabledOutline, shape)
            .padding(horizontal = 8.dp)
            .clickable(onClick = {
                if (isCheckBox || !checked) onCheckedChange(!checked)
            }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With enforcement off, Material does not grow the selector to its minimum touch size. The
        // 20dp size holds and the row stays compact.
        CompositionLocalProvider(
            value = LocalMinimumInteractiveComponentEnforcement provides false
        ) {
            if (isCheckBox) {
                // The box gets onCheckedChange unchanged. A tap on it toggles both ways, matching
                // a tap on the row.
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    modifier = Modifier
                        .size(20.dp)
                        .padding(vertical = 2.dp),
                    colors = CheckboxDefaults.colors(checkedColor = semanticFormActiveIconText)
                )
            } else {
                // A radio row can only be turned on from here. Tapping a selected radio reports
                // nothing, the same as the row click.
                RadioButton(
                    selected = checked,
                    onClick = {
                        if (!checked) {
                            // Only the false-to-true change is ever reported, always with true.
                            onCheckedChange(true)
                        }
                    },
                    modifier = Modifier
                        .size(20.dp)
                        .padding(vertical = 2.dp),
                    colors = RadioButtonDefaults.colors(selectedColor = semanticFormActiveIconText)
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) makes the label take the leftover width and pushes the settings button to the
        // end.
        Text(
            modifier = Modifier.Companion.weight(1f),
            text = label,
            color = semanticTextDefault,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp
            )
        )
        CompositionLocalProvider(
            value = LocalMinimumInteractiveComponentEnforcement provides false
        ) {
            // The button keeps its 32x40dp slot even when its icon is hidden, so every row lays
            // out the same. Its click is guarded by the same condition as the icon's alpha.
            // Tapping the hidden icon area therefore does nothing, because the button handles the
            // tap instead of the row.
            IconButton(
                onClick = { if (checked && hasSettingParams) onClickSettings() },
                modifier = Modifier.Companion.size(32.dp, 40.dp)
            ) {
                // Alpha 0 hides the icon without removing it from layout. It shows only when the
                // row is checked and has setting params.
                Image(
                    painter = painterResource(R.drawable.icon_settings),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .alpha(if (checked && hasSettingParams) 1f else 0f)
                )
            }
        }

    }
}

/**
 * Unlike CheckBoxItem, only the box itself is clickable; the label has no click handler. enabled
 * drives both the box and the label color.
 */
@Composable
fun FxCheckBox(
    checked: Boolean,
    text: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Enforcement is off, so the checkbox is not padded out to the minimum touch size. It
        // keeps the default checkbox size next to its label.
        CompositionLocalProvider(
            value = LocalMinimumInteractiveComponentEnforcement provides false
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = CheckboxDefaults.colors(checkedColor = semanticFormActiveIconText)
            )
        }
        Text(
            text = text,
            color = getDefaultTextColor(enabled),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * The black background matches the dark scheme used below.
 */
@Preview(showBackground = true, backgroundColor = 0x000000)
@Composable
fun CheckBoxItemPreview() {
    AppTheme(ColorScheme.DARK_SCHEME) {
        // Both checked and hasSettingParams are true, so the preview shows the checkbox ticked and
        // the settings icon visible.
        CheckBoxItem(
            checked = true,
            label = "Rendering Engine Test Label",
            isCheckBox = true,
            hasSettingParams = true,
            onCheckedChange = {},
            onClickSettings = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimensionResource(R.dimen.divider_thickness))
        )
    }
}
