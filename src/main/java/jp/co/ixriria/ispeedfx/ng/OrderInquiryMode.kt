/*
 * Defines two order-inquiry modes, each with a wire string and two localized labels that are
 * looked up on every access. A reverse lookup turns a wire string back into a mode.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class OrderInquiryMode(val string: String) {
    TODAY("today"),
    EDITABLE("editable");

    val labelString: String
        get() = when (this) {
            TODAY -> getLocalized("OrderInquiryToday")
            EDITABLE -> getLocalized("OrderInquiryOnlyEditable")
        }
    val shortLabelString: String
        get() = when (this) {
            TODAY -> getLocalized("OrderInquiryTodayShort")
            EDITABLE -> getLocalized("OrderInquiryOnlyEditableShort")
        }

    companion object {
        /**
         * Compares case-sensitively against each entry's string. "editable" gives EDITABLE; any
         * other text, including "Today" or an empty string, gives null.
         */
        fun fromString(string: String): OrderInquiryMode? {
            if (string == TODAY.string) {
                return TODAY
            } else if (string == EDITABLE.string) {
                return EDITABLE
            }
            return null
        }
    }
}
