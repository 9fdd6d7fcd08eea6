package jp.co.ixriria.ispeedfx.v4.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme

/**
 * The scheme the semantic colours are read from. AppTheme sets it; being snapshot state, a
 * composable that read a colour recomposes when the scheme changes.
 */
internal var currentColorScheme by mutableStateOf(ColorScheme.default)

/** Picks the dark or light variant of a semantic colour for the current scheme. */
internal fun <T> schemed(dark: T, light: T): T =
    if (currentColorScheme == ColorScheme.DARK_SCHEME) dark else light

@Composable
fun AppTheme(colorScheme: ColorScheme = ColorScheme.default, content: @Composable () -> Unit) {
    currentColorScheme = colorScheme
    MaterialTheme(
        colorScheme = if (colorScheme == ColorScheme.DARK_SCHEME) {
            darkColorScheme(background = semanticBackgroundBase, surface = semanticBackgroundBase)
        } else {
            lightColorScheme(background = semanticBackgroundBase, surface = semanticBackgroundBase)
        },
        content = content
    )
}
