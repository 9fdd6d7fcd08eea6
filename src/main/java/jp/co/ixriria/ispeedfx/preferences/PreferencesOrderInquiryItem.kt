/*
 * Preference row for the order inquiry mode saved in preferences.orderInquiryMode, shown by its
 * short label. A tap lists VALUES in a ListSelectorFragment, with the saved mode marked, and opens
 * it through showDetail. onFinishDetail maps the returned index back onto VALUES, then saves and
 * commits.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.OrderInquiryMode
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class PreferencesOrderInquiryItem(): PreferenceItem() {
    /**
     * Order matters: selector positions are these indices, and onFinishDetail reads the choice
     * back by index.
     */
    private val VALUES = arrayOf(OrderInquiryMode.EDITABLE, OrderInquiryMode.TODAY)

    private fun getLabelString(value: OrderInquiryMode): String {
        return value.labelString
    }

    private fun getShortLabelString(value: OrderInquiryMode): String {
        return value.shortLabelString
    }

    private fun getInternalValue(): OrderInquiryMode {
        return preferences.orderInquiryMode
    }

    override val title: String get() = getLocalized("PreferencesOrderInquiry")

    override val value: String get() {
        return getShortLabelString(getInternalValue())
    }

    override fun onSelect() {
        val items = ArrayList<ListSelectorFragment.Item>()

        val currentValue = getInternalValue()

        for (v in VALUES) {
            ListSelectorFragment.Item(getLabelString(v), v == currentValue).apply {
                tag =  v.string
                items.add(this)
            }
        }

        val bundle = ListSelectorFragment.createArgs(items)

        showDetail(RelayTarget.LIST_SELECTOR, bundle)
    }

    override fun onFinishDetail(result: Bundle?) {
        super.onFinishDetail(result)

        if (result == null) return

        // Bundle.getInt gives 0 when INDEX is absent, which selects EDITABLE. Index 1 selects
        // TODAY, and getOrNull drops 2 or higher.
        val index = result.getInt(ArgumentKeys.INDEX)

        VALUES.getOrNull(index)?.let {
            preferences.orderInquiryMode = it
            commit()
        }
    }

    override val useTapToDeselect: Boolean get() = false
}
