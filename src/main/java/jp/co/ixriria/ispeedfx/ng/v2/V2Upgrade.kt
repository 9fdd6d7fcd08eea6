/*
 * Copies settings kept by the older app's SaveDataManager into this app's preferences, global
 * store, shared preferences and Store.shared. run loads the saved data and then calls the login,
 * multi-chart, chart, market, preference and notification steps in that order, stopping with false
 * at the first step that returns false. Each step reads one part of SaveData and maps its strings
 * onto this app's values, falling back to a default for anything unknown or out of range. Mini-app
 * data is optional and handled last, and saveAccount is called only once every step has passed.
 */
package jp.co.ixriria.ispeedfx.ng.v2

import android.content.Context

import com.google.gson.Gson

import jp.co.welvevik.lib.ispeedfxsavedatamanager.MiniAppData
import jp.co.welvevik.lib.ispeedfxsavedatamanager.SaveData
import jp.co.welvevik.lib.ispeedfxsavedatamanager.SaveDataManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.alert.NotificationStyle
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.oscillator.DMI
import jp.co.ixriria.ispeedfx.chart.oscillator.MACD
import jp.co.ixriria.ispeedfx.chart.oscillator.RCI
import jp.co.ixriria.ispeedfx.chart.oscillator.RSI
import jp.co.ixriria.ispeedfx.chart.oscillator.Stochastics
import jp.co.ixriria.ispeedfx.chart.trend.Bollinger
import jp.co.ixriria.ispeedfx.chart.trend.Ichimoku
import jp.co.ixriria.ispeedfx.chart.trend.SMA
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.multichart.MultiChartModel
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OrderInquiryMode
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.service.SymbolListSetting

import org.json.JSONObject

/**
 * Holds no state of its own; every step writes into App.preferences, App.globalStore, Store.shared
 * or shared preference files.
 */
object V2Upgrade {
    /**
     * Every update step reads and writes preferences through this accessor, and run calls
     * saveAccount on the same object when the steps are done.
     */
    private fun getPref(): Preferences {
        return App.preferences
    }

    /**
     * Copies the login ID into the live account and switches the tab layout when the older app was
     * really used, meaning a review login count above zero or a non-empty siteCatalystVid; with
     * neither, the tabs are left unchanged. It always returns true.
     */
    private fun updateLogin(v2: SaveData): Boolean {
        getPref().liveAccount.loginID = v2.loginId

        val v2LoginSiteCatalystForm = v2.siteCatalystVid

        // v2の利用実績がある場合はv2用のタブ構成にする。
        if ((v2.reviewLoginCount > 0) || (v2LoginSiteCatalystForm != null && v2LoginSiteCatalystForm.isNotEmpty())) {
            // The default is read as a list of tab ids and converted to an array because the tabs
            // property is assigned an Array.
            val tabsV2: List<Int> = Env.defaults("tabsV2") as List<Int>
            App.preferences.tabs = tabsV2.toTypedArray()
        }

        return true
    }

    /**
     * Starts from the model's defaults, overlays the saved pair code and period for each of the
     * twelve slots, and writes the result under both multi-chart keys. It always returns true.
     */
    private fun updateMultiChart(v2: SaveData): Boolean {
        val multiChartModel = MultiChartModel()
        multiChartModel.restoreDefault()

        // 0..11 is inclusive, so twelve slots are read, and items must hold at least twelve
        // entries.
        for (i in 0..11) {
            val config = multiChartModel.items[i]

            // A missing, non-numeric or out-of-range code keeps the slot's default pair; for
            // example "7" sets pair 7, while "46" or "abc" change nothing.
            v2.getMultiChartPairCode(i)?.let {
                    s -> s.toIntOrNull()?.let {
                currencyPairCode -> if (validateCurrencyPairCode(currencyPairCode)) {
                    config.currencyPairCode = currencyPairCode
                }
            }
            }

            // Unlike the pair code, the period is always overwritten: a missing or unrecognised
            // scale becomes Period.DAY rather than keeping the default.
            val scale = v2.getMultiChartTimeScale(i)
            config.period =
                if (scale != null) {
                    when (scale) {
                        "MINUTE_1" -> Period.M1
                        "MINUTE_5" -> Period.M5
                        "MINUTE_10" -> Period.M10
                        "MINUTE_15" -> Period.M15
                        "MINUTE_30" -> Period.M30
                        "HOUR_1" -> Period.H1
                        "HOUR_2" -> Period.H2
                        "HOUR_4" -> Period.H4
                        "HOUR_8" -> Period.H8
                        "DAY" -> Period.DAY
                        "WEEK" -> Period.WEEK
                        "MONTH" -> Period.MONTH
                        "TICK" -> Period.TICK
                        else -> Period.DAY
                    }
                }
                else {
                    Period.DAY
                }
        }
        
        // The same model is written under both the page key and the list key, so the two
        // multi-chart views start from identical settings.
        multiChartModel.saveToGlobalStore(StoreKeys.MULTICHART_PAGE)
        multiChartModel.saveToGlobalStore(StoreKeys.MULTICHART_LIST)

        return true
    }

