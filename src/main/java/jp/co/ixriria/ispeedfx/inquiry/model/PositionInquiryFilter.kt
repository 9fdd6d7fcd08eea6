/*
 * Defines the position inquiry filter, which uses only the base currency pair and side and the
 * base Parcel format. It builds either a position list request or a position summary request from
 * those two criteria.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.inquiry.InquiryMode

class PositionInquiryFilter : InquiryFilter {
    constructor() : super() {

    }
    constructor(src: Parcel) : super(src) {

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PositionInquiryFilter> {
            override fun createFromParcel(src: Parcel): PositionInquiryFilter = PositionInquiryFilter(src)
            override fun newArray(size: Int): Array<PositionInquiryFilter?> = arrayOfNulls(size)
        }
    }

    /**
     * The base clear() nulls both fields, so a reset filter reports false here.
     */
    override val isFiltered: Boolean get() = (this.currencyPairCode != null || this.buySell != null)

    override fun inquiryMode() = InquiryMode.POSITION_INQUIRY

    override fun createInquiryAPI(addtionalParam: Map<String, String>?, outputCountParam: Int?, isAllOrderHistory: Boolean?): API {
        // The list size comes from the outputCountParam argument, not from the outputCount field.
        return APIGetPositionList(currencyPairCode = currencyPairCode, buySell = buySell, outputCount = outputCountParam)
    }

    /**
     * Uses the same two criteria as the list request, without an output count.
     */
    fun createSummryAPI(): API {
        return APIGetPositionSummary(currencyPairCode = this.currencyPairCode, buySell = this.buySell)
    }

}
