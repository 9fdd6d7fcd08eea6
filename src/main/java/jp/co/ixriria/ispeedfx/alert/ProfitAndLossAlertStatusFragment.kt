/*
 * Lists the profit-and-loss alerts that have fired and lets the user delete one alert or all of
 * them. `onStart` and pull-to-refresh call `refresh`, which sends `APIGetPLAlertSituationList` and
 * remembers the returned invoke id. `onReceiveResult` accepts only the response with that id,
 * replaces `records`, and reloads the list. Both delete paths first ask for confirmation and block
 * the action when `App.isVillage` is set. On success they copy the returned alert count into
 * `App.plAlertBadgeNumber`, post `UpdateAlertEvent` on EventBus, and refresh the list.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.UpdateAlertEvent
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIDelPLAlertSituation
import jp.co.ixriria.ispeedfx.fxapi.APIGetPLAlertSituationList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

import org.greenrobot.eventbus.EventBus

class ProfitAndLossAlertStatusFragment : NGListFragment() {

    override val layoutID = R.layout.fragment_profit_and_loss_alert_status

    override val useFloatingFooter = true
    override val usePullToRefresh = true
    /**
     * Only inserted into the "more" row title; it does not limit how many records are requested or
     * shown.
     */
    private val countInPage = 25

    /**
     * Zero means no list request is awaited. It is reset on stop and after a matching response.
     */
    private var invokeID = 0
    private var isFetched = false
    private val records = mutableListOf<APIGetPLAlertSituationList.Row>()

    // イベント *********************************************************************************
    override fun numberOfRows(): Int =
            if (!isFetched) 0 else if (records.isEmpty()) 1 else this.records.size


    override fun rowLayoutID(index: Int): Int = when {
        // Checked first, so with no records the single row at index 0 uses the no-results layout.
        records.isEmpty() -> R.layout.row_no_results
        index == this.records.size -> R.layout.row_more
        else -> R.layout.row_profit_and_loss_alert_status
    }
    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is MoreRow) {
            row.titleLabel?.text = getString(R.string.fetchMore, countInPage)
        }else if (row is ProfitAndLossAlertStatusRow) {
            val pnlArow = row as ProfitAndLossAlertStatusRow
            pnlArow.record = this.records[index]
            // `occurNumber` is captured when the row is bound, so the click deletes the alert that
            // this row showed at bind time.
            val occurNumber = pnlArow.record?.occurNumber
            pnlArow.removeButton?.let { it.setOnClickListener {
                App.showOkCancelMessage(this.context, "", "MSG_1800".getLocalized()) {
                    if (it) {
                        // Checked only after the user confirms, so the dialog still appears before
                        // the error message.
                        if (App.isVillage) {
                            App.showErrorMessage(this@ProfitAndLossAlertStatusFragment.context, "MSG_2100".getLocalized())
                            return@showOkCancelMessage
                        }

                        // `loginAccount` is force-unwrapped here and in `refresh`, so these paths
                        // throw if no account is logged in.
                        val customerNo = App.loginAccount!!.customerNo
                        APIDelPLAlertSituation(customerNo, occurNumber).invoke {api: API, result: APIResult?, error: String? ->
                            if (error != null) {
                                App.showErrorMessage(this@ProfitAndLossAlertStatusFragment.context, error)
                                return@invoke
                            }

                            // The badge count is read from the first result row only. If that row
                            // is missing or of another type, the badge is left unchanged and no
                            // event is posted.
                            val alertCount = result?.rows?.firstOrNull()?.let {
                                return@let (it as? APIDelPLAlertSituation.Row)?.alertCount
                            }
                            alertCount?.let {
                                App.plAlertBadgeNumber = it
                                EventBus.getDefault().post(UpdateAlertEvent())
                            }

                                // Runs even when no count came back, so the list always reloads
                                // after a successful delete.
                                this@ProfitAndLossAlertStatusFragment.refresh()

                        } // APIDelPLAlertSituation

                    }
                }

            }
            }
        }
    }

    override fun onAppearRow(row: NGListRow, index: Int) {

    }

    // 以降、ほぼ共通 ****************************************************************************************

    // ライフサイクル ***************************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onStart() {
        super.onStart()
        this.refresh()
    }

    override fun onStop() {
        super.onStop()
        // Clearing the id makes a response still in flight fail the id check in `onReceiveResult`,
        // so it does not update a stopped fragment.
        this.invokeID = 0
    }

    // メソッド *********************************************************************************
    private fun refresh() {

        val customerNo = App.loginAccount!!.customerNo
        val invoke = APIGetPLAlertSituationList(customerNo)
        // Overwriting the id means that when refreshes overlap, only the latest request's response
        // is applied.
        this.invokeID = this.invokeAPI(invoke)
    }

    // APIイベント ******************************************************************************

    override fun onReceiveResult(api: API, result: APIResult) {

        super.onReceiveResult(api, result)

        // Responses from older or cancelled requests are ignored here, before pull-to-refresh is
        // ended or any records change.
        if (api.invokeID != this.invokeID) return

        this.endPullToRefresh()

        this.records.clear()

        // Because `index` rises only when a row is added, each insert appends. Result rows of
        // other types are skipped.
        var index = 0
        result.rows.forEach { row ->
            if (row is APIGetPLAlertSituationList.Row) {
                this.records.add(index, row)
                index++
            }
        }

        this.updatedTime = result.time

        this.invokeID = 0

        // Must be set before `reloadData`, because `numberOfRows` reports 0 until it is true.
        this.isFetched = true
        this.reloadData(true)
    }

    // ユーザーイベント *************************************************************************

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        this.finish()
    }

    override fun onPullToRefresh() {
        this.refresh()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

        App.showOkCancelMessage(this.context, "", "MSG_1801".getLocalized()) {

            if (it) {
                if (App.isVillage) {
                    App.showErrorMessage(this@ProfitAndLossAlertStatusFragment.context, "MSG_2100".getLocalized())
                    return@showOkCancelMessage
                }

                val customerNo = App.loginAccount!!.customerNo
                // Built without an occurrence number, unlike the per-row delete; this path is
                // confirmed with the delete-all message.
                val invoke = APIDelPLAlertSituation(customerNo)

                // Only this delete-all path shows a progress indicator. The callback dismisses it
                // before checking for an error, so it closes on failure too.
                this.showProgress()
                invoke.invoke { api: API, result: APIResult?, error: String? ->

                    this.dismissProgress()

                    if (error != null) {
                        App.showErrorMessage(context, error)
                        return@invoke
                    }

                    val alertCount = result?.rows?.firstOrNull()?.let {
                        return@let (it as? APIDelPLAlertSituation.Row)?.alertCount
                    }
                    alertCount?.let {
                        App.plAlertBadgeNumber = it
                        EventBus.getDefault().post(UpdateAlertEvent())
                    }

                        this@ProfitAndLossAlertStatusFragment.refresh()

                } // APIDelPLAlertSituation
            }
        }

    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK))
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(
                BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getString(R.string.allRemove))
        )
    }

    /**
     * Every row, including the no-results row, has the same fixed 50dp height.
     */
    override fun heightForRow(index: Int): Int = 50.dpToPx()

    override fun onSelectRow(index: Int) {
        // Tapping any row leaves this screen for the account view instead of opening an alert
        // detail.
        this.backToTop("open ${ NGFXViews.account }")
    }

}