    /**
     * Rebuilds the single-chart state (bar type, ordered technical names and per-technical
     * configs) from the saved screen type and technicals, serializes it with Gson, and writes it
     * to two preference files. It always returns true.
     */
    private fun updateChart(v2: SaveData): Boolean {
        val settings = JSONObject()
        val chartData = NGChartView.Data()
        val oscillators = ArrayList<String>()
        val signals = ArrayList<String>()
        val technicalConfigs = LinkedHashMap<String, Any>()

        // ティック(BID-ASK)かどうか。
        chartData.bar = ChartKeys.CANDLE
        // Becomes true only for the bid-ask tick screen type. It is not part of the JSON and is
        // stored separately in the global store further down.
        var isBidAskTick = false
        // The screen type sets how many oscillators are read: two for type 3, one for type 2, none
        // for type 1, the tick screen, an unknown value or null.
        v2.singleChartScreenType?.let { singleChartScreenType ->
            when (singleChartScreenType) {
                "SCREEN_TYPE_BID_ASK_TICK" -> {
                    isBidAskTick = true
                }
                "SCREEN_TYPE_3" -> {
                    oscillators.add(v2.singleChartOscillator1Technical)
                    oscillators.add(v2.singleChartOscillator2Technical)
                }
                "SCREEN_TYPE_2" -> {
                    oscillators.add(v2.singleChartOscillator1Technical)
                }
                "SCREEN_TYPE_1" -> {}
            }
        }

        // シグナルパラメータ取得。
        val signalParams = arrayListOf<Int>()
        // Trend parameters are gathered in saved order; a null list leaves signalParams empty,
        // which then fails every size check.
        v2.singleChartTrendTechnicalParams?.forEach { signalParams.add(it.toInt()) }
        // Accepts 3 through 100 inclusive, so 2 and 101 are rejected while 3 and 100 pass.
        val valudation = { value: Int -> 3 <= value && value <= 100; }

        // シグナルレンジ。
        v2.singleChartTrendTechnical?.let { singleChartTrendTechnical ->
            when (singleChartTrendTechnical) {
                "SMA" -> {
                    // The name is added even when the parameters are rejected; in that case only
                    // the name is recorded and no config entry is written for it.
                    signals.add(ChartKeys.SMA)
                    if (signalParams.size != 3 ||
                        !valudation(signalParams[0]) ||
                        !valudation(signalParams[1]) ||
                        !valudation(signalParams[2])) {
                    }
                    else {
                        val config = SMA.Config()
                        config.terms[0].term = signalParams[0]
                        config.terms[1].term = signalParams[1]
                        config.terms[2].term = signalParams[2]

                        // technicalConfigs is a LinkedHashMap, so entries are serialized in the
                        // order they were added.
                        technicalConfigs[ChartKeys.SMA] = config.save()
                    }
                }
                "BOLLINGER" -> {
                    signals.add(ChartKeys.BOLLINGER)
                    if (signalParams.size != 1 || !valudation(signalParams[0])) {
                    } else {
                        val config = Bollinger.Config()
                        config.ma.term = signalParams[0]

                        technicalConfigs[ChartKeys.BOLLINGER] = config.save()
                    }
                }
                "ICHIMOKU" -> {
                    signals.add(ChartKeys.ICHIMOKU)
                    if (signalParams.size != 3 ||
                        !valudation(signalParams[0]) ||
                        !valudation(signalParams[1]) ||
                        !valudation(signalParams[2])) {
                    }
                    else {
                        val config = Ichimoku.Config()
                        config.conversion.term = signalParams[0]
                        config.criteria.term = signalParams[1]
                        config.span.term = signalParams[2]

                        technicalConfigs[ChartKeys.ICHIMOKU] = config.save()
                    }
                }
                "MEAN_FEET" -> {
                    // Moving-average bars only change the bar type and add no technical, so with
                    // no oscillators the SMA fallback below still applies.
                    chartData.bar = ChartKeys.AVERAGE
                }
            }
        }

        // オシレータ。
        // v2はパラメータ値はオシレータの種類に依存しないため番号のみを使い回す。
        val oscillatorParams1 = arrayListOf<Int>()
        // Both parameter lists are parsed whatever the screen type; because parameters do not
        // depend on the oscillator kind, the list is chosen by slot.
        v2.singleChartOscillator1TechnicalParams?.forEach { oscillatorParams1.add(it.toInt()) }
        val oscillatorParams2 = arrayListOf<Int>()
        v2.singleChartOscillator2TechnicalParams?.forEach { oscillatorParams2.add(it.toInt()) }

        for (oscillator in oscillators) {
            // The list holds at most two names; a name equal to the first entry takes the first
            // parameter list, and any other name takes the second.
            val params : List<Int> = if (oscillator == oscillators.first()) { oscillatorParams1 } else { oscillatorParams2 }

            when (oscillator) {
                "SLOWSTOCAS" -> {
                    signals.add(ChartKeys.SLOW_STOCHASTICS)

                    // Slow stochastics needs exactly three values, mapped to %K, %D and slow %D in
                    // that order.
                    if (params.size != 3 ||
                        !valudation(params[0]) ||
                        !valudation(params[1]) ||
                        !valudation(params[2])) {
                    }
                    else {
                        val config = Stochastics.Config()
                        config.percentK.term = params[0]
                        config.percentD.term = params[1]
                        config.slowPercentD.term = params[2]

                        technicalConfigs[ChartKeys.SLOW_STOCHASTICS] = config.save()
                    }
                }
                "RSI" -> {
                    signals.add(ChartKeys.RSI)

                    if (params.size != 1 ||
                        !valudation(params[0])) {
                    }
                    else {
                        val config = RSI.Config()
                        config.term1.term = params[0]

                        technicalConfigs[ChartKeys.RSI] = config.save()
                    }
                }
                "STOCHASTIC" -> {
                    signals.add(ChartKeys.STOCHASTICS)

                    // Plain stochastics uses only %K and %D, so exactly two values are required.
                    if (params.size != 2 ||
                        !valudation(params[0]) ||
                        !valudation(params[1])) {
                    }
                    else {
                        val config = Stochastics.Config()
                        config.percentK.term = params[0]
                        config.percentD.term = params[1]

                        technicalConfigs[ChartKeys.STOCHASTICS] = config.save()
                    }
                }
                "RCI" -> {
                    signals.add(ChartKeys.RCI)

                    if (params.size != 2 ||
                        !valudation(params[0]) ||
                        !valudation(params[1])) {
                    }
                    else {
                        val config = RCI.Config()
                        config.termShort.term = params[0]
                        config.termLong.term = params[1]

                        technicalConfigs[ChartKeys.RCI] = config.save()
                    }
                }
                "MACD" -> {
                    signals.add(ChartKeys.MACD)

                    if (params.size != 3 ||
                        !valudation(params[0]) ||
                        !valudation(params[1]) ||
                        !valudation(params[2])) {
                    }
                    else {
                        // MACD's terms are set as plain ints instead of through a term field.
                        val config = MACD.Config()
                        config.shortTerm = params[0]
                        config.longTerm = params[1]
                        config.signal = params[2]

                        technicalConfigs[ChartKeys.MACD] = config.save()
                    }
                }
                "DMI" -> {
                    signals.add(ChartKeys.DMI)

                    if (params.size != 2 ||
                        !valudation(params[0]) ||
                        !valudation(params[1])) {
                    }
                    else {
                        val config = DMI.Config()
                        // The two saved DMI values fill three terms: +DI and -DI both take the
                        // first value and ADX takes the second, so [14, 20] gives 14, 14 and 20.
                        config.plusDI.term = params[0]
                        config.minusDI.term = params[0]
                        config.ADX.term = params[1]

                        technicalConfigs[ChartKeys.DMI] = config.save()
                    }
                }
            }
        }

        // Ensures the chart always has at least one technical; for example, screen type 1 with
        // moving-average bars ends up with only SMA.
        if (signals.isEmpty()) {
            // SMAを追加する。
            signals.add(ChartKeys.SMA)
        }

        chartData.technicalNames = signals
        chartData.technicalConfigs = technicalConfigs

        // One JSON string is built once and reused for both persistent names.
        val json = Gson().toJson(chartData)

        // The single chart and the speed chart receive identical data.
        val persistentNames: Array<String> = arrayOf(NG.SINGLE_CHART_PERSISTENT_NAME, NG.ASSPEED_CHART_PERSISTENT_NAME)
        for (persistentName in persistentNames) {
            val pref = App.instance.getSharedPreferences(persistentName, Context.MODE_PRIVATE)
            // The tick flag goes to the global store rather than into the per-chart JSON, and it
            // is set once on each pass of the loop with the same value.
            App.globalStore.set(StoreKeys.CHART_1TICK, isBidAskTick)
            // apply queues an asynchronous write, and commit then writes synchronously, so the
            // data is on disk before this method returns; commit's result is not checked.
            pref?.edit()?.apply {
                putString("data", json)
                apply()
                commit()
            }
        }

        return true
    }

