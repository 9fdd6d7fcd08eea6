package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.runtime.Composable

@Composable
fun DividerLambda1() {
    // Passes no arguments, so DottedDivider shows only its defaults.
    DottedDivider()
}
