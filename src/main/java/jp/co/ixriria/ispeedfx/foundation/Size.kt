package jp.co.ixriria.ispeedfx.foundation

/**
 * Describes width and height dimensions.
 */
data class Size(val width: Int = 0, val height: Int = 0)
