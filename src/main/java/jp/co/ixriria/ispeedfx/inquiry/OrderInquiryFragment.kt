/*
 * Shows the order-history list for an inquiry screen and turns taps on its rows into detail,
 * correction or cancel screens. The fragment shares an OrderInquiryModel with its parent fragment,
 * or with its activity when it has none, and copies that model's filter into the inherited filter
 * at start and on each matching FilterChangedEvent before refreshing. Paging reads the last loaded
 * row, and the command list and onSelectCommand use the same command indices. Results from the
 * detail screen come back through onRelayResult and can start the same cancel or correction flows.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.inquiry.model.FilterChangedEvent
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryModel
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderInquiryFragment: InquiryChildFragment() {
    lateinit var model: OrderInquiryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the ViewModel to the parent fragment, or else to the activity, means every
        // fragment using the same owner gets the same OrderInquiryModel and filter.
        val provider = parentFragment?.let {
            ViewModelProviders.of(requireParentFragment())
        } ?: kotlin.run {
            ViewModelProviders.of(requireActivity())
        }
        model = provider.get<OrderInquiryModel>(OrderInquiryModel::class.java)
    }

    override fun onStart() {
        // The filter is assigned before super.onStart, so it is already current when the base
        // class's onStart runs.
        filter = model.filter
        super.onStart()
    }
    @Subscribe(threadMode=ThreadMode.MAIN)
    fun onEvent(ev: FilterChangedEvent) {
        // Only an event whose filter equals the model's current filter reloads the list; any other
        // event is ignored.
        if (ev.filter != model.filter) {
            return
        }
        filter = model.filter
        refresh()
    }

    /**
     * The next page is keyed by the last row's order group number and branch number.
     */
    override fun getFetchMoreParam(lastRow: BaseRow): Map<String, String>? {
        (lastRow as? APIGetOrderHistory.Row)?.let{row->
            return mapOf(
                    InquiryFilter.ORDER_GROUP_NUMBER to row.orderGroupNumber,
                    InquiryFilter.ORDER_BRANCH_NUMBER to row.branchNumber
            )
        } ?: kotlin.run {
            // A last row that is not an order-history row gives no paging parameters.
            return null
        }
    }

    /**
     * The indices here must match onSelectCommand: 0 detail, 1 correct, 2 cancel. An index with no
     * row gives a null row, so only detail is offered.
     */
    override fun commandList(index: Int): Array<String> {
        val row = rows.getOrNull(index) as? APIGetOrderHistory.Row
        return if (row?.correctCancelFlag == CorrectCancelFlagCode.ACTIVE) {
            arrayOf(getLocalized("OrderDetail"), getLocalized("OrderCorrect"), getLocalized("OrderCancel"))
        } else {
            arrayOf(getLocalized("OrderDetail"))
        }
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        val context = context ?: return
        // The detail screen is launched with the tag "order_detail" in onSelectCommand, and only
        // its results that carry both NEXT and ORDER_GROUP_NUMBER are acted on.
        if ((tag == "order_detail") && result != null
                && result.containsKey(ArgumentKeys.NEXT)
                && result.containsKey(ArgumentKeys.ORDER_GROUP_NUMBER)) {
                    val orderGroupNumber: String? = result.getString(ArgumentKeys.ORDER_GROUP_NUMBER)
                    val next: Int = result.getInt(ArgumentKeys.NEXT)
                    // 0 opens the cancel confirmation, 1 the correction order
                    when (next) {
                        // Branch 0 starts the same flow as command 2 and branch 1 the same as
                        // command 1; any other NEXT value does nothing.
                        0 -> {
                            var bundle = Bundle()
                            bundle.putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, orderGroupNumber)
                            startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, bundle), 0)
                        }
                        1 -> {
                            var bundle = Bundle()
                            bundle.putString(ArgumentKeys.ORDER_GROUP_NUMBER, orderGroupNumber)
                            startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER, bundle), 0)
                        }
                    }
        }
    }
    override fun onSelectCommand(index: Int, commandIndex: Int) {
        val context = context ?: return
        // Nothing happens while the fragment is detached or when the index has no order-history
        // row.
        val row = (rows.getOrNull(index) as? APIGetOrderHistory.Row) ?: return
        when (commandIndex) {
            0 -> {
                var bundle = Bundle()
                // The whole row goes to the detail screen as a nested bundle under ROW.
                bundle.putBundle(ArgumentKeys.ROW, row.toBundle())
                startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER_DETAIL, bundle, "order_detail"),0)
            }
            1 -> {
                var bundle = Bundle()
                bundle.putString(ArgumentKeys.ORDER_GROUP_NUMBER, row.orderGroupNumber)
                startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER, bundle), 0)
            }
            2 -> {
                var bundle = Bundle()
                bundle.putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, row.orderGroupNumber)
                startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, bundle), 0)
            }
        }
    }

    override fun createRowView(): InquiryRowView {
        return OrderInquiryRowView(requireContext())
    }

    override fun usePLHeader(): InquiryChildFragment.PLHeaderKind {
        return InquiryChildFragment.PLHeaderKind.NONE
    }

    override val useCommandOnTap: Boolean
        get() = true

    override fun inquiryRowLayoutID(): Int {
        return R.layout.row_inquiry_order
    }
}
