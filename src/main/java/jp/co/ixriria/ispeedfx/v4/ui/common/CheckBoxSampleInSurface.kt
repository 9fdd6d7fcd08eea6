/*
 * Shows the checkbox sample on a Material 3 Surface background.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun CheckBoxSampleInSurface() {
    Surface {
        CheckBoxSample()
    }
}
