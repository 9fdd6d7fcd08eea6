/*
 * Wraps preview_horizontal() in a Material 3 Surface so the quantity switch sample draws on a
 * surface background.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal object PreviewHorizontalInSurface {
    @Composable operator fun invoke() {
            Surface {
                preview_horizontal()
            }
        }
}
