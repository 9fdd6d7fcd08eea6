/*
 * Draws the close-button drawable with padding only on its end side.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import jp.co.welvevik.ispeed_fx.R

@Composable
internal fun CloseButtonIcon(
    horizontalPadding: Dp
) {
    // The null contentDescription marks the image as decorative, so accessibility services give it
    // no spoken label.
    Image(
        painter = painterResource(R.drawable.button_close),
        contentDescription = null,
        modifier = Modifier
            .padding(
                end = horizontalPadding
            )
    )
}
