/*
 * Wraps the default() button showcase in a Material 3 Surface each time the object is invoked.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal object DefaultInSurface {
    @Composable operator fun invoke() {
            Surface {
                default()
            }
        }
}
