/*
 * Fills the inquiry panel from MyPageBaseInquiryView with execution records. getAPI supplies an
 * APIGetExecList request for the panel's currency pair, newRowView supplies ContractInquiryRowView
 * rows, and rowCount is fixed at 4. Tapping a row opens that record's detail through
 * RelayActivity. The detail action runs a command that opens the full contract inquiry screen.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.ContractInquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class MyPageContractInquiryView: MyPageBaseInquiryView {
    class Item : MyPageItem() {
        override val title: String get() = getLocalized("MyPageContractInquiry")

        override val siteCatalyst: String get() = "contractInquiry"
        override val gxSize: Int get() = 2
        override val gySize: Int get() = 4
        override val layoutID: Int get() = R.layout.mypage_item_contract_inquiry
        override val loginOnly: Boolean get() = true

    }


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val rowCount: Int get() = 4

    override val itemTitle: String get() = getLocalized("InquiryContract")

    override fun newRowView(): InquiryRowView = ContractInquiryRowView(context)

    override fun onSelectDetail() {
        // With no pair code, the command ends in an empty argument, so the screen opens without a
        // pair.
        Commander.runCommand("open ${NGFXViews.contractInquiry} ${currencyPairCode ?: ""}")
    }

    override fun onSelectRow(index: Int) {
        // A record that is not an APIGetExecList.Row is ignored; an index outside records would
        // throw.
        val row = records[index] as? APIGetExecList.Row ?: return

        val args = Bundle()
        args.putBundle(ArgumentKeys.ROW, row.toBundle())
        // The panel's uniqueID goes in as a string with the CONTRACT_DETAIL target; nothing starts
        // when getThisFragment returns null.
        val intent = RelayActivity.createIntent(context, RelayTarget.CONTRACT_DETAIL, args, uniqueID.toString())
        getThisFragment()?.startActivityForResult(intent, 0)
    }



    override fun getAPI(): API = APIGetExecList(currencyPairCode)
}
