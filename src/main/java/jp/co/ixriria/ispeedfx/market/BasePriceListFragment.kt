/*
 * Base list of currency-pair rows that runs in one of two modes chosen by isBuySellRatio: polling
 * NGAPIGetPrice for prices, or polling APIGetBuySellRatio for buy/sell ratios. Lifecycle
 * callbacks, login changes and bus events rebuild MarketModel, which supplies the row order, and
 * restart the API for the current mode. onStop stops that API. onReceiveResult tells the two APIs
 * apart by invoke ID, pushes results into the visible rows and caches every row by currency pair
 * code, so rows set up or shown later read from the caches. Row taps and the command menu become
 * Commander "open" commands.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.VisitorReadyEvent
import jp.co.ixriria.ispeedfx.applock.PriceListUpdatedEvent
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetBuySellRatio
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.preferences.ALWAYS_SELECT_COMMAND
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 値レートベースフラグメント
 */
abstract class BasePriceListFragment : NGListFragment() {

    /**
     * Source of the ordered pair codes that set row count and order, and of records by code.
     * refreshModel replaces it.
     */
    protected var model: MarketModel? = null

    /**
     * Same four labels for every row; their positions are the commandIndex values 0 to 3 that
     * onSelectCommand handles.
     */
    private val commands = arrayOf(getLocalized("NewOrder"), getLocalized("PositionOrSettlementOrder"), getLocalized("ASSpeed"), getLocalized("Chart"))
    /**
     * Latest price per currency pair code. It is filled from every price result, so onAppearRow
     * can price rows that were off screen then.
     */
    private val prices = LinkedHashMap<Int, NGAPIGetPrice.Row>()
    /**
     * Latest ratio per pair code. It is emptied each time ratio polling restarts and read in
     * onSetupRow.
     */
    private var ratios = LinkedHashMap<Int, APIGetBuySellRatio.Row>()

    /**
     * Invoke IDs match results to requests; 0 means not running.
     */
    protected var priceInvokeID = 0
    protected var buySellRatioInvokeID = 0

    /**
     * Label for the ratio update time. It is set by GetBuySellRatioUpdateTimeEvent; while it is
     * null, header times are dropped.
     */
    var ratiosTimeText: TextView? = null

    override fun titleType(): TitleType = TitleType.NO_CONTROL

