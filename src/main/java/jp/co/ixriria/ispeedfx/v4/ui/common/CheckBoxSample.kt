/*
 * Stacks three checked checkbox variants in a top-left column, with 8 dp spacers between them and
 * no-op callbacks throughout.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CheckBoxSample() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The unnamed true sits in the fourth position, which the next call names as multiSelect.
        CheckBoxItem(
            checked = true,
            labelText = "checkbox",
            isSlide = true,
            true,
            { },
            { },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Same item with isSlide and multiSelect off, labelled as a radio button.
        CheckBoxItem(
            checked = true,
            labelText = "radiobutton",
            isSlide = false,
            multiSelect = false,
            { },
            { })
        Spacer(modifier = Modifier.height(8.dp))
        FxCheckBox(true, "checkbox", { }, Modifier)
    }
}
