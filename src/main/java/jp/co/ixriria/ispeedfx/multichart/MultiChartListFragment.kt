/*
 * A list screen of mini charts, one row per configuration in a MultiChartModel that is loaded from
 * and saved back to the global store. onStart starts chart API requests and onStop stops them.
 * Each result is checked against the invoke IDs from the current start, appended to one
 * ChartDataManager, and then pushed into every visible row whose config matches it. Row taps and
 * row commands open the single chart, order or AS speed screens. Results from the config screen
 * and from the all-period dialog change the model, save it, reload the list and restart the
 * requests. Analytics are sent on start and after bulk changes.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.ViewModelProviders
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class MultiChartListFragment : NGListFragment(), MultiChartListRow.ChartRowListener {

    lateinit var model: MultiChartModel
    var isEditing : Boolean = false

    private val commands = arrayOf("NewOrder".localized, "PositionOrSettlementOrder".localized, "ASSpeed".localized, "Chart".localized)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same store key is used by every save in this fragment, so edits made here are seen
        // the next time the screen is created.
        model = MultiChartModel().also { it.loadFromGlobalStore(StoreKeys.MULTICHART_LIST) }
    }

    override val layoutID: Int get() = R.layout.fragment_generic_list_wo_toolbar

    override val noStripeColors: Boolean get() = true

    override val useFloatingFooter: Boolean get() {
        return true
    }

    override fun onStart() {
        super.onStart()
        startAPI()
        trackChartList()
        // A saved scroll offset is applied 100 ms later, after the rows exist, and then cleared so
        // it is restored only once.
        App.multiChartListPosition?.let { scrollY ->
            Handler().postDelayed({
                ngListView?.scrollTo(0, scrollY)
                App.multiChartListPosition = null
                App.multiChartListPositionTemp = null
            }, 100)
        }

    }

    override fun onStop() {
        super.onStop()
        stopAPI()
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        val row = row as? MultiChartListRow ?: return
        row.chartRowListener = this

        // The config is looked up again when the delay ends. If the list has shrunk by then,
        // getOrNull yields null and the row is left without a config.
        Handler().postDelayed({
            val rec = model.items.getOrNull(index) ?: return@postDelayed
            row.config = rec
        }, 100)
    }

    override fun rowLayoutID(index: Int): Int = R.layout.row_multichart_list
    override fun numberOfRows(): Int = model.items.size
    override fun heightForRow(index: Int): Int = dpToPx(176)
    /**
     * Every row offers the same four commands, and their indices 0 to 3 are the branches handled
     * in onSelectCommand.
     */
    override fun commandList(index: Int): Array<String>? = commands

    override fun onSelectRow(index: Int) {
        val config = model.items.getOrNull(index) ?: return

        // The activity-scoped SingleChartModel receives this fragment's chart data, so the opened
        // chart can use what this list has already received.
        ViewModelProviders.of(requireActivity()).get(SingleChartModel::class.java).chartData.replaceData(chartDataManager)

        val command = "open ${NGFXViews.singleChart} ${config.currencyPairCode} ${config.period} ${config.bidAsk}"
        Commander.runCommand(command, context)

        App.multiChartPagePositionTemp = null
        // The current scroll offset is kept so the list can be returned to the same place later.
        App.multiChartListPositionTemp = ngListView?.scrollY
    }

    override fun onSelectCommand(index: Int, commandIndex: Int) {
        // Without login, every command except index 3 (Chart) opens the login screen instead.
        if ((!App.isLogin()) && commandIndex != 3) {
            Commander.runCommand("open ${NGFXViews.login}")
            return
        }
        val config = model.items.getOrNull(index) ?: return
        when (commandIndex) {
            0 -> {
                val command = "open ${NGFXViews.newStreaming} ${config.currencyPairCode}"
                Commander.runCommand(command)
            }
            1 -> {
                openSettlementOrder(config.currencyPairCode)
            }
            2 -> {
                ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java).chartData.replaceData(chartDataManager)

                val command = "open ${NGFXViews.asSpeed} ${config.currencyPairCode} ${config.period} ${config.bidAsk}"
                Commander.runCommand(command)
            }
            3 -> {
                onSelectRow(index)
            }
        }
    }

    override fun leftBarButtons(): List<BarButtonDefinition>? {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
        )
    }

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "SetPeriodAll".localized)
        )
    }


    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {

        val context = context ?: return

        val args = Bundle().also {
            it.putParcelable(ArgumentKeys.MODEL, model)
        }

        // Request code 0. The edited model comes back through onRelayResult.
        val request = 0
        startActivityForResult(RelayActivity.createIntent(context, RelayTarget.CHART_LIST_CONFIG, args), request)
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

        // 全銘柄の期間まとめて変更 ダイアログ表示

        onTapAllPeriodButton()
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        var args = result ?: return
        // The whole model is replaced by the one returned from the config screen. If the result
        // holds no model, the old one is kept and nothing is reloaded.
        model = args.getParcelable(ArgumentKeys.MODEL) ?: return
        model.saveToGlobalStore(StoreKeys.MULTICHART_LIST)

        reloadData()
        startAPI()
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)
        val result = result  ?: return

            // The !! means a dialog result without a target throws here, for any tag.
            val target = result.getParcelable<TargetSelectorFragment.Target>(ArgumentKeys.TARGET)!!
            when (tag) {
                "allPeriod" -> {
                    allTogetherSettings(target)
                    changeComplete()
                }
            }

    }

    //
    // # Private Functions
    //
    private fun onTapAllPeriodButton() { // ダイアログ表示

        val args = Bundle()

        val dialog = TargetSelectorFragment()

        val config = TargetSelectorFragment.Config().also {
            it.isAllSetting = true
            it.bidAskVisible = false
            it.currencyPairVisible = false
            it.periodVisible = true
            it.includeTickPeriod = true
        }
        args.putParcelable(ArgumentKeys.CONFIG, config)

        dialog.arguments = args

        showDialogFragment(dialog, "allPeriod")
    }

    private fun allTogetherSettings(target: TargetSelectorFragment.Target) {

        // return@forEach skips only the current item. When target.period is null, no item changes,
        // and the save and restart in changeComplete still run.
        model.items.forEach { rec ->
            rec.period = target.period ?: return@forEach
        }
    }

    private fun changeComplete() {
        model.saveToGlobalStore(StoreKeys.MULTICHART_LIST)

        reloadData()

        // The requests are restarted so that the new periods are the ones requested.
        stopAPI()
        startAPI()
        trackChartList()

    }

    //
    // # Chart Control
    private var chartInvokeIDs = mutableListOf<Int>()
    /**
     * One instance serves for the fragment's lifetime. startAPI and stopAPI clear it instead of
     * replacing it.
     */
    private var chartDataManager = ChartDataManager()

    private fun startAPI() {
        stopAPI()

        // The first visible row is worked out from the saved scroll offset by integer division.
        // For example, with a row height of 352 px and a scroll of 800 px, index is 2. Without a
        // list view or a saved offset it stays 0.
        val scrollY = App.multiChartListPosition
        var index = 0
        if (ngListView != null) {
            if (scrollY != null) {
                val height = heightForRow(0)
                index = scrollY / height
            }
        }

        // A null from createAPI shows a system error, and no requests are made.
        val apis = model.createAPI(index) ?: kotlin.run {
            showSystemError()
            return
        }

        chartDataManager.clear()
        // Multiple receive is set on every start because stopAPI has just cleared the manager.
        chartDataManager.useMultipleReceive = true
        apis.forEach { api ->
            val invokeID = invokeAPI(api)
            chartInvokeIDs.add(invokeID)
        }
    }

    private fun stopAPI() {
        // Every tracked invocation is stopped and its ID dropped, so late results from it are
        // ignored by onReceiveResult.
        chartInvokeIDs.forEach { stopAPI(it) }
        chartInvokeIDs.clear()
        chartDataManager.clear()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Results whose invoke ID was not issued by the current startAPI are ignored.
        if (!chartInvokeIDs.contains(api.invokeID)) return

        updatedTime = result.time

        chartDataManager.appendResult(result)

        refresh()
    }

    private fun refresh() {
        val rowCount = numberOfRows()

        // Every updated data set is checked against every row. Rows that are not currently
        // MultiChartListRow views are skipped, and a row is updated only when its config accepts
        // the data.
        chartDataManager.updatedDataList.forEach { rec ->
            (0 until rowCount).forEach { index ->
                val row = rowView(index) as? MultiChartListRow ?: return@forEach
                if (row.config.isTarget(rec)) {
                    row.setOHLCData(rec)
                }
            }
        }
    }

    //
    private fun trackChartList() {
        // chart:list

        var c14 = ""
        var c15 = ""
        var r1 = ""
        // Three colon-joined lists are built in step. c14 holds English symbol names with "/"
        // replaced by "-", c15 holds period(bidAsk), and r1 holds barType,technical,none.
        for (rec in model.items) {
            // An item without a symbol is skipped in all three lists, so their entries stay
            // aligned.
            val symbol = rec.currencyPairCode.symbol()?.nameEn?.replace("/", "-") ?: continue
            c14 = if (c14.isEmpty()) { symbol } else { "$c14:$symbol" }
            val period = "${rec.period.siteCatalyst}(${rec.bidAsk.siteCatalyst})"
            val barType = "${rec.barType},${getTechnicalNameForSiteCatalyst(rec.technicalType)},none"
            c15 = if (c15.isEmpty()) { period } else { "$c15:$period" }
            r1 = if (r1.isEmpty()) { barType } else { "$r1:$barType" }
        }
        // Each c key and its matching v key carry the same value.
        val params = mapOf(
            "c14" to c14,
            "v14" to c14,
            "c15" to c15,
            "v15" to c15,
            "r1"  to r1
        )
        SiteCatalyst.shared.track("chart:list", "chart", params)
    }

    /**
     * Maps a chart key to its short analytics name. Any key not listed gives "none".
     */
    private fun getTechnicalNameForSiteCatalyst(name: String) = when (name) {
        ChartKeys.SMA -> "sma"
        ChartKeys.EMA -> "ema"
        ChartKeys.ICHIMOKU -> "ichi"
        ChartKeys.PEAK_BOTTOM -> "peak"
        ChartKeys.BOLLINGER -> "boli"
        ChartKeys.PARABOLIC -> "para"
        ChartKeys.MACD -> "macd"
        ChartKeys.RSI -> "rsi"
        ChartKeys.STOCHASTICS -> "sto"
        ChartKeys.SLOW_STOCHASTICS -> "slsto"
        ChartKeys.DMI -> "dmi"
        ChartKeys.RCI -> "rci"
        ChartKeys.BID_ASK_TICK -> "bidask"
        else -> "none"
    }


    //
    // interface MultiChartListRow.ChartRowListener
    override fun onTransform(sender: MultiChartListRow, chartForm: MiniChartConfig.ChartForm) {
        // The row's index selects the config. The new form is saved at once, without reloading the
        // list or restarting requests.
        val config = model.items.getOrNull(sender.index) ?: return

        config.chartForm = chartForm
        model.saveToGlobalStore(StoreKeys.MULTICHART_LIST)
    }
}
