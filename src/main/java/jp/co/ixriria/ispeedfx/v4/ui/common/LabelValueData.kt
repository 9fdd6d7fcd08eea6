package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.ui.graphics.Color

/**
 * One label/value row of a card: label at the start, then an optional labelValue, the value and
 * its unit at the end. A null textColor draws the value in the default text colour.
 */
data class LabelValueData(
    val label: String,
    val value: String,
    val labelValue: String? = null,
    val unit: String? = null,
    val textColor: Color? = null,
    val prefixDivider: LabelValueDivider? = null,
    val suffixDivider: LabelValueDivider? = null,
)

/** The rule drawn above or below a row. */
enum class LabelValueDivider { LINE, DOTTED_LINE }