    /**
     * Builds an ordered list of (pair code, visible) from the saved pair order, skipping codes
     * that are non-numeric or outside 1..45, and publishes it as a read-only list on App. It
     * always returns true.
     */
    private fun updateMarket(v2: SaveData): Boolean {
        // 通貨ペア情報の取得。
        val v2MarketData = ArrayList<Pair<Int, Boolean>>()

        for (value in v2.sortedPairInfoList) {
            value.toIntOrNull()?.let {
                currencyPairCode ->
                if (validateCurrencyPairCode(currencyPairCode)) {
                    // Visibility is looked up with the original string, not the parsed number.
                    val visible = v2.visibledPairCode(value)
                    v2MarketData.add(Pair(currencyPairCode, visible))
                }
            }
        }

        App.v2MarketData = v2MarketData.toList()

        return true
    }

    /**
     * Maps each saved string onto the current preference and uses a fixed default for anything
     * unrecognised: a 5-second interval, the single chart, no sound, colour 0 and today's orders.
     * "NONE" gives an interval of 0.
     */
    private fun updatePreferences(v2: SaveData): Boolean {
        // レートパネル点滅。
        getPref().flashStreamingPanel = v2.enabledRatePanelFlash()

        // 自動更新間隔。
        getPref().updateInterval = when(v2.autoUpdateInterval) {
            "NONE" -> 0
            "SECOND1" -> 1
            "SECOND2" -> 2
            "SECOND3" -> 3
            "SECOND5" -> 5
            "SECOND10" -> 10
            "SECOND30" -> 30
            "SECOND60" -> 60
            else -> 5
        }
        // The demo account shares the live interval, so "SECOND10" sets both to 10 and an unknown
        // value sets both to 5.
        getPref().demoUpdateInterval = getPref().updateInterval

        // ストリーミング選択タブ。
        getPref().rateSelection = when (v2.rateListTransition) {
            "CHART" -> NGFXViews.chart
            "AS_STREAMING" -> NGFXViews.asStreaming
            "CLOSE_ORDER" -> NGFXViews.settlementOrder
            "OPEN_ORDER" -> NGFXViews.newOrder
            "AS_SPEED" -> NGFXViews.asSpeed
            "CLOSE_ALL_ORDER" -> NGFXViews.allSettlementOrder
            else -> NGFXViews.singleChart
        }

        // 効果音。
        getPref().sound = when (v2.soundEffect) {
            "SE1_BARRIER" -> "barrier.wav"
            "SE2_RIFLE" -> "rifle.wav"
            "SE3_RIFLE2" -> "rifle2.wav"
            "SE4_PISTOL" -> "pistol.wav"
            "SE5_GLASS" -> "glass.wav"
            else -> "none"
        }

        // レートパネルカラー。
        getPref().color = when (v2.colorPattern) {
            "COLOR_PATTERN1" -> 0
            "COLOR_PATTERN2" -> 1
            "COLOR_PATTERN3" -> 2
            "COLOR_PATTERN4" -> 3
            else -> 0
        }

        // 決済注文確認画面の枚数表示。
        getPref().confirmSettlementOrder = v2.enabledCloseOrderStreamingQuantityConfirm()

        // 受注参照モード
        getPref().orderInquiryMode = when (v2.referenceOrder) {
            "TODAY" -> OrderInquiryMode.TODAY
            "CHANGE_CANCEL" -> OrderInquiryMode.EDITABLE
            else -> OrderInquiryMode.TODAY
        }
        // No branch above can fail, so this step always reports success.
        return true
    }

