/*
 * Builds a 48 dp app bar row on semanticBackgroundBase: a back icon button, a title that takes the
 * width left over, and an optional trailing text button, all drawn in semanticTextDefault.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

/**
 * Back button, title and an optional text action at the end. The action is shown only when both
 * its name and its handler are given.
 */
@Composable
fun FxTopAppBar(
    title: String,
    onClickBack: () -> Unit,
    modifier: Modifier = Modifier,
    firstButtonName: String? = null,
    onClickActionFirst: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, so any padding it adds sits outside the background and
    // the 48 dp height.
    Row(
        modifier = modifier.background(semanticBackgroundBase).height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClickBack) {
            // With no content description, screen readers give the back button no spoken label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = semanticTextDefault)
        }
        // Weight 1 gives the title all the width the icon and the action leave, which pushes the
        // action to the end.
        Text(title, modifier = Modifier.weight(1f), color = semanticTextDefault, style = MaterialTheme.typography.titleMedium)
        // Checking both for null lets smart casts use them as non-null; a name without a handler
        // shows nothing.
        if (firstButtonName != null && onClickActionFirst != null) {
            TextButton(onClick = onClickActionFirst) {
                Text(firstButtonName, color = semanticTextDefault, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