    /**
     * 買い比率モードだったら true
     */
    var isBuySellRatio = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration enables the three @Subscribe handlers in this class.
        EventBus.getDefault().register(this)
    }

    override fun onLogin() {
        super.onLogin()
        // Each start call returns early unless isBuySellRatio matches its mode, so only one API
        // actually starts.
        App.let { _ ->
            refreshModel()
            startPriceAPI()
            startBuySellRatioAPI()
            Handler().postDelayed({
                reloadData(rebuild = true)
            }, 100)
        }
    }

    override fun onLogout() {
        super.onLogout()
        // No model refresh here. In ratio mode, startBuySellRatioAPI still clears the cached
        // ratios but then sends nothing, because the member login check fails.
        App.let { _ ->
            startPriceAPI()
            startBuySellRatioAPI()
            reloadData(rebuild = true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: VisitorReadyEvent) {
        // Only price polling restarts here; ratio polling is not restarted.
        refreshModel()
        startPriceAPI()
        reloadData(rebuild = true)
    }

    override fun onStart() {
        super.onStart()
        App.let { _ ->
            refreshModel()
            startPriceAPI()
            startBuySellRatioAPI()
            Handler().postDelayed({
                // Redraw without rebuilding once the restarted API has had time to deliver.
                reloadData(rebuild = false)
            }, 3000)
        }
    }

    override fun onStop() {
        super.onStop()
        App.let { _ ->
            stopPriceAPI()
            stopBuySellRatioAPI()
        }
    }

    override fun numberOfRows(): Int = model?.orders?.size ?: 0

    protected fun startPriceAPI() {
        if (isBuySellRatio)
            return

        // Stopping first keeps a single price poll running when this is called repeatedly.
        stopPriceAPI()
        priceInvokeID = invokeAPI(NGAPIGetPrice())
    }

    protected fun startBuySellRatioAPI() {
        if(!isBuySellRatio) return

        // 保存されたセグメント位置を API のパラメータ値に変換する
        val target = when (App.globalStore.int(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT ,0)) {
            0 -> 1
            1 -> 2
            else -> 1
        }
        val unit = when (App.globalStore.int(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT ,0)) {
            0 -> 1
            1 -> 2
            else -> 1
        }
        // This runs before the login check, so rows lose their ratios even when no request is
        // sent.
        ratios.clear()
        reloadData(rebuild = true)

        stopBuySellRatioAPI()
        if(!App.isMemberLogin()) return

        val ratiosAPI = APIGetBuySellRatio(target, unit)
        // Polls at interval 60.0 under one invoke ID until stopBuySellRatioAPI stops it.
        ratiosAPI.isPollingAPI = true
        ratiosAPI.interval = 60.0
        buySellRatioInvokeID = invokeAPI(ratiosAPI)
    }

    protected fun stopPriceAPI() {
        if (isBuySellRatio)
            return

        stopAPI(priceInvokeID)
        priceInvokeID = 0
    }
    protected fun stopBuySellRatioAPI() {
        if(!isBuySellRatio) return

        stopAPI(buySellRatioInvokeID)
        buySellRatioInvokeID = 0
    }

    protected fun refreshModel() {
        model = MarketModel.create()

        // The rebuild is posted 100 ms later, not done at once.
        Handler().postDelayed({
            reloadData(rebuild = true)
        }, 100)
    }


    /**
     * Posted to hand over the time label; isUpdate true also restarts ratio polling.
     */
    class GetBuySellRatioUpdateTimeEvent(val timeText:TextView, val isUpdate:Boolean = false) {
    }

    @Subscribe
    fun onEvent(ev: PriceListUpdatedEvent) {
        refreshModel()
    }


    override fun onSetupRow(row: NGListRow, index: Int) {
        // Rows that are not PriceListRow are left alone; only BuySellRatioRow gets a cached ratio.
        val itemRow = row as? PriceListRow ?: return

        model?.orders?.getOrNull(index)?.let { code ->
            itemRow.currencyPairCode = code
            if(itemRow is BuySellRatioRow) {
                itemRow.ratio = ratios.get(code)
            }
        }
    }

    override fun onAppearRow(row: NGListRow, index: Int) {
        val itemRow = row as? PriceListRow ?: return

        model?.orders?.getOrNull(index)?.let { code ->
            if (itemRow.currencyPairCode == code) {
                itemRow.price = prices[code]
            }
        }

    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)

        if (api.invokeID == priceInvokeID) {
            if (result.hasError()) {
                showErrorMessage(result.errorMessage())
                return
            }

            // The cast is unchecked, so a list of another element type is not caught here.
            val rows = result.rows as? List<NGAPIGetPrice.Row> ?: return

            (visibleIndexRange() ?: return).let { range ->
                var idx = range.first
                val last = range.last
                val step = range.step

                // The visible range is walked in its own direction, both ends included: 3..7 step
                // 1 visits 3 to 7, and 7 downTo 3 visits 7 to 3. An empty range skips the loop.
                if ((step > 0 && idx <= last) || (step < 0 && last <= idx)) {
                    while (true) {
                        val row = rowView(idx)
                                as? PriceListRow

                        row?.let { priceListRow ->
                            val res = rows.firstOrNull { item ->
                                item.currencyPairCode == priceListRow.currencyPairCode
                            }

                            res?.let { priceListRow.price = res }
                        }

                        if (idx == last) break
                        idx += step
                    }
                }

                // The update time is set only when a visible range exists.
                updatedTime = result.time
            }


            // Every row is cached, including pairs that are not visible.
            rows.forEach { rowItem ->
                prices[rowItem.currencyPairCode] = rowItem
            }
        } else if(api.invokeID == buySellRatioInvokeID) {
            if(result.hasError()) {
                showErrorMessage(result.errorMessage())
                return
            }
            val rows = result.rows ?: return

            // For each row view, result rows are scanned in order. Header rows refresh the time
            // label, and the first Row with a matching code is applied, then break ends the scan
            // for that view. If there are no row views, the label is not updated.
            allRowViews().entries.forEach { entry ->
                val row = entry.value as? PriceListRow

                for (rowItem in rows) {
                    when(rowItem) {
                        is APIGetBuySellRatio.HeaderRow -> {
                            val updatedAt = rowItem.updatedTime.toString()
                            // The first twelve characters are cut as 4/2/2/2/2 and joined as
                            // "AAAA/BB/CC DD:EE". A shorter value throws
                            // StringIndexOutOfBoundsException.
                            val t = updatedAt.substring(0, 4) + "/" + updatedAt.substring(4, 6) + "/" + updatedAt.substring(6, 8) + " " + updatedAt.substring(8, 10) + ":" + updatedAt.substring(10, 12)
                             ratiosTimeText?.text = "$t 現在"
                        }
                        is APIGetBuySellRatio.Row -> {
                            if(row != null && row.currencyPairCode == rowItem.currencyPairCode) {
                                row.ratio = rowItem
                                break
                            }
                        }
                    }
                }
            }


            // 全データを持っておく
            rows.forEach { rowItem ->
                if(rowItem is APIGetBuySellRatio.Row) {
                    ratios[rowItem.currencyPairCode] = rowItem
                }
            }
            // A full rebuild runs onSetupRow again, so every row picks up its ratio from the
            // refreshed cache.
            reloadData(rebuild = true)
        }
    }

    override fun commandList(index: Int): Array<String> {
        return commands
    }

    override fun onSelectRow(index: Int) {
        model?.orders?.getOrNull(index)?.let { code ->
            model?.getRecord(code)?.let { record ->
                if (!App.isLogin() && App.preferences.rateSelection != NGFXViews.chart && App.preferences.rateSelection != ALWAYS_SELECT_COMMAND) {
                    Commander.runCommand("open ${NGFXViews.login}", context)
                    return
                }

                when (App.preferences.rateSelection) {
                    NGFXViews.chart -> Commander.runCommand("open ${NGFXViews.singleChart} ${record.currencyPairCode}")
                    NGFXViews.newOrder -> Commander.runCommand("open ${NGFXViews.newOrder} ${record.currencyPairCode}")
                    NGFXViews.settlementOrder -> openSettlementOrder(record.currencyPairCode)
                    NGFXViews.asSpeed -> Commander.runCommand("open ${NGFXViews.asSpeed} ${record.currencyPairCode}")
                    NGFXViews.asStreaming -> Commander.runCommand("open ${NGFXViews.asStreaming} ${record.currencyPairCode}")
                    NGFXViews.allSettlementOrder -> {
                        // The "hk" flavor checks the settlement list through App instead of
                        // opening the screen directly.
                        when (BuildConfig.FLAVOR) {
                            "hk" -> App.checkSettlementList(record.currencyPairCode)
                            else -> Commander.runCommand("open ${NGFXViews.allSettlementOrder} ${record.currencyPairCode}")
                        }
                    }
                    // This opens the row's command menu instead of going to a screen.
                    ALWAYS_SELECT_COMMAND -> rowView(index)?.let { row ->
                        toggleCommand(row, true)
                    }
                }
            }
        }
    }

    override fun onSelectCommand(index: Int, commandIndex: Int) {
        model?.orders?.getOrNull(index)?.let { code ->
            model?.getRecord(code)?.let { record ->
                if (!App.isLogin() && commandIndex != 3) {
                    Commander.runCommand("open ${NGFXViews.login}", context)
                    Handler().postDelayed({
                        rowView(index)?.let { row ->
                            toggleCommand(row, false)
                        }
                    }, 500)
                    return
                }

                when (commandIndex) {
                    0 -> Commander.runCommand("open ${NGFXViews.newStreaming} ${record.currencyPairCode}")
                    1 -> openSettlementOrder(record.currencyPairCode)
                    2 -> Commander.runCommand("open ${NGFXViews.asSpeed} ${record.currencyPairCode}")
                    3 -> Commander.runCommand("open ${NGFXViews.singleChart} ${record.currencyPairCode}")
                }
            }
        }
    }

    override val useFloatingFooter: Boolean
        get() = true

    @Subscribe
    fun onEvent(ev: GetBuySellRatioUpdateTimeEvent) {
        // Stores the label even when isUpdate is false, so later headers can write to it.
        ratiosTimeText = ev.timeText
        if(ev.isUpdate) {
            startBuySellRatioAPI()
        }
    }
}
