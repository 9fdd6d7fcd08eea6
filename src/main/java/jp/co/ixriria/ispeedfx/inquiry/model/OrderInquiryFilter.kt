/*
 * Defines the order inquiry filter, whose default state follows the stored order-inquiry
 * preference. TODAY mode starts from App.baseDate with every order, and EDITABLE mode shows only
 * correctable or cancellable orders. reset() and isFiltered both read
 * App.preferences.orderInquiryMode, so they agree only while that preference stays the same. No
 * fields are added, so the base Parcel format is used unchanged. createInquiryAPI picks one of
 * three order-history requests.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import jp.co.ixriria.ispeedfx.inquiry.InquiryMode
import jp.co.ixriria.ispeedfx.ng.OrderInquiryMode

class OrderInquiryFilter : InquiryFilter {
    constructor() : super() {
    }
    constructor(src: Parcel) : super(src) {
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderInquiryFilter> {
            override fun createFromParcel(src: Parcel): OrderInquiryFilter = OrderInquiryFilter(src)
            override fun newArray(size: Int): Array<OrderInquiryFilter?> = arrayOfNulls(size)
        }
    }

    override fun inquiryMode(): InquiryMode = InquiryMode.ORDER_INQUIRY

    override fun clear() {
        super.clear()
        openClose = null
        orderStatus = null
        from = App.baseDate
        to = null
        // Unlike the other fields, the editable flag comes from the preference, so clear() keeps
        // EDITABLE mode editable-only.
        isOnlyEditable = App.preferences.orderInquiryMode == OrderInquiryMode.EDITABLE
    }

    /*
     「訂正/取消可能注文一覧」表示状態にある場合は、「訂正/取消可能注文一覧」表示状態に戻します。
     「全注文一覧」表示状態にある場合は、「本日分の注文」表示状態に戻します。
     */
    override fun reset() {
        this.currencyPairCode = null
        this.buySell = null
        // Any other mode value leaves every field except the pair and the side unchanged.
        val orderMode = App.preferences.orderInquiryMode
        when (orderMode) {
            OrderInquiryMode.TODAY -> {
                this.openClose = null
                this.orderStatus = null
                this.from = App.baseDate
                this.to = null
                this.isOnlyEditable = false
            }
            OrderInquiryMode.EDITABLE -> {
                this.openClose = null
                this.orderStatus = null
                this.from = App.baseDate
                this.to = null
                this.isOnlyEditable = true
            }
        }
    }

    override val isFiltered: Boolean get() {
        val orderMode = App.preferences.orderInquiryMode
        return when (orderMode) {
            OrderInquiryMode.EDITABLE -> {
                // In EDITABLE mode the other fields are ignored, and only leaving editable-only
                // mode counts as filtering.
                this.isOnlyEditable != true
            }
            OrderInquiryMode.TODAY -> {
                // In TODAY mode this is false only for the reset state: all criteria null, from
                // equal to App.baseDate, to null and isOnlyEditable false. A null isOnlyEditable
                // or any set status counts as filtered.
                !(this.currencyPairCode == null && this.buySell == null && this.openClose == null && this.orderStatus == null && this.from != null && this.from == App.baseDate && this.to == null && this.isOnlyEditable == false)
            } else -> {
                false
            }
        }
    }

    override fun createInquiryAPI(additionalParam: Map<String, String>?, outputCountParam: Int?, isAllOrderHistory: Boolean?): API {
        // isAllOrderHistory overrides every filter field and sends fixed parameters: status SENT,
        // trade type CLOSE, flag ACTIVE and cnt Int.MAX_VALUE.
        return if (isAllOrderHistory == true) {
            APIGetOrderHistory(orderStatus = OrderStatusCode.SENT, tradeType = OpenCloseKbnCode.CLOSE, correctCancelFlag = CorrectCancelFlagCode.ACTIVE, cnt = kotlin.Int.MAX_VALUE)
        } else if (this.isOnlyEditable == true) {
            // Editable-only requests send just the pair, the ACTIVE flag and the optional group
            // and branch numbers; side, status and dates are not sent.
            val groupNo = additionalParam?.get(InquiryFilter.ORDER_GROUP_NUMBER)
            val branchNo = additionalParam?.get(InquiryFilter.ORDER_BRANCH_NUMBER)
            APIGetOrderHistory(currencyPairCode = currencyPairCode, correctCancelFlag = CorrectCancelFlagCode.ACTIVE, exOrderGroupNumber = groupNo, exBranchNumber = branchNo)
        } else {
            val groupNo = additionalParam?.get(InquiryFilter.ORDER_GROUP_NUMBER)
            val branchNo = additionalParam?.get(InquiryFilter.ORDER_BRANCH_NUMBER)
            APIGetOrderHistory(currencyPairCode = currencyPairCode, buySell = buySell, orderStatus = orderStatus,
                    from = from, to = to, tradeType = openClose, exOrderGroupNumber = groupNo, exBranchNumber = branchNo)
        }
    }
}
