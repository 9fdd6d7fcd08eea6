/*
 * Filter for the position summary inquiry. It reports POSITION_SUMMARY as its mode and builds its
 * request only from the inherited currencyPairCode and buySell. It adds no fields of its own, so
 * parceling is left entirely to InquiryFilter. CREATOR lets Android rebuild it from a Parcel.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.inquiry.InquiryMode

/**
 * ポジションサマリー フィルター
 */
class PositionSummaryFilter : InquiryFilter {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    override fun inquiryMode(): InquiryMode {
        return InquiryMode.POSITION_SUMMARY
    }

    /**
     * The additional parameters, output count and all-history flag are not passed into
     * APIGetPositionSummary.
     */
    override fun createInquiryAPI(
        additionalParam: Map<String, String>?,
        outputCountParam: Int?,
        isAllOrderHistory: Boolean?
    ): API {
        return APIGetPositionSummary(currencyPairCode, buySell)
    }

    constructor()

    constructor(src: Parcel) : super(src)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PositionSummaryFilter> {
            override fun createFromParcel(src: Parcel) = PositionSummaryFilter(src)

            override fun newArray(size: Int) = arrayOfNulls<PositionSummaryFilter>(size)
        }
    }
}
