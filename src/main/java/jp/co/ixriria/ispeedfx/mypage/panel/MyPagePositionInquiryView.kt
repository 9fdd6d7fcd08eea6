/*
 * Shows open positions for the current currency pair in a MyPage panel built on
 * MyPageBaseInquiryView. This class supplies the APIGetPositionList request,
 * PositionInquiryRowView rows and a filter that accepts only position rows. In the "rs" flavor,
 * onSetupRow recomputes smallSideInquiry after the base setup, checking it against
 * pairCodeSmallSideAmountMap. newRowView copies the value smallSideInquiry holds at the moment it
 * is called. Tapping a row sends that row's bundle and uniqueID to the position detail screen.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.PositionInquiryRowView
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ListHeaderView
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget

class MyPagePositionInquiryView : MyPageBaseInquiryView, ListHeaderView.Listener {

    /**
     * A login-only MyPage entry with a 2×4 grid size.
     */
    class Item : MyPageItem() {
        override val title: String
            get() = getLocalized("MyPagePositionInquiry")
        override val siteCatalyst: String
            get() = "positionInquiry"
        override val gxSize: Int
            get() = 2
        override val gySize: Int
            get() = 4
        override val layoutID: Int
            get() = R.layout.mypage_item_position_inquiry
        override val loginOnly: Boolean
            get() = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val rowCount: Int
        get() = 4
    override val itemTitle: String
        get() = getLocalized("InquiryPosition")
    protected override fun getAPI(): API {
        return APIGetPositionList(currencyPairCode)
    }

    protected override fun newRowView(): InquiryRowView {
        val view = PositionInquiryRowView(context, true)
        // Takes the current value of smallSideInquiry, which is whatever onSetupRow last left
        // there.
        view.smallSide = smallSideInquiry
        return view
    }

    /**
     * Rows that are not position list rows are reported as unavailable.
     */
    protected override fun isAvailableRow(row: BaseRow): Boolean {
        return row is APIGetPositionList.Row
    }

    override fun onSetupRow(index: Int, rowRect: Rect) {
        super.onSetupRow(index, rowRect)

        // Small-side marking only applies to the "rs" flavor
        when (BuildConfig.FLAVOR) {
            "rs" -> {
                // A missing or non-position record returns before smallSideInquiry is touched, so
                // its previous value remains.
                val row = records[index] as? APIGetPositionList.Row ?: return

                // First reset, then set to true when some map entry's key equals the row's pair
                // code and its value equals the row's buySellType. For example, an entry mapping
                // the row's pair to its buy type gives true for a buy row and false for a sell
                // row.
                smallSideInquiry = false
                for ((key, value) in pairCodeSmallSideAmountMap) {
                    if (key == row.currencyPairCode) {
                        if (value == row.buySellType) {
                            smallSideInquiry = true
                        }
                    }
                }
            }
        }
    }

    override fun onSelectDetail() {
        // When currencyPairCode is null, an empty string is used, so the command names only the
        // view.
        Commander.runCommand(
            String.format(
                "open %s %s", NGFXViews.positionInquiry, currencyPairCode ?: ""
            )
        )
    }

    override fun onSelectRow(index: Int) {
        // Nothing happens for a missing index or a record that is not a position row.
        val row = records[index] as? APIGetPositionList.Row ?: return
        val bundle = Bundle()
        bundle.putBundle(ArgumentKeys.ROW, row.toBundle())

        val uniqueID = uniqueID
        // uniqueID is passed to the intent as its string form.
        val intent = RelayActivity.createIntent(context, RelayTarget.POSITION_DETAIL, bundle, uniqueID.toString())
        getThisFragment()?.startActivityForResult(intent, 0)
    }
}
