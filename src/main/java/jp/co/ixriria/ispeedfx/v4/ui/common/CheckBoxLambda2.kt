package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun CheckBoxLambda2() {
    // Surface gives the items a Material3 background and content color.
    Surface {
        CheckBoxLambda1()
    }
}
