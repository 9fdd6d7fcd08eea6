package jp.co.ixriria.ispeedfx.inquiry

/**
 * File-private, so this tag string is not shared with other files.
 */
private const val TAG = "InquiryChildFragment"
