package jp.co.ixriria.ispeedfx.inquiry

/**
 * Being private, this is visible only within this file.
 */
private const val TAG = "InquiryFragment"
