/*
 * Lists profit-and-loss figures per period for a chosen term and currency pair. Member logins load
 * the figures from the server, and demo logins use a fixed sample list. onStart reads the term and
 * pair from the arguments and calls startAPI, which cancels any running requests and then fires a
 * system-data request and a profit-and-loss request. onReceiveResult tells the two replies apart
 * by invoke ID: one sets the updated time, the other replaces the row list. That list backs the
 * row count, row setup and row taps. Pull-to-refresh or a target-change event reissues the
 * requests.
 */
package jp.co.ixriria.ispeedfx.account

import android.os.Bundle
import android.view.View

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPLInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetSystemData
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

import org.greenrobot.eventbus.Subscribe

class ProfitAndLossInformationFragment : NGListFragment() {

    /**
     * IDs returned by invokeAPI. A value of 0 means no request is active; stopAPI resets to it,
     * and onReceiveResult matches api.invokeID against these.
     */
    var systemDataInvokeID = 0
    var profitAndLossInvokeID = 0

    var apiProfitAndLoss: APIGetPLInfo? = null
    var apiGetSystemData: APIGetSystemData? = null

    /**
     * 1 is day, 2 week, 3 month and 4 year. The value chooses both the term sent to the server and
     * the date format produced by convBasicDate.
     */
    var termTypeCode = 1
    /**
     * 0 or null both mean all pairs. startAPI turns 0 into null before building the request.
     */
    var currencyPairCode: Int? = 0


    /**
     * Holds APIGetPLInfo.Row items after a member load, or PLInfoDemoDummyRow items in demo mode.
     * onSetupRow picks its cast from the current login kind, so the contents must match that kind.
     */
    var getPLInfoRecords = listOf<BaseRow>()

