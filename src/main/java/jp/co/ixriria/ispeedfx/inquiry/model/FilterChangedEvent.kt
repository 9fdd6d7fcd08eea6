/*
 * Data-class wrapper that passes an InquiryFilter as a single event value.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

data class FilterChangedEvent(val filter: InquiryFilter)
