package jp.co.ixriria.ispeedfx.screens

/**
 * A private top-level val is file-scoped, so other files may declare their own TAG.
 */
private const val TAG = "CircleScreen"
