/*
 * Defines the app's colour tokens: fixed primitive and chart colours as plain vals, and semantic
 * colours as getters that pass a dark and a light value to schemed, which picks one by
 * currentColorScheme. Because they are getters, they re-read that snapshot state on every access.
 * A composable that reads one under AppTheme therefore gets the variant for the scheme AppTheme
 * set, and recomposes when that scheme changes. Dimens collects spacing and corner-radius sizes.
 */
package jp.co.ixriria.ispeedfx.v4.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Primitives
val primitiveGrayscaleGrayscale300 = Color(0xFFB3B3B3)
/**
 * The primitives and rako colours here are reused as the light-scheme values of several semantic
 * colours below.
 */
val primitiveBlueGrayBlueGray250 = Color(0xFF9AA5B1)
val primitiveUiCyanNew650 = Color(0xFF00829B)
val rako_red = Color(0xFFE5373C)
val rako_blue = Color(0xFF2F7BE0)

// Chart line colours, slot 0 to 13 (ChartColorType)
val chartColor00 = Color(0xFFFFFFFF)
val chartColor01 = Color(0xFF9E9E9E)
val chartColor02 = Color(0xFFE5373C)
val chartColor03 = Color(0xFFFF8A3D)
val chartColor04 = Color(0xFFFFC933)
val chartColor05 = Color(0xFFB5D334)
val chartColor06 = Color(0xFF2F7BE0)
val chartColor07 = Color(0xFF35B86A)
val chartColor08 = Color(0xFF2CC6C6)
val chartColor09 = Color(0xFF3FA9F5)
val chartColor10 = Color(0xFF7E57C2)
val chartColor11 = Color(0xFFC25BD6)
val chartColor12 = Color(0xFFFF6FA8)
val chartColor13 = Color(0xFF8D6E63)

// Semantic colours: dark variant first, light second
val semanticTextDefault get() = schemed(Color(0xFFF2F2F2), Color(0xFF1A1A1A))
/**
 * Uses the same two values as semanticTextDefault in swapped order, so in either scheme it is the
 * opposite of the default text colour.
 */
val semanticTextInverted get() = schemed(Color(0xFF1A1A1A), Color(0xFFF2F2F2))
val semanticTextBid get() = schemed(Color(0xFFFF5A5F), rako_red)
val semanticTextAsk get() = schemed(Color(0xFF5A9BFF), rako_blue)
/**
 * Plus text shares Ask's pair and minus text shares Bid's pair, so both schemes colour them alike.
 */
val semanticTextFxPlusText get() = schemed(Color(0xFF5A9BFF), rako_blue)
val semanticTextFxMinusText get() = schemed(Color(0xFFFF5A5F), rako_red)
val semanticTextInfoColor get() = schemed(Color(0xFF3FC1DA), primitiveUiCyanNew650)
val semanticDisableTextDefault get() = schemed(Color(0xFF6B6B6B), primitiveGrayscaleGrayscale300)
/**
 * AppTheme also passes this as the background and surface of the Material colour scheme.
 */
val semanticBackgroundBase get() = schemed(Color(0xFF121417), Color(0xFFFFFFFF))
val semanticBackgroundDefault get() = schemed(Color(0xFF1B1E22), Color(0xFFF5F6F7))
val semanticBackgroundLayer01 get() = schemed(Color(0xFF24282D), Color(0xFFEEF0F2))
val semanticBackgroundInfoDefault get() = schemed(Color(0xFF0F3A44), Color(0xFFE0F5F9))
val semanticBackgroundWarningMessageBg get() = schemed(Color(0xFF4A3A10), Color(0xFFFFF4D6))
val semanticSurfaceCard get() = schemed(Color(0xFF24282D), Color(0xFFFFFFFF))
val semanticBorderDefault get() = schemed(Color(0xFF3A3F45), Color(0xFFDADDE1))
val semanticButtonFillBidButton get() = schemed(Color(0xFFD93036), rako_red)
val semanticButtonFillAskButton get() = schemed(Color(0xFF2468C8), rako_blue)
val semanticButtonFillFunction get() = schemed(Color(0xFF3A3F45), Color(0xFFE4E7EA))
val semanticButtonOutlineNormal get() = schemed(Color(0xFF6B7178), primitiveBlueGrayBlueGray250)
/**
 * Transparent in both schemes, so it skips schemed.
 */
val semanticIconButtonFillTransparentDefault get() = Color.Transparent
val semanticFormEnabledOutline get() = schemed(Color(0xFF6B7178), primitiveBlueGrayBlueGray250)
val semanticFormDisabledOutline get() = schemed(Color(0xFF3A3F45), primitiveGrayscaleGrayscale300)
val semanticFormActiveIconText get() = schemed(Color(0xFF3FC1DA), primitiveUiCyanNew650)
val semanticTabActive get() = schemed(Color(0xFF3FC1DA), primitiveUiCyanNew650)
val semanticTabOutline get() = schemed(Color(0xFF3A3F45), Color(0xFFDADDE1))

object Dimens {
    val spaceXxs = 2.dp
    val spaceSm = 8.dp
    val spaceBase = 16.dp
    val radiusXs = 4.dp
}
