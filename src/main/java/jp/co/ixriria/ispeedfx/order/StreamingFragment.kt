package jp.co.ixriria.ispeedfx.order

/**
 * File-private, so other files may declare their own TAG without clash.
 */
private const val TAG = "StreamingFragment"
