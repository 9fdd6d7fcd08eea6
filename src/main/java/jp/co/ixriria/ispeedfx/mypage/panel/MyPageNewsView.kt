/*
 * Shows news headlines in a MyPage panel. start() sends an APIGetNews request and keeps the ID
 * that invokeAPI returns. onReceiveResult() refills records by position in the result and calls
 * reloadRows(). onSetupRow() inflates one NewsRow per stored record, places it and tracks it in
 * readRows. Tapping a row checks for demo and login first, then opens the news body through
 * RelayActivity and turns the headline to the read colour; records and readRows share the same
 * index keys.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetNews
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.market.NewsRecord
import jp.co.ixriria.ispeedfx.market.NewsRow
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class MyPageNewsView : MyPageBaseListView {
    /**
     * Describes this panel's MyPage entry: a localized title, a tracking key, a 2×3 grid size and
     * its layout.
     */
    class Item : MyPageItem() {
        override val title: String
            get() = getLocalized("MyPageNews")
        override val siteCatalyst: String
            get() = "news"

        override val gxSize: Int
            get() = 2
        override val gySize: Int
            get() = 3

        override val layoutID: Int
            get() = R.layout.mypage_item_news
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val rowCount: Int
        get() = 3
    override val itemTitle: String
        get() = getLocalized("MenuNews")
    override val detailLinkTitle: String
        get() = getLocalized("ListTitle")

    override fun needCurrencyPairFilter(): Boolean {
        return false
    }

    /**
     * Row views built by onSetupRow, keyed by record index. onSelectRow recolours a headline
     * through them, and onReceiveResult clears them.
     */
    private val readRows: MutableMap<Int, NewsRow> = mutableMapOf()
    /**
     * News rows from the latest result, keyed by their position in result.rows. Positions whose
     * entry was not an APIGetNews.Row are left absent.
     */
    val records: MutableMap<Int, APIGetNews.Row> = mutableMapOf()
    var invokeID = 0

    override fun start() {
        super.start()
        // start stores the ID returned for this request, and stop resets it to 0.
        invokeID = invokeAPI(APIGetNews())
    }

    override fun stop() {
        super.stop()
        invokeID = 0
    }

    override fun onSetupRow(index: Int, rowRect: Rect) {
        // The tag lets a later setup of the same index find the previous view and replace it, so a
        // second view is not stacked on top.
        val tag = "news_$index"
        // With no record at this index, no row view is created for it, and an earlier one under its
        // tag is removed.
        val row = records[index] ?: run {
            findViewWithTag<View>(tag)?.removeFromParent()
            return
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater?.inflate(R.layout.row_news, null)

        // If the inflated view is not a NewsRow, setup stops here and any earlier view under this
        // tag is kept.
        val newsRow = view as? NewsRow ?: return
        findViewWithTag<View>(tag)?.removeFromParent()
        newsRow.tag = tag
        addView(newsRow)

        readRows[index] = newsRow
        newsRow.onInitRow()
        newsRow.updateSkin()
        newsRow.news = NewsRecord(row)
        // Passes the record's news code, source code string and body date to the read-state
        // lookup, together with the headline label.
        App.database.newsRead_select(
            newsRow.news!!.newsCode,
            newsRow.news!!.source.codeString,
            newsRow.news!!.bodyDate,
            newsRow.headlineLabel!!
        )

        // Even indexes get the even colour and odd indexes the odd one. For example, index 0 is
        // even, 1 is odd and 2 is even again.
        newsRow.setBackgroundColor(
            ContextCompat.getColor(
                newsRow.context, if (index % 2 == 0) R.color.TableViewCellEvenBackgroundColor else R.color.TableViewCellOddBackgroundColor
            )
        )

        // Runs only when the params are FrameLayout.LayoutParams. The row is placed at rowRect's
        // left and top, with rowRect's height and the full width.
        val lp = newsRow.layoutParams as? FrameLayout.LayoutParams
        if (lp != null) {
            lp.leftMargin = rowRect.left
            lp.topMargin = rowRect.top
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = rowRect.height()
            newsRow.layoutParams = lp
        }

        newsRow.listener = object : NGListRow.Listener {
            override fun onSelectRow(sender: NGListRow) {
                // Forwards the captured index rather than the sender, so onSelectRow looks up
                // records by position.
                this@MyPageNewsView.onSelectRow(index)
            }

            override fun onLongPressRow(sender: NGListRow) {
                // do nothing.
            }

            override fun onDeselectCommand(sender: NGListRow) {
                // do nothing.
            }

        }
    }

    override fun onSelectRow(index: Int) {
        val context = context ?: return

        // Checks run in order: demo users only get a message, and users who are not logged in are
        // sent to the login view. Only after both checks is the record read.
        if (App.isDemoLogin()) {
            App.showMessage(context, "", getLocalized("MSG_9007"))
            return
        }

        if (!App.isLogin()) {
            Commander.runCommand(String.format("open %s", NGFXViews.login))
            return
        }

        val row = records[index] ?: return

        val bundle = Bundle()
        // Sends a one-element list with index 0, so the body screen receives only this item.
        bundle.putParcelableArray(ArgumentKeys.LIST, arrayOf(NewsRecord(row)))
        bundle.putInt(ArgumentKeys.INDEX, 0)

        val intent = RelayActivity.createIntent(context, RelayTarget.NEWS_BODY, bundle)
        getThisFragment()?.startActivityForResult(intent, 0)

        // Marks the headline as read right away, if a view exists for this index.
        readRows[index]?.headlineLabel
            ?.setTextColor(ContextCompat.getColor(App.instance, R.color.readTextColor))
    }

    override fun onSelectDetail() {
        Commander.runCommand("open ${NGFXViews.marketNews}")
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Both maps are emptied before refilling, so entries from a longer previous result do not
        // remain.
        readRows.clear()
        records.clear()

        // The loop runs to the larger of the result size and rowCount. With 1 row and rowCount 3,
        // indexes 1 and 2 give null and are skipped. With 10 rows, all 10 are stored.
        val size = Math.max(result.rows.size, rowCount)
        for (index in 0 until size) {
            val row = result.rows.getOrNull(index) as? APIGetNews.Row ?: continue
            records[index] = row
        }

        reloadRows()
    }
}
