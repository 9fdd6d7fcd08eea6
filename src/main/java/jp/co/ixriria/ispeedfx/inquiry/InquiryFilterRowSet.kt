/*
 * Lists the filter item types in order for each inquiry mode. Position summary has none. Every
 * other list ends with a PADDING spacer followed by DONE, and only order inquiry includes
 * ONLY_EDITABLE and ORDER_STATUS.
 */
package jp.co.ixriria.ispeedfx.inquiry

object InquiryFilterRowSet {
    enum class ItemType {
        PADDING, SYMBOL, BUY_SELL, ENTRY_CLOSE, ORDER_STATUS, FROM, TO,
        DATE_PRESET, ONLY_EDITABLE,
        DONE
    }

    /**
     * All four InquiryMode values are keys, so a lookup by any mode returns an array, possibly an
     * empty one.
     */
    val items: Map<InquiryMode, Array<ItemType>> = mapOf(InquiryMode.POSITION_SUMMARY to arrayOf(
            ),
            InquiryMode.POSITION_INQUIRY to arrayOf(
                    ItemType.SYMBOL,
                    ItemType.BUY_SELL,
                    ItemType.PADDING,
                    ItemType.DONE
            ),
            InquiryMode.ORDER_INQUIRY to arrayOf(
                    ItemType.ONLY_EDITABLE,
                    ItemType.SYMBOL,
                    ItemType.BUY_SELL,
                    ItemType.ENTRY_CLOSE,
                    ItemType.ORDER_STATUS,
                    ItemType.FROM,
                    ItemType.TO,
                    ItemType.DATE_PRESET,
                    ItemType.PADDING,
                    ItemType.DONE
            ),
            InquiryMode.CONTRACT_INQUIRY to arrayOf(
                    ItemType.SYMBOL,
                    ItemType.BUY_SELL,
                    ItemType.ENTRY_CLOSE,
                    ItemType.FROM,
                    ItemType.TO,
                    ItemType.DATE_PRESET,
                    ItemType.PADDING,
                    ItemType.DONE
            )
    )
}
