/*
 * The four inquiry screens; InquiryFilterRowSet.items keys its item lists by them.
 */
package jp.co.ixriria.ispeedfx.inquiry

enum class InquiryMode { POSITION_SUMMARY, POSITION_INQUIRY, ORDER_INQUIRY, CONTRACT_INQUIRY }
