/*
 * Shows a paged list of triggered rate alerts with pull-to-refresh, single and bulk deletion, and
 * navigation to a chart. refresh() starts the first page and requestMore() asks for the page after
 * the last record. Both store the request id in invokeID, and onReceiveResult uses that id to drop
 * stale responses. isFirst decides whether a response replaces or extends records. numberOfRows,
 * rowLayoutID and onAppearRow all read records.size, so the extra "more" row sits at index
 * records.size only while hasMore is set.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.UpdateAlertEvent
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIDelAlertSituation
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSituationList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import org.greenrobot.eventbus.EventBus
import androidx.lifecycle.ViewModelProviders
import kotlin.math.min

class AlertStatusFragment : NGListFragment() {
    override val layoutID: Int get() {
        return R.layout.fragment_rate_alert_status
    }

    override val useFloatingFooter: Boolean get() {
        return true
    }

    override val usePullToRefresh: Boolean get() {
        return true
    }

    /**
     * Page size: at most this many rows are kept per response. It also fills the "fetch more"
     * label.
     */
    private val countInPage = 25
    private val records = ArrayList<APIGetAlertSituationList.Row>()

    /**
     * Id of the request whose response is awaited; 0 after a response is handled or the screen
     * stops.
     */
    private var invokeID = 0
    private var isFetched = false
    private var isFirst = false

    private var hasMore = false

    /**
     * Nothing is shown before the first response. An empty list gets one no-results row. Otherwise
     * one extra row is added for "more" when hasMore is set, so 25 records with hasMore give 26
     * rows.
     */
    override fun numberOfRows(): Int {
        if (!isFetched) return 0
        if (records.isEmpty()) return 1
        return when (hasMore) {
            true -> records.size + 1
            else -> records.size
        }
    }

    /**
     * Index records.size only exists as a row when hasMore is set, so it maps to the "more"
     * layout.
     */
    override fun rowLayoutID(index: Int): Int {
        return when {
            records.isEmpty() -> R.layout.row_no_results
            index == records.size -> R.layout.row_more
            else -> R.layout.row_alert_status
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is MoreRow) {
            row.titleLabel?.text = getString(R.string.fetchMore, countInPage)
        } else if (row is AlertStatusRow) {
            val record = records.getOrNull(index) ?: return
            row.record = record

            // Captured when the row is set up, so the delete request targets the record bound at
            // that moment.
            val occurredNumber = row.record?.occuredNumber
            row.removeButton?.setOnClickListener {
                App.showOkCancelMessage(context, "", getLocalized("MSG_1800")) { positive ->
                    if (positive) {
                        // In this mode an error is shown and no delete request is sent.
                        if (App.isVillage) {
                            App.showErrorMessage(context, getLocalized("MSG_2100"))
                            return@showOkCancelMessage
                        }

                        APIDelAlertSituation(occurredNumber).invoke { _, result, error ->
                            if (error != null) {
                                App.showErrorMessage(context, error)
                                return@invoke
                            }

                            (result?.rows?.firstOrNull() as? APIDelAlertSituation.Row)?.alertCount?.let {
                                App.rateAlertBadgeNumber = it
                                EventBus.getDefault().post(UpdateAlertEvent())
                            }
                            refresh()
                        }
                    }
                }
            }
        }
    }

    /**
     * Scrolling the "more" row into view triggers loading the next page.
     */
    override fun onAppearRow(row: NGListRow, index: Int) {
        if (!hasMore) return
        if (index == records.size) requestMore()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        refresh()
    }

    override fun onStop() {
        super.onStop()
        // Responses to earlier requests no longer match in onReceiveResult unless their own id is
        // 0, so they are ignored.
        invokeID = 0
    }

    /**
     * isFirst makes the next matching response clear records before adding, so the list restarts
     * at page one.
     */
    private fun refresh() {
        invokeID = invokeAPI(APIGetAlertSituationList())
        isFirst = true
    }

    private fun requestMore() {
        // With no records there is no anchor for the next page, and no request is sent.
        val lastRecord = records.lastOrNull() ?: return
        invokeID = invokeAPI(APIGetAlertSituationList(lastRecord.occuredNumber))
        isFirst = false
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        // Responses for other or superseded requests are passed to the superclass only.
        if (api.invokeID != invokeID) return

        endPullToRefresh()

        // More rows than a page means another page can be fetched; only a page's worth is kept
        hasMore = (result.rows.size > countInPage)
        if (isFirst) records.clear()
        // Caps the copy at one page: 26 rows give indices 0 to 24, and 0 rows give an empty range.
        // Rows of another type are skipped.
        val maxIndex = min(result.rows.size, countInPage)
        (0..(maxIndex - 1)).forEach {
            (result.rows[it] as? APIGetAlertSituationList.Row)?.let { parsed ->
                records.add(parsed)
            }
        }

        updatedTime = result.time
        invokeID = 0
        isFetched = true
        reloadData(true)
    }

    /**
     * Runs the same confirm, mode check, delete and badge update as the per-row button. Here the
     * request carries no occurred number, and a progress indicator stays up until the callback.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        App.showOkCancelMessage(context, "", getLocalized("MSG_1801")) { positive ->
            if (positive) {
                if (App.isVillage) {
                    App.showErrorMessage(context, getLocalized("MSG_2100"))
                    return@showOkCancelMessage
                }

                val api = APIDelAlertSituation()
                showProgress()
                api.invoke { _, result, error ->
                    dismissProgress()
                    if (error != null) {
                        App.showErrorMessage(context, error)
                        return@invoke
                    }

                    (result?.rows?.firstOrNull() as? APIDelAlertSituation.Row)?.alertCount?.let {
                        App.rateAlertBadgeNumber = it
                        EventBus.getDefault().post(UpdateAlertEvent())
                    }
                    refresh()
                }
            }
        }
    }

    /**
     * The chart period comes from the activity-scoped SingleChartModel and becomes the text "null"
     * when there is no activity.
     */
    override fun onSelectRow(index: Int) {
        val model = activity?.let {
            ViewModelProviders.of(it).get(SingleChartModel::class.java)
        }

        val record = records.getOrNull(index) ?: return
        // Any code other than BID opens the chart on ASK.
        val objectToUpdate = when (record.bidAsk) {
            BidAskCode.BID -> BidAsk.BID
            else -> BidAsk.ASK
        }
        // For example "open <singleChart> <pair> <period> BID", handed to backToTop.
        val command = "open ${NGFXViews.singleChart} ${record.currencyPairCode} ${model?.period} $objectToUpdate"
        backToTop(command)
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }

    override fun heightForRow(index: Int): Int {
        return 50.dpToPx()
    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> = listOf(
            NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK))

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> = listOf(
            NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getString(R.string.allRemove)))

    override fun onPullToRefresh() {
        refresh()
    }
}