    /**
     * Copies four on/off flags directly. The style becomes BANNER only for the exact string
     * "BANNER"; any other value, including null, gives NONE. It always returns true.
     */
    private fun updateNotification(v2: SaveData): Boolean {
        // 通知画面
        getPref().notification = v2.enabledNotificationSetting()
        getPref().notificationVibration = v2.enabledNotificationVibration()
        getPref().notificationSound = v2.enabledNotificationSound()
        getPref().notificationMiniApp = v2.enabledNotificationMiniApp()
        getPref().notificationStyle = if (v2.notificationStyle == "BANNER") NotificationStyle.BANNER else NotificationStyle.NONE

        return true
    }

    /**
     * Valid codes run from 1 through 45 inclusive; 0 and 46 are rejected.
     */
    private fun validateCurrencyPairCode(currencyPairCode: Int): Boolean {
        return ((1 <= currencyPairCode) && (currencyPairCode < 46))
    }

    /**
     * Turns the mini-app settings into SymbolListSetting.Config entries, serializes them as a JSON
     * array and commits it to Store.shared. Slots 1 to 3 hold pairs and entry 10 holds the
     * interval in seconds.
     */
    private fun updateMiniApp(miniApp: MiniAppData) {
        val list = arrayListOf<SymbolListSetting.Config>()

        // Slot numbers come from the array position plus one, so an invalid second pair leaves a
        // gap, and the list then holds slots 1 and 3 only.
        val pairCodes = arrayOf(miniApp.currencyPair1, miniApp.currencyPair2, miniApp.currencyPair3)

        for (index in 0..2) {
            pairCodes[index]?.let { s -> s.toIntOrNull()?.let { i -> if (validateCurrencyPairCode(i)) {
                list.add(SymbolListSetting.Config(index + 1, "currencyPairCode", i))
            } } }
        }

        // 更新間隔(秒)。
        val interval = if ((miniApp.updateInterval == 5000L) || (miniApp.updateInterval == 10000L) || (miniApp.updateInterval == 30000L) || (miniApp.updateInterval == 60000L)){ miniApp.updateInterval} else {5000L}
        // Only 5000, 10000, 30000 or 60000 ms are kept and anything else becomes 5000; dividing by
        // 1000 stores seconds, so 30000 gives 30 and 15000 gives 5.
        list.add(SymbolListSetting.Config(10, "updateInterval", (interval / 1000).toInt()))

        val json = Gson().toJson(list.toTypedArray())

        Store.shared.set(StoreKeys.MINI_APP, json)
        // set alone is followed by an explicit commit so the mini-app JSON is persisted right
        // away.
        Store.shared.commit()
    }

    // マイグレーション実行。
    fun run(context: Context): Boolean {
        // The mini-app data is read before the main data, but it only matters if the main data
        // exists.
        val mgr = SaveDataManager(context)
        val miniApp = mgr.getMiniAppData()
        // With no saved main data nothing is migrated, including the mini-app data, and run
        // returns false.
        val v2 = mgr.getSaveData() ?: return false

        // ログイン情報
        if (!updateLogin(v2)) {
            return false
        }

        // マルチチャート。
        if (!updateMultiChart(v2)) {
            return false
        }

        // チャート。
        if (!updateChart(v2)) {
            return false
        }

        // 通貨ペア。
        if (!updateMarket(v2)) {
            return false
        }

        // 自動更新、効果音、カラー...。
        if (!updatePreferences(v2)) {
            return false
        }

        if (!updateNotification(v2)) {
            return false
        }

        // Missing mini-app data is skipped without affecting the result.
        if (miniApp != null) {
            updateMiniApp(miniApp)
        }

        // Reached only after every step has succeeded, so a failed step leaves the account
        // unsaved.
        getPref().saveAccount()

        return true
    }
}
