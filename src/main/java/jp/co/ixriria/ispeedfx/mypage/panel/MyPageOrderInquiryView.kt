/*
 * Shows the order history for the current currency pair in a MyPage panel built on
 * MyPageBaseInquiryView. This class supplies the APIGetOrderHistory request and the
 * OrderInquiryRowView row type. Tapping a row bundles that row and sends it, with uniqueID, to the
 * order detail screen through RelayActivity. The detail link opens the full order inquiry view for
 * the same pair.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.OrderInquiryRowView
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class MyPageOrderInquiryView : MyPageBaseInquiryView {

    /**
     * A login-only MyPage entry with a 2×4 grid size.
     */
    class Item : MyPageItem() {
        override val title: String
            get() = getLocalized("MyPageOrderInquiry")
        override val siteCatalyst: String
            get() = "orderInquiry"
        override val gxSize: Int
            get() = 2
        override val gySize: Int
            get() = 4
        override val layoutID: Int
            get() = R.layout.mypage_item_order_inquiry
        override val loginOnly: Boolean
            get() = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val rowCount: Int
        get() = 4
    override val itemTitle: String
        get() = getLocalized("InquiryOrder")
    protected override fun getAPI(): API {
        // The request uses whatever currencyPairCode holds when getAPI is called.
        return APIGetOrderHistory(currencyPairCode)
    }
    protected override fun newRowView(): InquiryRowView {
        return OrderInquiryRowView(context)
    }

    override fun onSelectDetail() {
        // When currencyPairCode is null, an empty string is used, so the command names only the
        // view.
        Commander.runCommand(
            String.format(
                "open %s %s", NGFXViews.orderInquiry, currencyPairCode ?: ""
            )
        )
    }

    override fun onSelectRow(index: Int) {
        // Nothing happens for a missing index or a record that is not an order history row.
        val row = records[index] as? APIGetOrderHistory.Row ?: return
        val bundle = Bundle()
        bundle.putBundle(ArgumentKeys.ROW, row.toBundle())

        val uniqueID = uniqueID
        // uniqueID is passed to the intent as its string form.
        val intent = RelayActivity.createIntent(context, RelayTarget.ORDER_DETAIL, bundle, uniqueID.toString())
        getThisFragment()?.startActivityForResult(intent, 0)
    }
}
