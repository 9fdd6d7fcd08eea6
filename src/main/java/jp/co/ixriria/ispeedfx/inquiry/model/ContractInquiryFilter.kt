/*
 * Defines a filter that keeps the base filter's fields, restores them from a Parcel, decides when
 * it differs from its cleared state, and turns its criteria into an execution-list API request.
 * writeToParcel appends openClose, from and to after the base fields, so the Parcel constructor
 * must read them back in that same order. clear() and isFiltered must agree on the default state,
 * and both choose it by the build brand.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.foundation.extension.illegalTime
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.illegalCodeString
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.inquiry.InquiryMode

class ContractInquiryFilter : InquiryFilter {

    constructor() : super() {
    }

    constructor(src: Parcel) : super(src) {
        // Reads the three values that writeToParcel wrote last; the base constructor has already
        // read its own copy of these fields.
        openClose = OpenCloseKbnCode.fromCodeString(src.readString()!!)
        val fromVal = src.readLong()
        val toVal = src.readLong()
        from = if (fromVal != illegalTime) fromVal else null
        to = if (toVal != illegalTime) toVal else null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(openClose?.codeString ?: illegalCodeString)
        dest.writeLong(from ?: illegalTime)
        dest.writeLong(to ?: illegalTime)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContractInquiryFilter> {
            override fun createFromParcel(src: Parcel): ContractInquiryFilter = ContractInquiryFilter(src)
            override fun newArray(size: Int): Array<ContractInquiryFilter?> = arrayOfNulls(size)
        }
    }

    /**
     * False only for the exact state that clear() produces. For example, on the "hk" brand that is
     * openClose CLOSE, from equal to App.baseDate and the other fields null. Setting to, a pair or
     * a side makes it true.
     */
    override val isFiltered: Boolean get() =
            if (BuildConfig.BRAND_TYPE == "hk") {
                //reset()でfromが設定されていても「絞込み中」ではない
                !(currencyPairCode == null && buySell == null && openClose == OpenCloseKbnCode.CLOSE && from != null && from == App.baseDate && to == null)
            } else {
                //reset()でfromが設定されていても「絞込み中」ではない
                !(currencyPairCode == null && buySell == null && openClose == null && from != null && from == App.baseDate && to == null)
            }

    override fun inquiryMode() = InquiryMode.CONTRACT_INQUIRY

    override fun clear() {
        super.clear()
        if (BuildConfig.BRAND_TYPE == "hk") {
            openClose = OpenCloseKbnCode.CLOSE
        } else {
            openClose = null
        }
        from = App.baseDate
        to = null
    }

    /**
     * Only additionalParam is used here: its EXEC_NUMBER entry is passed as the execution number,
     * and it is null if the map or the key is absent.
     */
    override fun createInquiryAPI(additionalParam: Map<String, String>?, outputCountParam: Int?, isAllOrderHistory: Boolean?): API {
        val exectNumber = additionalParam?.get(InquiryFilter.EXEC_NUMBER)
        return APIGetExecList(currencyPairCode, buySell, openClose, from, to, execNumber = exectNumber )
    }
}
