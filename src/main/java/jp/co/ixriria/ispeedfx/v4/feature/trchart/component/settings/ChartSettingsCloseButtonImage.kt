/*
 * Draws the close-button drawable as a plain Image; with contentDescription null, accessibility
 * services get no label for it.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import jp.co.welvevik.ispeed_fx.R

@Composable
internal fun ChartSettingsCloseButtonImage() { Image(
  painter = painterResource(R.drawable.button_close),
  contentDescription = null
) }