    override val layoutID: Int = R.layout.fragment_generic_list_wo_toolbar
    override val useFloatingFooter = true
    override val usePullToRefresh = true

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_profit_and_loss_information
    }

    override fun heightForRow(index: Int): Int {
        return 42.dpToPx()
    }

    override fun numberOfRows(): Int {
        return getPLInfoRecords.size
    }

    /**
     * Re-runs the same requests with the current term and pair.
     */
    override fun onPullToRefresh() {
        super.onPullToRefresh()
        startAPI()
    }

    /**
     * In demo mode only the date and the two totals are shown. With neither a member nor a demo
     * login, the row is left untouched.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        val profitAndLossInformationRow = row as? ProfitAndLossInformationRow

        if (App.isMemberLogin().not()) {
            if (App.isDemoLogin()) {
                val plInfoDemoDummyRow = getPLInfoRecords[index] as PLInfoDemoDummyRow
                val basicDate = plInfoDemoDummyRow.basicDate.convBasicDate(termTypeCode)
                val realPL = plInfoDemoDummyRow.realPL
                val swapPL = plInfoDemoDummyRow.swapPL

                profitAndLossInformationRow?.set(basicDate, realPL, swapPL)
            }
            return
        }

        val plInfoRow = getPLInfoRecords[index] as APIGetPLInfo.Row
        val basicDate = plInfoRow.basicDate.convBasicDate(termTypeCode)
        val realPL = plInfoRow.realPL
        val swapPL = plInfoRow.swapPL
        profitAndLossInformationRow?.set(basicDate,realPL, swapPL)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The arguments are read on every start. If PLTermMODE is absent, nothing is loaded and
        // the pair argument is ignored. An unrecognised term string keeps the current term code.
        val termdisp = arguments?.get("PLTermMODE") as String?
        val currencyPairValue = arguments?.get("PLCurrencyPairValue") as Int?

        termdisp?.let {
            when (it) {
                "day"   -> termTypeCode = 1
                "week"  -> termTypeCode = 2
                "month" -> termTypeCode = 3
                "year"  -> termTypeCode = 4
            }

            currencyPairCode = currencyPairValue
            startAPI()

        }

    }

    override fun onPause() {
        super.onPause()
        // The fragment removes itself whenever it pauses, so leaving the screen discards this
        // instance and its loaded rows.
        parentFragmentManager.beginTransaction().remove(this@ProfitAndLossInformationFragment).commit()
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)
        // Demo rows are not APIGetPLInfo.Row, so a tap in demo mode returns without opening the
        // dialog.
        val plInfoRow = getPLInfoRecords[index] as? APIGetPLInfo.Row ?: return

        val date = plInfoRow.basicDate.convBasicDate(termTypeCode)
        val currency = when{
            // A null or 0 code shows the localised "All". A positive code uses the symbol's name,
            // falling back to "All" when Symbols has no entry for it.
            currencyPairCode?: 0 > 0 -> {
                Symbols.symbols[currencyPairCode]?.name ?: "All".getLocalized()
            }
            else -> "All".getLocalized()
        }

        val args = Bundle().apply {
            putString("Date", date)
            putString("CurrencyPair", currency)

            putDouble("RealPL", plInfoRow.realPL)
            putDouble("SwapPL", plInfoRow.swapPL)
            putDouble("CloseProfit", plInfoRow.closeProfit)
            putDouble("MaxProfit", plInfoRow.maxProfit)
            putDouble("AverageProfit", plInfoRow.averageProfit)
            putDouble("ContractQuantityProfit", plInfoRow.contractQuantityProfit)
            putDouble("ContractNumberProfit", plInfoRow.contractNumberProfit)
            putDouble("SwapProfit", plInfoRow.swapProfit)
            putDouble("CloseLoss", plInfoRow.closeLoss)
            putDouble("MaxLoss", plInfoRow.maxLoss)
            putDouble("AverageLoss", plInfoRow.averageLoss)
            putDouble("ContractQuantityLoss", plInfoRow.contractQuantityLoss)
            putDouble("ContractNumberLoss", plInfoRow.contractNumberLoss)
            putDouble("SwapLoss", plInfoRow.swapLoss)
        }
        val dialog = ProfitAndLossInformationDialogFragment()

        dialog.apply {
            arguments = args
        }.show(childFragmentManager, "PlInfoDialog")

    }

    /**
     * Expects a string of at least eight characters in yyyyMMdd form, and a shorter one makes
     * substring throw. For example, "20211224" gives "2021/12/24" for codes 1 and 2, "2021/12" for
     * 3, "2021" for 4, and an empty string for any other code.
     */
    private fun String.convBasicDate(termCode: Int): String {
        val year = this.substring(0, 4)
        val month = this.substring(4, 6)
        val day = this.substring(6, 8)

        return when (termCode) {
            1 -> "$year/$month/$day"
            2 -> "$year/$month/$day"
            3 -> "$year/$month"
            4 -> year
            else -> ""
        }
    }

    private fun startAPI() {
        if (App.isMemberLogin()) {
            // Earlier requests are stopped first, so a late reply from them cannot overwrite the
            // new results.
            stopAPI()

            if(currencyPairCode != null){
                if(currencyPairCode == 0 ) {
                    currencyPairCode = null
                }
            }

            apiGetSystemData = APIGetSystemData()
            apiProfitAndLoss = APIGetPLInfo(App.loginAccount!!.customerNo,termTypeCode,currencyPairCode)

            // Both requests run at once. onReceiveResult routes the replies by ID, so their
            // arrival order does not matter.
            systemDataInvokeID = apiGetSystemData?.let { invokeAPI(it) }!!
            profitAndLossInvokeID = apiProfitAndLoss?.let { invokeAPI(it) }!!

        } else if (App.isDemoLogin()) {
            // Demo mode makes no network call. The list is replaced with the fixed sample rows and
            // the refresh indicator is ended right away.
            getPLInfoRecords = setDemoDummyRow()
            endPullToRefresh()
            reloadData(true)
        }
    }

    private fun stopAPI() {
        apiGetSystemData?.stop()
        apiGetSystemData = null
        stopAPI(systemDataInvokeID)
        systemDataInvokeID = 0

        apiProfitAndLoss?.stop()
        apiProfitAndLoss = null
        stopAPI(profitAndLossInvokeID)
        profitAndLossInvokeID = 0
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // A failure from either request ends the refresh, hides the progress indicator and shows
        // the error. The existing row list is kept.
        if (result.resultCode != APIResultCode.SUCCESS) {
            endPullToRefresh()
            dismissProgress()
            App.showErrorMessage(App.context, result.errorMessage())
            return
        }

        when (api.invokeID) {
            systemDataInvokeID -> {
                (result.rows.first() as? APIGetSystemData.Row)?.let {
                    updatedTime = it.time
                }
            }
            profitAndLossInvokeID -> {
                // The progress indicator is dismissed only on this reply, not on the system-data
                // reply.
                getPLInfoRecords = result.rows
                endPullToRefresh()
                reloadData(true)
                dismissProgress()
            }

        }

    }

    @Subscribe
    fun onEvent(ev: ProfitAndLossInfoTargetChangeEvent) {
        // An unknown term string leaves the current term code unchanged.
        termTypeCode = when (ev.termType) {

            "day" -> 1
            "week" -> 2
            "month" -> 3
            "year" -> 4
            else -> termTypeCode
        }
        if(ev.currencyPairCode != -1)currencyPairCode = ev.currencyPairCode // -1 のときは現在の通貨ペアを維持する

        // Reloads at once, even when the event changed neither the term nor the pair.
        startAPI()
    }

    /**
     * Builds nine fixed rows, newest first, with dates in the yyyyMMdd form that convBasicDate
     * needs. Only the date and the two totals are set; every other field stays 0.0.
     */
    private fun setDemoDummyRow(): List<BaseRow> {
        val demoList = mutableListOf<BaseRow>()

        PLInfoDemoDummyRow().apply {
            basicDate = "20211224"
            realPL = 118390.0
            swapPL = 9390.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211223"
            realPL = 95390.0
            swapPL = 6390.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211222"
            realPL = 0.0
            swapPL = 0.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211221"
            realPL = -2590.0
            swapPL = -65.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211220"
            realPL = 0.0
            swapPL = 123.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211217"
            realPL = 4567.0
            swapPL = -89.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211216"
            realPL = 246.0
            swapPL = 0.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211215"
            realPL = -2590.0
            swapPL = 88.0
        }.also {
            demoList.add(it)
        }
        PLInfoDemoDummyRow().apply {
            basicDate = "20211214"
            realPL = 0.0
            swapPL = 0.0
        }.also {
            demoList.add(it)
        }

        return demoList
    }

    /**
     * Sample row with the same fields as the server row. onSetupRow reads only basicDate, realPL
     * and swapPL.
     */
    class PLInfoDemoDummyRow : BaseRow(){
        var basicDate = ""
        var realPL = 0.0
        var swapPL = 0.0
        var closeProfit = 0.0
        var maxProfit = 0.0
        var averageProfit = 0.0
        var contractQuantityProfit = 0.0
        var contractNumberProfit = 0.0
        var swapProfit = 0.0
        var closeLoss = 0.0
        var maxLoss = 0.0
        var averageLoss = 0.0
        var contractQuantityLoss = 0.0
        var contractNumberLoss = 0.0
        var swapLoss = 0.0
    }

    /**
     * Delivered through the event bus to onEvent. termType is expected to be day, week, month or
     * year, and a currencyPairCode of -1 keeps the current pair.
     */
    class ProfitAndLossInfoTargetChangeEvent(val currencyPairCode: Int, val termType: String)
}
