/*
 * Defines the shared state of an inquiry filter (currency pair, side, open/close, date range,
 * order status and editable-only flag) and its Parcel format, which subclasses extend. The no-arg
 * constructor calls the overridable reset(), so each subclass's defaults are set at construction.
 * This runs after the property initializers, so those defaults are not overwritten. Subclasses
 * supply inquiryMode(), which selects the row set shown for filtering, and createInquiryAPI(),
 * which turns the fields into a request.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import android.os.Parcel
import android.os.Parcelable
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.illegalTime
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.illegalCodeString
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import jp.co.ixriria.ispeedfx.inquiry.InquiryFilterRowSet
import jp.co.ixriria.ispeedfx.inquiry.InquiryMode

abstract class InquiryFilter : Parcelable {

    constructor() {
        reset()
    }
    constructor(src: Parcel) {
        // 0 stands for no currency pair, so a real pair code of 0 would come back as null.
        val ccv = src.readInt()
        this.currencyPairCode = if (ccv == 0) null else ccv
        this.buySell =  BuySellCode.fromCodeString(src.readString())
        this.openClose = OpenCloseKbnCode.fromCodeString(src.readString()!!)
        val fromVal = src.readLong()
        val toVal = src.readLong()
        this.from = if (fromVal != illegalTime) fromVal else null
        this.to = if (toVal != illegalTime) toVal else null
        this.orderStatus = OrderStatusCode.fromCodeString(src.readString()!!)
        // A null isOnlyEditable was written as 0, so it comes back as false.
        this.isOnlyEditable = src.readInt() != 0
    }

    companion object {
        /**
         * Keys that subclasses look up in the additionalParam map passed to createInquiryAPI.
         */
        val EXEC_NUMBER = "execNo"
        val ORDER_GROUP_NUMBER = "orderGroupNo"
        val ORDER_BRANCH_NUMBER = "orderBranchNo"
    }

    /**
     * Not written to the Parcel, so a restored filter always starts at 25.
     */
    var outputCount = 25
    var currencyPairCode: Int? = null
    var buySell: BuySellCode? = null
        set(value: BuySellCode?) {
            if (field != value) {
                App
            }
            field = value
        }
    var openClose: OpenCloseKbnCode? = null
    var from: Long? = null
    var to: Long? = null
    var orderStatus: OrderStatusCode? = null
    var isOnlyEditable: Boolean? = null

    open val isFiltered: Boolean get() = false


    fun filterRowSet(): Array<InquiryFilterRowSet.ItemType> {
        // A mode with no entry yields an empty array rather than null.
        return InquiryFilterRowSet.items.get(this.inquiryMode()) ?: arrayOf()
    }

    open fun reset() {
        this.clear()
    }

    /**
     * Clears only the pair and the side; subclasses call super and then set their own defaults.
     */
    open fun clear() {
        this.currencyPairCode = null
        this.buySell = null
    }

    /**
     * 照会APIの生成
     *
     * @param additionalParam 追加のパラメータ
     * @param outputCountParam 出力数 対応するAPIがある場合に指定（ポジション残高照会等）
     * @param isAllOrderHistory 注文一覧 全ての注文状態を表示する
     * @return [API] 照会APIのインスタンス
     */
    open fun createInquiryAPI(additionalParam: Map<String, String>? = null, outputCountParam: Int? = null, isAllOrderHistory: Boolean? = false): API? {
        return null
    }

    abstract fun inquiryMode(): InquiryMode

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val ccv = this.currencyPairCode ?: 0
        val buySellCodeString = this.buySell?.codeString ?: illegalCodeString
        val openCloseCodeString = this.openClose?.codeString ?: illegalCodeString
        val orderStatusCodeString = this.orderStatus?.codeString ?: illegalCodeString

        dest.writeInt(ccv)
        dest.writeString(buySellCodeString)
        dest.writeString(openCloseCodeString)
        dest.writeLong(this.from ?: illegalTime)
        dest.writeLong(this.to ?: illegalTime)
        dest.writeString(orderStatusCodeString)
        dest.writeInt(if (isOnlyEditable == true) 1 else 0)
    }

    override fun describeContents(): Int = 0
}
