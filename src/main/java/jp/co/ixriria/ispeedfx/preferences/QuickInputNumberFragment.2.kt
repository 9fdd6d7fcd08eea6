package jp.co.ixriria.ispeedfx.preferences

/**
 * Prefixes U+2212, the typographic minus sign rather than an ASCII hyphen, with one decimal place.
 */
private val NEGATIVE_RATE_FORMAT = "\u2212%.1f" // マイナス符号

private val POSITIVE_RATE_FORMAT = "+%.1f"

private val SLIPPAGE_FORMAT = "%.1f"
