/*
 * A two-by-three My Page panel lists position summary rows for a currency pair and shows their
 * total floating profit or loss in a separate label. setup looks up the three total labels and
 * fills them with placeholder values. The base inquiry view uses getAPI to request
 * APIGetPositionSummary, then calls onPostHandleResult, which sums every row's floatingPLBook into
 * that label. onSetupRow sets the shared smallSideSummary flag, and newRowView copies it into each
 * new PositionSummaryRowView. Tapping a row runs a command that opens the position inquiry for
 * that row's pair and side.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.inquiry.PositionSummaryRowView
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.NGFXViews

class MyPagePositionSummaryView : MyPageBaseInquiryView {

    /**
     * Grid entry for this panel: it takes 2 by 3 cells, inflates mypage_item_position_summary and
     * is offered only when logged in.
     */
    class Item : MyPageItem() {

        override val title: String
            get() = "MyPagePositionSummary".localized

        override val siteCatalyst: String
            get() = "positionSummary"

        override val gxSize: Int
            get() = 2
        override val gySize: Int
            get() = 3
        override val layoutID: Int
            get() = R.layout.mypage_item_position_summary
        override val loginOnly: Boolean
            get() = true
    }

    var plTitleLabel: TextView? = null
    var plLabel: TextView? = null
    var plUnitLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    public override fun setup() {
        super.setup()

        plTitleLabel = findViewById<View>(R.id.pl_title) as TextView?
        plLabel = findViewById<View>(R.id.pl) as TextView?
        plUnitLabel = findViewById<View>(R.id.pl_unit) as TextView?

        plTitleLabel?.text = "TotalPL".localized
        // Until a result arrives, the total reads as the illegal-value placeholder in the neutral
        // color.
        plLabel?.text = illegalValueString
        plUnitLabel?.text = Def.BOOK_CCY_NAME

        plTitleLabel?.setTextColor(Skin.basic)
        plLabel?.setTextColor(Skin.neutral)
        plUnitLabel?.setTextColor(Skin.basic)
    }

    public override fun onSetupRow(row: Int, rect: Rect) {
        super.onSetupRow(row, rect)
        // Raising pl_area while row 0 is set up puts the total area above its sibling views in
        // drawing order.
        if (row == 0) {
            this.findViewById<View>(R.id.pl_area)?.bringToFront()
        }
        // The subject is the constant "hk", so this branch runs for every row.
        when ("hk") {
            "hk", "rs" -> {
                val apiRow = records[row] as? APIGetPositionSummary.Row ?: return
                // The flag is reset first so a previous row's match does not carry over. It
                // becomes true if any map entry has both this row's pair code and its buy/sell
                // type.
                smallSideSummary = false
                for (i in pairCodeSmallSideAmountMap.entries) {
                    if (i.key == apiRow.currencyPairCode && i.value == apiRow.buySellType) {
                        smallSideSummary = true
                    }
                }
            }
        }
    }

    public override fun onSelectRow(row: Int) {
        // Rows that are not APIGetPositionSummary.Row are ignored; otherwise the command carries
        // the view name, pair code and side code separated by spaces.
        val apiRow = records[row] as? APIGetPositionSummary.Row ?: return
        Commander.runCommand("open " + NGFXViews.positionInquiry + " " + apiRow.currencyPairCode + " " + apiRow.buySellType.codeString, context)
    }

    protected override fun onPostHandleResult(result: APIResult) {

        val rows = result.rows

        // A null row list leaves the total at 0.0. For example, rows of 1200.0 and -200.0 give
        // 1000.0.
        var totalPL = 0.0
        if (rows != null) {
            val apiRows = rows as List<APIGetPositionSummary.Row>?

            for (row in apiRows!!) {
                totalPL += row.floatingPLBook
            }
        }

        // A total of exactly 0.0 shows the placeholder, whether it came from no rows or from rows
        // that cancel out. setPLColor still colors the label from the signed total.
        plLabel?.text = if (totalPL == 0.0) illegalValueString else totalPL.comma
        plLabel?.setPLColor(totalPL)
    }

    override val itemTitle: String
        get() {

            // Reading the title also resizes titleLabel. It is set to one line, and its width is
            // 2.4 times panelHeaderHeight passed through dpToPx, so a 40 header gives 96 before
            // conversion.
            val lp = titleLabel?.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.width = (panelHeaderHeight * 2.4).toInt().dpToPx()
                titleLabel?.layoutParams = lp
                titleLabel?.maxLines = 1
            }

            titleLabel?.let {
                // Text auto-sizes uniformly between 2 and 200 px in 1 px steps to fit the fixed
                // width.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 2, 200, 1, TypedValue.COMPLEX_UNIT_PX)
            }

            return "InquiryPositionSummary".localized
        }

    /**
     * This panel has no detail link: the title is empty and onSelectDetail does nothing.
     */
    override val detailLinkTitle: String
        get() = ""

    protected override fun getAPI(): API =
        APIGetPositionSummary(currencyPairCode)

    /**
     * Three rows are shown.
     */
    override val rowCount: Int
        get() = 3

    protected override fun newRowView(): InquiryRowView {
        val rowView = PositionSummaryRowView(context, true)
        rowView.smallSide = smallSideSummary
        return rowView
    }

    public override fun onSelectDetail() {}
}
