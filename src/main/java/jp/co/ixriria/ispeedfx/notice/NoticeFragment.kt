/*
 * Lists notices in pages of up to 25 and opens the tapped one in NoticeBodyFragment. The first
 * fetch happens on start. A More row at the end of the list requests the next page, using the last
 * notice's number as the starting point. Pull-to-refresh, and a RESULT_OK from the body screen,
 * reload the list from the first page. The invokeID and isFirst fields decide whether a response
 * is ignored, replaces the list or is appended to it.
 */
package jp.co.ixriria.ispeedfx.notice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetInfoList
import jp.co.ixriria.ispeedfx.fxapi.toSaveString
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ReadStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import kotlin.math.min

private const val TAG = "NoticeFragment"

class NoticeFragment : NGListFragment() {

    /**
     * Page size. A response with more rows than this means another page exists, and only this many
     * rows are kept.
     */
    private val countInPage = 25

    private val records = mutableListOf<APIGetInfoList.Row>()
    private var invokeID = 0
    /**
     * True for a request from refresh, whose result replaces records. False for a More request,
     * whose result is appended.
     */
    private var isFirst = false
    private var hasMore = false
    /**
     * False until the first response arrives. Until then the list shows no rows and onStart keeps
     * fetching.
     */
    private var isFetched = false

    override val layoutID: Int get() = R.layout.fragment_generic_list

    override val useFloatingFooter: Boolean get() = true
    override val usePullToRefresh: Boolean get() = true
    /**
     * After a fetch with no notices, one row shows the no-results layout. With 25 notices and
     * hasMore set, there are 26 rows, and the last one is the More row.
     */
    override fun numberOfRows() : Int {
        if (!isFetched) {
            return 0
        }

        if (records.isEmpty()) {
            return 1
        }

        return if (hasMore) records.size + 1 else records.size
    }

    override fun rowLayoutID(index: Int) : Int {
        return if (records.isEmpty()) {
            R.layout.row_no_results
        } else if (index == records.size) {
            R.layout.row_more
        } else {
            R.layout.row_notice
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteCatalyst.shared?.track("menu:info", "menu")
    }

    override fun onStart() {
        super.onStart()
        if (!isFetched) {
            refresh()
        }
    }

    override fun onStop() {
        super.onStop()
        invokeID = 0
    }

    override fun onSetupRow(row: NGListRow, index: Int)
    {
        if (row is MoreRow) {
            row.titleLabel?.text = getString(R.string.fetchMore, countInPage)
            return
        }

        if (row is NoticeRow) {
            val info = records.getOrNull(index) ?: return
            row.titleLabel?.text = info.headLine
            row.optionLabel?.text = info.update.toStringYMDHM()
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the mark is
            // shown.
            row.unreadLabel?.visibility = if (info.unreadFlag == ReadStatusCode.UNREAD) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }


            return
        }
    }

    override fun onAppearRow(row: NGListRow, index: Int) {
        // Showing the More row is what loads the next page.
        if (hasMore && index == records.size) {
            requestMore()
        }
    }

    override fun onSelectRow(index: Int) {
        val activity = context ?: return
        // An index outside records, such as the More row or the no-results row, opens nothing.
        records.getOrNull(index) ?: return

        val bundle = Bundle()
        val list = records.map {
            it.toSaveString()
        }

        // With 300 records and index 150, left is 50, newIndex becomes 100 and right is 251, so
        // 201 rows are passed. With 40 records and index 30, left is clamped to 0 and right to 40.
        val last = list.size - 1
        var newIndex = index

        // 前に 100 件までを含めて、後に 100 件までを含める

        var left = newIndex - 100
        var right = newIndex + 100 + 1
        // When the window starts after 0, the index is shifted so it still points at the same
        // notice within the sublist.
        if (left < 0) {
            left = 0
        } else {
            val tmp = left
            newIndex -= tmp
        }

        // When right would run past the last element, the window ends at the end of the list.
        if (right > last) {
            right = list.size
        }

        val tmp = list.subList(left, right)
        // The rows are copied into a new ArrayList because putStringArrayList takes an ArrayList.
        val copied = ArrayList<String>()
        copied.addAll(tmp)

        bundle.putStringArrayList(ArgumentKeys.LIST, copied)
        bundle.putInt(ArgumentKeys.INDEX, newIndex)
        val intent = RelayActivity.createIntent(activity, RelayTarget.NOTICE_BODY, bundle)
        // The result arrives in onActivityResult, where RESULT_OK triggers a reload.
        startActivityForResult(intent, 0)
    }

    override fun titleType() = TitleType.TEXT
    override fun titleText() = getLocalized("Notice")

    private fun refresh() {
        invokeID = invokeAPI(APIGetInfoList(TradeChannelCode.SMART_PHONE))
        isFirst = true
    }

    private fun requestMore() {
        val info = records.lastOrNull() ?: return
        // The last loaded notice number tells the server where the next page starts.
        val tmp = APIGetInfoList(TradeChannelCode.SMART_PHONE, informationNumber = info.informationNo)
        invokeID = invokeAPI(tmp)
        isFirst = false
    }

    override fun onError(api: API, error: String) {
        showErrorMessage(error)
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        if (api.invokeID != invokeID) {
            return
        }

        // For example, 26 rows returned gives hasMore true, and only the first 25 are added.
        hasMore = result.rows.size > countInPage
        if (isFirst) {
            records.clear()
        }

        val maxIndex = min(result.rows.size, countInPage)
        for (i in 0 until maxIndex) {
            // Rows that are not info-list rows are skipped.
            val list = result.rows[i] as? APIGetInfoList.Row ?: continue
            records.add(list)
        }

        updatedTime = result.time
        isFetched = true
        endPullToRefresh()
        reloadData(true)
    }

    override fun onPullToRefresh() {
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }

    override fun enableBackNavigation() = true
}
