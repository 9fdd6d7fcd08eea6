/*
 * Renders one dotted divider on its own as a sample.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.runtime.Composable

@Composable
fun DividerSample() {
    DottedDivider()
}
