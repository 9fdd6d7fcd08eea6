/*
 * Shows an economic indicator calendar as a list, driven by the server clock rather than the
 * device clock. A load gets the server time from APIGetSystemData, picks the months to fetch,
 * downloads the monthly XML documents over HTTP, parses each ROW element into a string map,
 * filters the rows by the saved term, importance and currency settings, sorts them and hands them
 * to the NGListFragment base class. onStart, pull-to-refresh and GetEconomicCalendarDataEvent all
 * enter through listViewStart, where the loading flag keeps a second load from starting while one
 * runs. The server time must be split into nowTime and its string parts before urlSet, the filters
 * and the row colouring run, because all of them compare against it. Tapping a row maps its
 * currency to a JPY currency pair code and opens the screen chosen in the preferences, or a
 * command menu.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.os.Handler
import android.widget.TextView

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetSystemData
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NoResultsRow
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.preferences.ALWAYS_SELECT_COMMAND

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 経済指標カレンダー画面class
 */

class EconomicCalendarFragment: NGListFragment() {

    /******************************** 更新された時間用変数 ***************************************/

    var timeText: TextView? = null

    /**
     * Server time as returned by APIGetSystemData; nowTimeParse, getNowToDate, dayPlusDate and
     * isLastMonthWillLastYear read it as 14 digits in yyyyMMddHHmmss form. It is 0 until the first
     * successful refresh.
     */
    var nowTime: Long = 0

    /**
     * Zero-padded pieces of nowTime cut by nowTimeParse. urlSet builds yyyyMM month names from
     * them, and isNarrowDownItem rebuilds a yyyyMMddHHmm string from them.
     */
    var nowYear: String = ""
    var nowMonth: String = ""
    var nowDay: String = ""
    var nowHour: String = ""
    var nowMinute: String = ""
    var nowSecond: String = ""

    /**
     * Running smallest non-negative gap, in milliseconds, between a row's time and the server
     * time. getDisplayTopRowIndex compares against it, so it must be reset to Long.MAX_VALUE
     * before each call; otherwise a gap left over from the previous refresh would hide rows that
     * are closer.
     */
    var diffMinimum: Long = Long.MAX_VALUE

    /******************************** 経済リスト用変数 *******************************************/

    private val economicRowDataMapTotalList = mutableListOf<Map<String, String>>()    // 経済リストのデータ

    /**
     * Index of the row just before the nearest upcoming event, set by getDisplayTopRowIndex;
     * onSetupRow flags the row whose index equals it. The value is -1 when the first row is the
     * next event and -2 when no event is upcoming, and no row index matches either.
     */
    var latestAfterIndex = 0

    // リスト取得中はtrue
    var loading = false

    /******************************** XMLからデータ取得用変数 ************************************/

    // ダウンロードしたXML文字データ
    var getEconomicCalendarDataEmgLast = ""
    /**
     * Each field holds the raw XML text of one document: the Emg or All tag for last, this or next
     * month. Only the fields of the current downloadCase are refreshed and parsed. An empty string
     * results from a skipped or failed download and yields no rows.
     */
    var getEconomicCalendarDataEmgThis = ""
    var getEconomicCalendarDataEmgNext = ""
    var getEconomicCalendarDataAllLast = ""
    var getEconomicCalendarDataAllThis = ""
    var getEconomicCalendarDataAllNext = ""

    // 経済指標カレンダーURLを作る為の処理で利用
    var economicCalendarDataUrlMain = "https://www.securities.example/web/market/ginfo_calendar/keizai_calendar_"
    /**
     * A document URL is economicCalendarDataUrlMain, then EMG_TAG or ALL_TAG, then a yyyyMM month
     * name, then XML_EXTENSION.
     */
    var EMG_TAG = "emg_"
    var ALL_TAG = "all_"
    /**
     * Month names in yyyyMM form, set by urlSet. An empty string means the current downloadCase
     * does not need that month, and the matching URL fields are then left unchanged.
     */
    var lastMonth = ""
    var thisMonth = ""
    var nextMonth = ""
    val XML_EXTENSION = ".xml"

    /**
     * URLs built by urlSet from the month names. getURLData returns an empty string for an empty
     * URL, and parseXML turns that into an empty list.
     */
    var economicCalendarDataUrlMainEmgLast = ""
    var economicCalendarDataUrlMainAllLast = ""
    var economicCalendarDataUrlMainEmgNext = ""
    var economicCalendarDataUrlMainAllNext = ""
    var economicCalendarDataUrlMainEmgThis = ""
    var economicCalendarDataUrlMainAllThis = ""


    /**
     * Names of the XML elements read by parseXML and of the map keys each row carries; .name is
     * used as the key, so each constant must match the element name exactly, including pubDate
     * with its lower-case start. The DISPLAY_ keys other than DISPLAY itself, and the SORT_ keys,
     * are never elements; getXMLText, changeNoTimeItem, convert24HTime, setMonNameComp and
     * setRowColorFlag fill them in code.
     */
    enum class EconomicXmlDataName {
        ROW, NO, DATE, WEEKDAY, TIME,
        CUR, NAME, COMP, MON, LAST,
        CHANGE, ESTIMATE, RESULT, IMPORTANCE,
        DISPLAY, pubDate,
        DISPLAY_DATE, DISPLAY_WEEKDAY, DISPLAY_TIME, DISPLAY_CUR,
        DISPLAY_NAME, DISPLAY_COMP, DISPLAY_MON, DISPLAY_MON_NAME_COMP, DISPLAY_LAST,
        DISPLAY_CHANGE, DISPLAY_ESTIMATE, DISPLAY_RESULT, DISPLAY_COUNTRY_NAME, DISPLAY_ROW_COLOR, DISPLAY_THROUGH_ROW,
        SORT_DATE, SORT_TIME
    }


    /*********************************** configのデフォルトの条件処理 **************************/

    var narrowImportance = 0
    // 【リスト期間】：　0:１日 1:３日 2:７日
    var narrowTerm = 0
    // 経済指標用のconfig設定
    var narrowCountryList = arrayListOf<EconomicCountryItem>()


    /************************** echonomicリストデータ返す変数とtimestamp *************************/

    // 1:先月と今月 2:今月と来月 3:今月のみ をダウンロード
    var downloadCase = 0

    /***************** リスト処理は非同期なので、遅いtask処理から次の処理を行う為の処理変数 ****************/

    class GetEconomicCalendarDataEvent(val timeText: TextView) {}

    /**
     * Runs getEconomicCalendarDataTask on Dispatchers.Default, so the blocking HTTP reads stay off
     * the main thread; onDestroy cancels this scope.
     */
    val scope = CoroutineScope(Dispatchers.Default)

    // 通貨コードから国名
    val countryJPNameMap = mapOf(
        "JPY" to "日本",
        "USD" to "米国",
        "EUR" to "ユーロ",
        "DEM" to "ドイツ",
        "FRF" to "フランス",
        "GBP" to "イギリス",
        "AUD" to "オーストラリア",
        "NZD" to "ニュージーランド",
        "ZAR" to "南アフリカ",
        "TRY" to "トルコ",
        "MXN" to "メキシコ",
        "CAD" to "カナダ",
        "CHF" to "スイス",
        "CNH" to "中国",
        "HKD" to "香港",
        "SGD" to "シンガポール",
        "NOK" to "ノルウェー",
        "SEK" to "スウェーデン",
        "BRL" to "ブラジル",
        "RUB" to "ロシア",
        "INR" to "インド",
        "KRW" to "韓国",
        "PLN" to "ポーランド"
    )

    // XMLの通貨コードからFX通貨コード
    val curToFXMap = mapOf(
        "JPY" to "JPY",
        "USD" to "USD",
        "EUR" to "EUR",
        "DEM" to "DEM",
        "FRF" to "FRF",
        "GBP" to "GBP",
        "AUD" to "AUD",
        "NZD" to "NZD",
        "ZAR" to "ZAR",
        "TRL" to "TRY",
        "MXP" to "MXN",
        "CAD" to "CAD",
        "CHF" to "CHF",
        "CNY" to "CNH",
        "HKD" to "HKD",
        "SGD" to "SGD",
        "NOK" to "NOK",
        "SEK" to "SEK",
        "BRL" to "BRL",
        "RUB" to "RUB",
        "INR" to "INR",
        "KRW" to "KRW",
        "PLZ" to "PLN"
    )

    /******************************** NGListFragment ***********************************************/

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.NO_CONTROL
    }

    override fun heightForRow(index: Int): Int {
        // Every row, the no-results row included, uses the fixed EconomicRow.rowHeight.
        return EconomicRow.rowHeight
    }

    override fun rowLayoutID(index: Int): Int {
        // An empty data list shows a single no-results row, and numberOfRows returns 1 for it, so
        // the layout choice and the row count must test the same emptiness.
        return if (economicRowDataMapTotalList.isEmpty()) {
            // リストデータを取れない場合
            R.layout.row_no_results
        } else {
            // 通常のリストデータ
            R.layout.row_economic
        }
    }

    override fun numberOfRows(): Int {
        return if (economicRowDataMapTotalList.isEmpty()) {
            // データなしの行を表示する為に1を返す
            1
        } else {
            economicRowDataMapTotalList.size
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        // The no-results row has no data to bind.
        if (row is NoResultsRow) {
            return
        }

        // 通常のデータの場合
        if (row is EconomicRow) {
            // With no data there is no map to hand to the row, so it is left as it is.
            if (economicRowDataMapTotalList.size == 0) {
                return
            }
            // Only the row at latestAfterIndex gets true. For example, with rows at 09:00, 10:00
            // and 11:00 and a server time of 09:30, the row at index 0 is flagged.
            val latestAfterRowFlag = latestAfterIndex == index
            row.setData(economicRowDataMapTotalList[index], latestAfterRowFlag)
        }
    }


    /**
     * Pull-to-refresh goes through the same loading guard as onStart, so a pull during a running
     * load only stops the refresh indicator.
     */
    override fun onPullToRefresh() {
        listViewStart()
    }


    override fun onSelectRow(index: Int) {
        // A row whose currency maps to no JPY pair code, for example a DISPLAY_CUR of NON, ignores
        // the tap.
        val displayCurIsJPY = getCurrencyPairCodeByFxCur(index) ?: return
        val contentView = context

        val code: Int = displayCurIsJPY

        // The subject is false, so the inner check runs only when App.isLogin() returns false. A
        // logged-out user still gets the chart or the command menu when either is the preferred
        // selection; any other selection opens the login screen instead.
        when (false) {
            App.isLogin() -> {
                when (App.preferences.rateSelection) {
                    NGFXViews.chart, ALWAYS_SELECT_COMMAND -> {}
                    else -> {
                        Commander.runCommand("open ${NGFXViews.login}", contentView)
                        return
                    }
                }
            }
            else -> {}
        }
        // Dispatches on the preferred selection; a selection not listed here does nothing.
        val selection = App.preferences.rateSelection

        // 設定で選択された画面を開く
        when (selection) {
            NGFXViews.chart -> { Commander.runCommand("open ${NGFXViews.singleChart} $code") }
            NGFXViews.newOrder -> { Commander.runCommand("open ${NGFXViews.newOrder} $code") }
            NGFXViews.settlementOrder -> { openSettlementOrder(code)}
            NGFXViews.asSpeed -> { Commander.runCommand("open ${NGFXViews.asSpeed} $code") }
            NGFXViews.asStreaming -> { Commander.runCommand("open ${NGFXViews.asStreaming} $code") }
            NGFXViews.allSettlementOrder -> {
                // The subject is the literal "hk", so the first branch runs and
                // App.checkSettlementList receives the pair code.
                when ("hk") {
                    "hk" -> {
                        App.checkSettlementList(code)
                    } else -> {
                        Commander.runCommand("open ${NGFXViews.allSettlementOrder} $code")
                    }
                }
            }
            // Opens the row's command menu, whose labels come from commandList and whose taps go
            // to onSelectCommand; if rowView returns null, nothing happens.
            ALWAYS_SELECT_COMMAND -> {
                val row = rowView(index)
                if (row != null) {
                    toggleCommand(row, true)
                }
            }
        }
    }

    override fun commandList(index: Int): Array<String>? {
        // The menu is offered only for rows that have a pair code. The order of commands must stay
        // in step with the commandIndex values 0 to 3 in onSelectCommand.
        return getCurrencyPairCodeByFxCur(index)?.let { commands }
    }

    override fun onSelectCommand(index: Int, commandIndex: Int) {
        val code = getCurrencyPairCodeByFxCur(index) ?: return

        // Without login only the chart command, index 3, is allowed. Each other command opens the
        // login screen and, 500 ms later, closes the row's command menu again.
        if (!App.isLogin() && commandIndex != 3 /*chart*/) {
            Commander.runCommand("open ${NGFXViews.login}", context)
            val handler = Handler()
            handler.postDelayed({
                val row = rowView(index)
                if (row != null) toggleCommand(row, false)
            }, 500)
            return
        }

        when (commandIndex) {
            0 /*Order*/ -> { Commander.runCommand("open ${NGFXViews.newStreaming} $code") }
            1 /*Settlement*/ -> { openSettlementOrder(code) }
            2 /*ASSpeed*/ -> { Commander.runCommand("open ${NGFXViews.asSpeed} $code") }
            3 /*Chart*/ -> { Commander.runCommand("open ${NGFXViews.singleChart} $code") }
        }
    }



    /**
     * Each start of the fragment reloads the calendar.
     */
    override fun onStart() {
        super.onStart()
        listViewStart()
    }

    override fun onDestroy() {
        // Cancels any getEconomicCalendarDataTask still running in scope before the fragment goes
        // away.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Only one load runs at a time: while loading is true, a further call just stops the
     * pull-to-refresh indicator. The finishing steps of refreshList and
     * getEconomicCalendarDataTask set the flag back to false.
     */
    private fun listViewStart() {
        if (loading) {
            endPullToRefresh()
            return
        }
        loading = true

        // Saved settings take priority; without saved JSON, the defaults of
        // EconomicCalendarConfigFragment are used. The filter settings are read again on each
        // load, so a change in the config screen applies from the next refresh on.
        if (!configLoad()) {
            initConfig()
        }
        refreshList()

    }

    /************************** 経済指標カレンダーリスト処理 *****************************************/

    // サーバ時間を取得してから、経済指標データをダウンロードする
    private fun refreshList() {

        // The download starts only from the success callback, because the server time decides
        // which months are fetched, which rows pass the term filter and which rows are coloured.
        APIGetSystemData().invoke { _, response, error ->
            if (response?.resultCode == APIResultCode.SUCCESS) {
                // A success that carries no APIGetSystemData.Row ends the load the same way as an
                // error, and the previous list stays on screen.
                val firstRow = response?.rows?.firstOrNull() as? APIGetSystemData.Row ?: run {
                    endPullToRefresh()
                    App.safeDismissFullProgress()
                    loading = false
                    return@invoke
                }
                // nowTimeParse must run before the coroutine starts, because urlSet and the
                // filters read the split fields. The header shows the time as MM/dd HH:mm:ss.
                nowTime = firstRow.time
                nowTimeParse(nowTime)
                timeText?.text = (nowMonth + "/" + nowDay + " " + nowHour + ":" + nowMinute + ":" + nowSecond)

                scope.launch {
                    getEconomicCalendarDataTask()
                }
            } else {
                // An error message is shown only when an error object is given; the progress, the
                // refresh indicator and the loading flag are reset either way.
                if (error != null) App.showErrorMessage(App.context, error)
                endPullToRefresh()
                App.safeDismissFullProgress()
                loading = false
            }
        }

    }

    /**
     * urlSet runs on the main thread and picks downloadCase and the URLs. The blocking downloads
     * then run on the scope's background thread, in the fixed order of that case. Parsing, sorting
     * and the list update switch back to the main thread, where the list property and the views
     * are touched. downloadCase is read in both steps, so it must not change in between.
     */
    internal suspend fun getEconomicCalendarDataTask() {

        withContext(Dispatchers.Main) {
            urlSet()
        }

        // 各データをダウンロード
        when (downloadCase) {
            // Case 1 fetches last and this month, case 2 this and next month, and case 3 this
            // month only; each case fetches both the Emg and the All document.
            1 -> {
                getEconomicCalendarDataEmgLast    = getURLData(economicCalendarDataUrlMainEmgLast)
                getEconomicCalendarDataEmgThis    = getURLData(economicCalendarDataUrlMainEmgThis)
                getEconomicCalendarDataAllLast    = getURLData(economicCalendarDataUrlMainAllLast)
                getEconomicCalendarDataAllThis    = getURLData(economicCalendarDataUrlMainAllThis)
            }
            2 -> {
                getEconomicCalendarDataEmgThis    = getURLData(economicCalendarDataUrlMainEmgThis)
                getEconomicCalendarDataEmgNext    = getURLData(economicCalendarDataUrlMainEmgNext)
                getEconomicCalendarDataAllThis    = getURLData(economicCalendarDataUrlMainAllThis)
                getEconomicCalendarDataAllNext    = getURLData(economicCalendarDataUrlMainAllNext)
            }
            3 -> {
                getEconomicCalendarDataEmgThis    = getURLData(economicCalendarDataUrlMainEmgThis)
                getEconomicCalendarDataAllThis    = getURLData(economicCalendarDataUrlMainAllThis)
            }
        }

        withContext(Dispatchers.Main) {

            // ダウンロードしたデータをパースしてリストデータにする
            val economicRowDataListList = when (downloadCase) {
                // The parsed lists are joined and sorted by economicRowDataMapListSort. The order
                // given here therefore matters only for rows that compare equal, which keep it
                // because sortWith is stable.
                1 -> listOf(
                    parseXML(getEconomicCalendarDataEmgLast),
                    parseXML(getEconomicCalendarDataEmgThis),
                    parseXML(getEconomicCalendarDataAllLast),
                    parseXML(getEconomicCalendarDataAllThis)
                )
                2 -> listOf(
                    parseXML(getEconomicCalendarDataEmgThis),
                    parseXML(getEconomicCalendarDataEmgNext),
                    parseXML(getEconomicCalendarDataAllThis),
                    parseXML(getEconomicCalendarDataAllNext)
                )
                3 -> listOf(
                    parseXML(getEconomicCalendarDataEmgThis),
                    parseXML(getEconomicCalendarDataAllThis)
                )
                else -> listOf()
            }

            // The list is replaced on the main thread right before reloadData, so the adapter
            // callbacks, which also run on the main thread, see either the old list or the new
            // one.
            economicRowDataMapTotalList.clear()
            economicRowDataMapTotalList.addAll(economicRowDataMapListSort(economicRowDataListList))

            // 現在時刻に一番近い行の位置を求める
            diffMinimum = Long.MAX_VALUE
            // Sets latestAfterIndex from the sorted list; onSetupRow reads it during reloadData.
            getDisplayTopRowIndex(economicRowDataMapTotalList)

            // loading is cleared only after the new list is in place, so a refresh requested in
            // the meantime is refused rather than run alongside this one.
            endPullToRefresh()
            App.safeDismissFullProgress()
            loading = false
            reloadData(true)
        }
    }


    // URLのデータを文字列で取得する
    private fun getURLData(url: String): String {
        // 返す文字データ
        var textString = ""

        // An empty URL, a month that urlSet did not build, returns an empty string without a
        // request.
        if (url.isEmpty()) {
            return textString
        }

        // The 2000 ms limit applies separately to connecting and to each read wait.
        val timeOutInt = 2000

        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.apply {
                // Caching is turned off so that each refresh gets the current document.
                useCaches = false
                defaultUseCaches = false
                allowUserInteraction = false
                doInput = true
                requestMethod = "GET"
                connectTimeout = timeOutInt
                readTimeout = timeOutInt
                connect()
            }

            val bufferReader = BufferedReader(InputStreamReader(connection.inputStream))

            // 読んだデータ一時的格納処理
            val readTmpString = StringBuilder()

            // readLines drops the line breaks, so the text handed to parseXML has its lines joined
            // directly.
            val lines = bufferReader.readLines()
            lines.forEach {
                readTmpString.append(it)
            }

            // StreamをClose
            bufferReader.close()

            // textString is set only after a complete read. An exception inside the try block,
            // such as a timeout or an HTTP error status that makes inputStream throw, leaves it
            // empty, and that document then yields no rows.
            textString = readTmpString.toString()
        } catch (e: Exception){
        }

        return textString

    }


    /****************************** 経済指数カレンダー表示config処理 *****************************/

    // configのデフォルト条件を決める
    private fun initConfig() {
        // Reads the default term, importance and country list from a new
        // EconomicCalendarConfigFragment instance. termValue and importanceValue must be non-null
        // there, or the !! throws.
        val defaultCountry = EconomicCalendarConfigFragment()

        narrowTerm = defaultCountry.termValue!!
        narrowImportance = defaultCountry.importanceValue!!
        narrowCountryList = defaultCountry.defaultCountryList

    }

    private fun getCurrencyPairCodeByFxCur(index: Int): Int? {
        val displayCur = economicRowDataMapTotalList[index]["DISPLAY_CUR"]
        val symbols = Symbols.symbols
        // index must be a valid position in the data list. DEM and FRF map to code 2 and JPY to
        // code 1. Any other currency X looks for a symbol whose nameEn is X/JPY, so USD matches
        // USD/JPY and returns that symbol's key. If several symbols match, the last one iterated
        // wins; no match gives 0, which is returned as null.
        return when(displayCur) {
        "DEM", "FRF" -> 2
        "JPY" -> 1
            else -> {
                var code = 0
                for ((key, symbol) in symbols) {
                    val str = symbol.nameEn.split('/')
                    if (str[0] == displayCur && str[1] == "JPY") {
                        code = key
                    }
                }
                code
            }
        }.let { if (it == 0) null else it }
    }



    /**
     * Menu labels in the order that onSelectCommand expects: index 0 NewOrder, 1
     * PositionOrSettlementOrder, 2 ASSpeed, 3 Chart. They are built once, when the fragment object
     * is created.
     */
    private val commands = arrayOf(
            getLocalized("NewOrder"),
            getLocalized("PositionOrSettlementOrder"),
            getLocalized("ASSpeed"),
            getLocalized("Chart")
    )

    /*********************************** configデータのload&save処理 **************************/

    // true:ロード成功、false:保存データなし
    private fun configLoad(): Boolean {
        // The settings are stored as one Gson JSON string under economicCalendarConfigData in the
        // private economic_calendar_config preferences file. requireContext throws if the fragment
        // is not attached.
        val prefs = requireContext().getSharedPreferences("economic_calendar_config", Context.MODE_PRIVATE)
        // key から値を取れない場合は空文字
        val strData = prefs.getString("economicCalendarConfigData", null) ?: ""


        if (strData.isEmpty()) {
            return false
        }

        // Saved JSON with a null termData or importanceData makes the !! below throw;
        // countryListData is taken as it is.
        val jsonData = Gson().fromJson(strData, EconomicCalendarConfigFragment.EconomicCalendarConfigData::class.java)

        // セーブしたデータでリストの条件を決定させる
        narrowTerm = jsonData.termData!!
        narrowImportance = jsonData.importanceData!!
        narrowCountryList = jsonData.countryListData

        return true
    }




    /**
     * Expects exactly the 14-digit yyyyMMddHHmmss form; a shorter number makes substring throw.
     * The pieces keep their leading zeros, so month 3 stays "03".
     */
    private fun nowTimeParse(nowTime: Long) {
        // longを文字Stringに変えて、パースしやすいようにする
        val nowTimeString = nowTime.toString()

        nowYear = nowTimeString.substring(0, 4)
        nowMonth    = nowTimeString.substring(4, 6)
        nowDay      = nowTimeString.substring(6, 8)
        nowHour     = nowTimeString.substring(8, 10)
        nowMinute   = nowTimeString.substring(10, 12)
        nowSecond   = nowTimeString.substring(12, 14)
    }


    private fun urlSet() {
        // 月初は先月分、7日後が来月なら来月分も取得する
          when (nowDay.toInt()){
            // On day 01 of month 01, lastMonth becomes the previous year followed by 12; on day 01
            // of month 05 it becomes the same year followed by 04, padded to two digits.
            1->{
                downloadCase = 1
                if (isLastMonthWillLastYear()) {
                    lastMonth = (nowYear.toInt() - 1).toString() + "12"
                    thisMonth = nowYear + nowMonth
                    nextMonth = ""
                } else {
                    lastMonth = nowYear + (nowMonth.toInt() - 1).toString().padStart(2,'0')
                    thisMonth = nowYear + nowMonth
                    nextMonth = ""
                }

            }
            else->{
                // On day 28 of a 30-day month, the date 7 days ahead falls in the next month, so
                // case 2 applies. In month 12, isWeekPlusNextYear is true and nextMonth becomes
                // the next year followed by 01; otherwise it is the month plus one, padded, so 04
                // gives 05.
                when (isWeekPlusNextMonth()){
                    true->{
                        downloadCase = 2
                        if (isWeekPlusNextYear()) {
                            lastMonth = ""
                            thisMonth = nowYear + nowMonth
                            nextMonth = (nowYear.toInt() + 1).toString() + "01"
                        } else {
                            lastMonth = ""
                            thisMonth = nowYear + nowMonth
                            nextMonth = (nowYear) + (nowMonth.toInt() + 1).toString().padStart(2,'0')
                        }
                    }
                    else->{
                        // Any day from which the date 7 days ahead stays in the same month, such
                        // as day 10, fetches this month only.
                        downloadCase = 3
                        lastMonth   = ""
                        thisMonth   = nowYear + nowMonth
                        nextMonth   = ""
                    }
                }
            }
        }


        // A month name left empty keeps its URL fields from an earlier run.
        // getEconomicCalendarDataTask reads only the fields of the current downloadCase, so those
        // older values are not fetched.
        if (lastMonth.length > 0) {
            economicCalendarDataUrlMainEmgLast = economicCalendarDataUrlMain +
                    EMG_TAG + lastMonth + XML_EXTENSION

            economicCalendarDataUrlMainAllLast = economicCalendarDataUrlMain +
                    ALL_TAG + lastMonth + XML_EXTENSION
        }

        if (thisMonth.length > 0) {
            economicCalendarDataUrlMainEmgThis = economicCalendarDataUrlMain +
                    EMG_TAG + thisMonth + XML_EXTENSION

            economicCalendarDataUrlMainAllThis = economicCalendarDataUrlMain +
                    ALL_TAG + thisMonth + XML_EXTENSION
        }

        if (nextMonth.length > 0) {
            economicCalendarDataUrlMainEmgNext = economicCalendarDataUrlMain +
                    EMG_TAG + nextMonth + XML_EXTENSION

            economicCalendarDataUrlMainAllNext = economicCalendarDataUrlMain +
                    ALL_TAG + nextMonth + XML_EXTENSION
        }

    }


    // XMLデータを解析してリストデータにしまう
    private fun parseXML(parseData: String): List<Map<String, String>> {
        // 返す変数
        var returnList = listOf<Map<String, String>>()

        // ROW内のデータを仮格納する変数
        var rowStructure = mutableMapOf<String, String>()

        // An empty document, including one whose download failed, gives an empty list.
        if (parseData.isEmpty()) {
            return returnList
        }

        val xpp = XmlPullParserFactory.newInstance().newPullParser()
        // parseする文字データをセット
        xpp.setInput(StringReader( parseData ))

        // getXMLText advances the parser by one event to read an element's text, and the loop
        // below advances once more. The sequence is START_TAG here, then TEXT or END_TAG inside
        // getXMLText, then the next event here.
        var eventType = xpp.eventType

        // Parseをstartからendまで廻す
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                // getName returns null for text events, so they match neither check below.
                val name = xpp.getName()

                // </ROW>で行データを確定する
                if (eventType == XmlPullParser.END_TAG && name == EconomicXmlDataName.ROW.name) {
                    // At the end of each ROW the placeholder times are filled in and times of
                    // 24:00 or later are moved to the next day, and only then is the row filtered,
                    // because the filter compares the adjusted DATE and TIME. The combined title
                    // and the colour flag are computed only for rows that pass.
                    changeNoTimeItem(rowStructure)

                    convert24HTime(rowStructure)

                    // 条件に合う行のみリストに追加
                    if(isNarrowDownItem(rowStructure)) {
                        setMonNameComp(rowStructure)
                        // 発表直前の行の色のflagをセット
                        setRowColorFlag(rowStructure)

                        // Each add builds a new list. rowStructure is then replaced with a fresh
                        // map rather than cleared, because returnList still refers to the map just
                        // added.
                        returnList = returnList + rowStructure

                    }

                    // 次の行の為に初期化
                    rowStructure = mutableMapOf()

                }

                // Element names not listed here, ROW itself included, are skipped, and their text
                // events pass through the loop unread.
                if (eventType == XmlPullParser.START_TAG && name != null) {
                    when(name) {
                        // Each known element stores its text, and the display values derived from
                        // it, in the current row map through getXMLText.
                        EconomicXmlDataName.DISPLAY.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.DISPLAY.name, rowStructure)
                        }
                        EconomicXmlDataName.RESULT.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.RESULT.name, rowStructure)
                        }
                        EconomicXmlDataName.IMPORTANCE.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.IMPORTANCE.name, rowStructure)
                        }
                        EconomicXmlDataName.ESTIMATE.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.ESTIMATE.name, rowStructure)
                        }
                        EconomicXmlDataName.pubDate.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.pubDate.name, rowStructure)
                        }
                        EconomicXmlDataName.NO.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.NO.name, rowStructure)
                        }
                        EconomicXmlDataName.CUR.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.CUR.name, rowStructure)
                        }
                        EconomicXmlDataName.MON.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.MON.name, rowStructure)
                        }
                        EconomicXmlDataName.COMP.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.COMP.name, rowStructure)
                        }
                        EconomicXmlDataName.DATE.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.DATE.name, rowStructure)
                        }
                        EconomicXmlDataName.LAST.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.LAST.name, rowStructure)
                        }
                        EconomicXmlDataName.NAME.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.NAME.name, rowStructure)
                        }
                        EconomicXmlDataName.TIME.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.TIME.name, rowStructure)
                        }
                        EconomicXmlDataName.WEEKDAY.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.WEEKDAY.name, rowStructure)
                        }
                        EconomicXmlDataName.CHANGE.name -> { rowStructure = getXMLText(xpp, EconomicXmlDataName.CHANGE.name, rowStructure)
                        }
                    }

                }

                eventType = xpp.next()
            } catch (excep: Exception) {
                // Any exception while parsing, such as a malformed document or a
                // NumberFormatException from getXMLText, discards every row of this document, not
                // only the current one.
                return mutableListOf()

            }
        }

        return returnList

    }


    /*********************************** XMLデータのParseする処理 **************************/

    private fun getXMLText(xpp: XmlPullParser, keyString: String, mapTmpData:MutableMap<String, String>): MutableMap<String, String> {

        // 次のデータを取る
        val eventType = xpp.next()

        // Reads the event right after a START_TAG and writes keyString and its derived display
        // values into mapTmpData, which is also returned. An immediate END_TAG means the element
        // is empty; the text "*" is treated like empty for the display values.
        when (eventType) {
            XmlPullParser.END_TAG -> {
                // データが無かった場合は空にする
                mapTmpData[keyString] = ""
                // An empty element gets empty display values, with two exceptions. IMPORTANCE
                // becomes "0", so that later toInt calls work. DISPLAY_CUR becomes NON, which
                // getCurrencyPairCodeByFxCur maps to no pair code.
                when (keyString) {
                    EconomicXmlDataName.RESULT.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_RESULT.name] = ""
                    }
                    EconomicXmlDataName.IMPORTANCE.name -> {
                        // 重要度が無い場合は0にする
                        mapTmpData[EconomicXmlDataName.IMPORTANCE.name] = "0"
                    }
                    EconomicXmlDataName.ESTIMATE.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_ESTIMATE.name] = ""
                    }
                    EconomicXmlDataName.CUR.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_CUR.name] = "NON"
                    }
                    EconomicXmlDataName.MON.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_MON.name] = ""
                    }
                    EconomicXmlDataName.COMP.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_COMP.name] = ""
                    }
                    EconomicXmlDataName.DATE.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_DATE.name] = ""
                    }
                    EconomicXmlDataName.LAST.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_LAST.name] = ""
                    }
                    EconomicXmlDataName.NAME.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_NAME.name] = ""
                    }
                    EconomicXmlDataName.TIME.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_TIME.name] = ""
                    }
                    EconomicXmlDataName.WEEKDAY.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_WEEKDAY.name] = ""
                    }
                    EconomicXmlDataName.CHANGE.name -> {
                        mapTmpData[EconomicXmlDataName.DISPLAY_CHANGE.name] = ""
                    }
                }

            }

            // The raw text is stored first; the cases below may replace it with a normalised form
            // for CUR, DATE, TIME and IMPORTANCE.
            XmlPullParser.TEXT -> {
                val textData = xpp.getText()
                mapTmpData[keyString] = textData

                // 空か"*"の場合は表示用データを空にする
                when (keyString) {
                    EconomicXmlDataName.RESULT.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_RESULT.name] = ""

                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_RESULT.name] = textData
                        }
                    }
                    // A missing importance becomes "0", so that isNarrowDownItem and
                    // changeNoTimeItem can call toInt; non-numeric text is kept and makes those
                    // toInt calls throw later.
                    EconomicXmlDataName.IMPORTANCE.name -> {
                        // 重要度が空の場合は0にする
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.IMPORTANCE.name] = "0"

                        } else {
                            mapTmpData[EconomicXmlDataName.IMPORTANCE.name] = textData
                        }
                    }
                    EconomicXmlDataName.ESTIMATE.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_ESTIMATE.name] = ""

                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_ESTIMATE.name] = textData
                        }

                    }
                    // CUR keeps the XML code and DISPLAY_CUR gets the FX code, so TRL becomes TRY
                    // and PLZ becomes PLN; the country name is then looked up by the FX code. A
                    // code missing from curToFXMap gives NON for both display values.
                    EconomicXmlDataName.CUR.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.CUR.name] = ""

                            mapTmpData[EconomicXmlDataName.DISPLAY_CUR.name] = "NON"
                            mapTmpData[EconomicXmlDataName.DISPLAY_COUNTRY_NAME.name] = "NON"

                        } else {
                            // XMLの通貨コードをFX通貨コードと国名に変換
                            val fxCur = curToFXMap[textData] ?: "NON"
                            val countryName = countryJPNameMap[fxCur] ?: "NON"

                            mapTmpData[EconomicXmlDataName.DISPLAY_CUR.name] = fxCur
                            mapTmpData[EconomicXmlDataName.DISPLAY_COUNTRY_NAME.name] = countryName
                        }
                    }
                    EconomicXmlDataName.MON.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_MON.name] = ""
                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_MON.name] = textData
                        }

                    }
                    EconomicXmlDataName.COMP.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_COMP.name] = ""
                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_COMP.name] = textData
                        }

                    }
                    EconomicXmlDataName.DATE.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_DATE.name] = ""
                        } else {
                            // 日付処理
                            val str = textData.split("/")
                            // DATE is expected as yyyy/MM/dd. Fewer than three parts make str[1]
                            // or str[2] throw, which drops the whole document in parseXML. DATE is
                            // stored as yyyyMMdd, and a value ending in /03/05 gives DISPLAY_DATE
                            // 03/05.
                            val year = str[0]
                            val month = str[1]
                            val day = str[2]

                            mapTmpData[EconomicXmlDataName.DATE.name] = textData.replace("/", "")

                            mapTmpData[EconomicXmlDataName.DISPLAY_DATE.name] = "$month/$day"
                        }

                    }
                    EconomicXmlDataName.LAST.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_LAST.name] = ""
                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_LAST.name] = textData
                        }

                    }
                    EconomicXmlDataName.NAME.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_NAME.name] = ""
                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_NAME.name] = textData
                        }
                    }
                    EconomicXmlDataName.TIME.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.TIME.name] = ""
                            mapTmpData[EconomicXmlDataName.DISPLAY_TIME.name] = ""
                        } else {
                            // TIME is expected as H:M, and both parts are padded: 9:5 becomes TIME
                            // 0905 and DISPLAY_TIME 09:05, while 25:30 becomes 2530, which
                            // convert24HTime later moves to the next day. A value without a colon
                            // makes str[1] throw.
                            val str = textData.split(":")
                            // 時と分をそれぞれ2桁にする
                            val hour = str[0]
                            val minute = str[1]

                            val hourLen2 = hour.padStart(2,'0')
                            val minuteLen2 = minute.padStart(2,'0')
                            mapTmpData[EconomicXmlDataName.TIME.name] = hourLen2 + minuteLen2

                            mapTmpData[EconomicXmlDataName.DISPLAY_TIME.name] = "$hourLen2:$minuteLen2"
                        }
                    }
                    EconomicXmlDataName.WEEKDAY.name -> {
                        val weekdayStringIndex = EconomicXmlDataName.WEEKDAY.name
                        // The weekday is read back from the map, where it was just stored. Values
                        // 1 to 7 give the Monday to Sunday labels, any other number leaves
                        // DISPLAY_WEEKDAY unset, and non-numeric text, "*" included, throws.
                        val getWeekDayValue = mapTmpData.get(weekdayStringIndex).toString()
                        val displayWeekKey = EconomicXmlDataName.DISPLAY_WEEKDAY.name


                        when(getWeekDayValue.toInt()) {
                            1-> mapTmpData.set(displayWeekKey, "(月)")
                            2-> mapTmpData.set(displayWeekKey, "(火)")
                            3-> mapTmpData.set(displayWeekKey, "(水)")
                            4-> mapTmpData.set(displayWeekKey, "(木)")
                            5-> mapTmpData.set(displayWeekKey, "(金)")
                            6-> mapTmpData.set(displayWeekKey, "(土)")
                            7-> mapTmpData.set(displayWeekKey, "(日)")

                        }
                    }
                    EconomicXmlDataName.CHANGE.name -> {
                        if (textData.isNullOrEmpty() || textData == "*") {
                            mapTmpData[EconomicXmlDataName.DISPLAY_CHANGE.name] = ""
                        } else {
                            mapTmpData[EconomicXmlDataName.DISPLAY_CHANGE.name] = textData
                        }
                    }
                }

            }
        }

        return mapTmpData

    }


    /*********************************** 汎用## ****************************************/

    // listRangeの前日0時から、nowTimeのaddDay日後までの日付で、24時前ならtrue
    private fun isDayPlusNotNarrowDown(dateStr: String, timeStr: String, nowTime: String, addDay: Int, listRange: String): Boolean{

        // Appends 00 seconds to the yyyyMMddHHmm listRange so that dayPlusDate can read it, then
        // moves back one day; only the yyyyMMdd part is compared. With server day 15 and an addDay
        // of 3, rows dated day 14 through day 18 pass if their TIME is below 2400. Both sides are
        // 8-digit numbers, so integer order matches date order, across month ends too.
        val plusDateISO = dayPlusDate("${listRange}00", -1) + "0000"

        // 現在の時刻＋指定の日数
        val configRangeEndDateTime = dayPlusDate(nowTime, addDay)

        val configRangeStartDay = plusDateISO.substring(0, 8)
        val configRangeStartTime = plusDateISO.substring(8, 12)

        if(dateStr.toInt() < configRangeStartDay.toInt()) {
            return false
        }
        if (dateStr.toInt() <= configRangeEndDateTime.toInt()) {
            if (timeStr.toInt() >= 2400) {
                return false
            }
        }
        else {
            return false
        }

        return true
    }




    // 期間・重要度・通貨の条件で表示する行か判定する
    private fun isNarrowDownItem(rowStructurParseItem: Map<String, String>): Boolean {

        // A missing or "*" date becomes 00000000, which lies before any range start and so fails
        // the term filter; a missing time becomes 0000.
        val dateValue = rowStructurParseItem[EconomicXmlDataName.DATE.name]
        val date = if (dateValue.isNullOrEmpty() || dateValue == "*") "00000000" else dateValue

        val timeValue = rowStructurParseItem[EconomicXmlDataName.TIME.name]
        val time = if (timeValue.isNullOrEmpty() || timeValue == "*") "0000" else timeValue


        // narrowTerm values 0, 1 and 2 allow 1, 3 and 7 days after the server date; any other
        // value skips the term check.
        when (narrowTerm) {
            // 0:１日 1:３日 2:７日
            0 -> {
                if (!(isDayPlusNotNarrowDown(date, time, nowTime.toString(),1, "${nowYear}${nowMonth}${nowDay}${nowHour}${nowMinute}"))) {
                    return false
                }
            }
            1 -> {
                if (!(isDayPlusNotNarrowDown(date, time, nowTime.toString(),3, "${nowYear}${nowMonth}${nowDay}${nowHour}${nowMinute}"))) {
                    return false
                }
            }
            2 -> {
                if (!(isDayPlusNotNarrowDown(date, time, nowTime.toString(),7, "${nowYear}${nowMonth}${nowDay}${nowHour}${nowMinute}"))) {
                    return false
                }
            }
        }


        // With a narrowImportance of 2, an importance of 1 fails and 3 passes; a row without an
        // IMPORTANCE key counts as 0.
        if((rowStructurParseItem[EconomicXmlDataName.IMPORTANCE.name]?.toInt() ?: 0) < narrowImportance) {
            return false
        }

        val currencyString  = rowStructurParseItem[EconomicXmlDataName.DISPLAY_CUR.name]


        // Any matching entry whose switch is off hides the row at once; the row passes only if at
        // least one matching entry has its switch on. A DISPLAY_CUR of NON is therefore shown only
        // if the config list has an entry for NON.
        var notFoundFlag = false

        for ( item in narrowCountryList) {
            // configで選択した通貨と一致するか
            if( item.fxCur == currencyString) {

                // switchがOFFならそのデータは表示しない
                if (!item.switch) {
                    return false

                } else {
                    notFoundFlag = true
                }
            }
        }

        // configに無い通貨は表示しない
        return notFoundFlag

    }


    /**
     * With DISPLAY_MON A, DISPLAY_NAME B and DISPLAY_COMP C, the title is AB(C); with an empty
     * DISPLAY_COMP it is AB.
     */
    private fun setMonNameComp(rowStructurParseItem: MutableMap<String, String>) {
        val mon = rowStructurParseItem[EconomicXmlDataName.DISPLAY_MON.name]
        val name = rowStructurParseItem[EconomicXmlDataName.DISPLAY_NAME.name]
        val comp = rowStructurParseItem[EconomicXmlDataName.DISPLAY_COMP.name]

        // mon + name + (comp)
        val monNameComp = mon + name + if(comp.equals("")) "" else "(${comp})"

        rowStructurParseItem[EconomicXmlDataName.DISPLAY_MON_NAME_COMP.name] = monNameComp

    }

    /**
     * DISPLAY_ROW_COLOR ends as "true" or as an empty string; a row without a usable date or time
     * keeps the empty string.
     */
    private fun setRowColorFlag(rowStructurParseItem: MutableMap<String, String>) {
        // 初期化
        rowStructurParseItem.set(EconomicXmlDataName.DISPLAY_ROW_COLOR.name, "")

        val economicDataDate = getEconomicDataToDate(rowStructurParseItem) ?: return

        val nowDataDate = getNowToDate(nowTime.toString())

        // An event at 09:30 with a server time of 09:22 gives 8, so the row is coloured. A server
        // time of 09:30 gives 0 and one of 09:41 gives -11, so neither colours the row.
        val minuteDiffInt = diffMinute(economicDataDate, nowDataDate)

        // 発表10分前以内で、時間未定の行でなければ色を付ける
        if(10 >= minuteDiffInt && minuteDiffInt > 0) {
            if (rowStructurParseItem.get(EconomicXmlDataName.DISPLAY_THROUGH_ROW.name) == "true") {
                return
            }
            rowStructurParseItem.set(EconomicXmlDataName.DISPLAY_ROW_COLOR.name, "true")
        }

    }

    /**
     * Walks the sorted rows and keeps the earliest index whose date and time are at or after the
     * server minute, skipping rows with a placeholder time. The strict comparison keeps the first
     * of several equal gaps. The index minus one goes to latestAfterIndex: rows at 09:00, 10:00
     * and 11:00 with a server time of 09:30 give index 1 and latestAfterIndex 0. The method
     * returns that same value, or the list size when it is negative.
     */
    private fun getDisplayTopRowIndex(rowStructurParseItem: List<Map<String, String>>): Int {
        var economicDataIndex = -1

        rowStructurParseItem.forEachIndexed { index, map ->
            val economicDataDate = getEconomicDataToDate(map) ?: return@forEachIndexed

            val nowDataDate = getNowToDate(nowTime.toString())

            // 現在に一番近い未来の指標時間を探す
            val diffTime = economicDataDate.time - nowDataDate.time

            if (diffMinimum > diffTime && diffTime >= 0) {
                // 時間未定の行は対象外
                if (map[EconomicXmlDataName.DISPLAY_THROUGH_ROW.name] == "true") {
                    return@forEachIndexed
                }

                diffMinimum = diffTime
                economicDataIndex = index
            }
        }

        economicDataIndex -= 1
        latestAfterIndex = economicDataIndex

        return if (economicDataIndex >= 0) {
            economicDataIndex
        } else {
            rowStructurParseItem.size
        }
    }

    /**
     * Builds a Date from DATE (yyyyMMdd) and TIME (HHmm) in the device's default time zone. A
     * missing or "*" value of either gives null, so callers skip the row. Both must be in the
     * normalised forms written by getXMLText and convert24HTime, or substring may throw.
     */
    private fun getEconomicDataToDate(rowStructurParseItem: Map<String, String>): Date? {

        val economicDataDateString  = rowStructurParseItem[EconomicXmlDataName.DATE.name]

        // 日付か時間が無い場合はnull
        if (economicDataDateString.isNullOrEmpty() || economicDataDateString == "*"){
            return null
        }

        val economicDataTimeString = rowStructurParseItem[EconomicXmlDataName.TIME.name]
        if (economicDataTimeString.isNullOrEmpty() || economicDataTimeString == "*"){
            return null
        }

        val tmpYear     = economicDataDateString.substring(0, 4)
        val tmpMonth    = economicDataDateString.substring(4, 6)
        val tmpDay      = economicDataDateString.substring(6, 8)
        val tmpHour     = economicDataTimeString.substring(0, 2)
        val tmpMinute   = economicDataTimeString.substring(2, 4)


        val dateFormatString = "$tmpYear/$tmpMonth/$tmpDay $tmpHour:$tmpMinute"
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

        // 文字データをDate型に変換
        return dateFormat.parse(dateFormatString)

    }

    // yyyyMMddHHmmss の文字列からDateにする（秒は無視）
    private fun getNowToDate(nowTime: String): Date {
        val tmpYear = nowTime.substring(0, 4)
        val tmpMonth = nowTime.substring(4, 6)
        val tmpDay = nowTime.substring(6, 8)
        val tmpHour = nowTime.substring(8, 10)
        val tmpMinute = nowTime.substring(10, 12)
        val tmpSecond = nowTime.substring(12, 14)

        val tmpTimeString = "$tmpYear/$tmpMonth/$tmpDay $tmpHour:$tmpMinute"

        // Uses the same pattern and default time zone as getEconomicDataToDate, so the difference
        // of the two dates is a whole number of minutes.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

        val nowTimeDate = dateFormat.parse(tmpTimeString)

        return nowTimeDate!!
    }

    private fun diffMinute(economicDataDate: Date, nowDataDate: Date): Int {
        val minutePareMilliseconds: Int = 60000

        // The integer division truncates toward zero; with both dates on whole minutes the result
        // is exact, so 480000 ms gives 8.
        return ((economicDataDate.time - nowDataDate.time) / minutePareMilliseconds).toInt()
    }

    // 発表時間未定の重要指標に仮の時間を入れる
    private fun changeNoTimeItem(rowStructure: MutableMap<String, String>) {

        // 時間が無い場合に20時の項目とする
        if (rowStructure.get(EconomicXmlDataName.CUR.name).equals("USD")
                && (rowStructure.get(EconomicXmlDataName.IMPORTANCE.name)?.toInt() ?: 0) >= 1
                && rowStructure.get(EconomicXmlDataName.TIME.name).equals("") ) {

            // Applies when the raw CUR is USD, the importance is at least 1 and TIME is an empty
            // string, which getXMLText leaves for an empty or "*" TIME element; a row with no TIME
            // element has no key and is left alone. The through flag makes setRowColorFlag and
            // getDisplayTopRowIndex skip the row, while DISPLAY_TIME stays empty.
            rowStructure.set(EconomicXmlDataName.DISPLAY_THROUGH_ROW.name, "true")

            rowStructure.set(EconomicXmlDataName.TIME.name, "2000")
        }

        // 時間が無い場合に9時の項目とする
        if (rowStructure.get(EconomicXmlDataName.CUR.name).equals("JPY")
                && (rowStructure.get(EconomicXmlDataName.IMPORTANCE.name)?.toInt() ?: 0) >= 1
                && rowStructure.get(EconomicXmlDataName.TIME.name).equals("") ) {

            // The same rule for JPY rows. Both checks compare the XML code in CUR, not
            // DISPLAY_CUR.
            rowStructure.set(EconomicXmlDataName.DISPLAY_THROUGH_ROW.name, "true")

            rowStructure.set(EconomicXmlDataName.TIME.name, "0900")
        }
    }

    /**
     * Because the sort keys are taken before the roll-over, a row at 25:30 sorts after 23:59 of
     * its own listed day. Only DATE and TIME change, so 2530 on day 05 becomes TIME 0130 on DATE
     * day 06. DISPLAY_DATE and DISPLAY_TIME keep what getXMLText set, except that a row without a
     * usable DATE has its DISPLAY_DATE cleared.
     */
    private fun convert24HTime(rowStructureParseItem: MutableMap<String, String>) {
        // 並べ替え用に元の日付と時間を残す
        rowStructureParseItem.set(EconomicXmlDataName.SORT_DATE.name, rowStructureParseItem.get(EconomicXmlDataName.DATE.name)?:"")
        rowStructureParseItem.set(EconomicXmlDataName.SORT_TIME.name, rowStructureParseItem.get(EconomicXmlDataName.TIME.name)?:"")

        if (rowStructureParseItem.get(EconomicXmlDataName.TIME.name) != "") {

            // TIME is the 4-digit HHmm string here, so 2400 stands for 24:00. A missing TIME reads
            // as 0 and is left unchanged.
            val hour = rowStructureParseItem.get("TIME")?.toInt() ?: 0
            // 24時以上なら翌日の時間にする
            if (hour >= 2400) {
                if (!rowStructureParseItem.get(EconomicXmlDataName.DATE.name).isNullOrEmpty()
                     && rowStructureParseItem.get(EconomicXmlDataName.DATE.name) != "*") {

                    rowStructureParseItem.set(EconomicXmlDataName.DATE.name,
                        dayPlusDate(rowStructureParseItem.get(EconomicXmlDataName.DATE.name)!! + "000000", 1))

                } else {
                    rowStructureParseItem.set(EconomicXmlDataName.DISPLAY_DATE.name, "")

                }

                val str = "${hour - 2400}".padStart(4,'0')
                rowStructureParseItem.set(EconomicXmlDataName.TIME.name, str)
            }

        }
    }

    /**
     * Every key is compared as a string. SORT_DATE and SORT_TIME have a fixed width, so their
     * string order matches time order, while IMPORTANCE is compared as text and NO as a number,
     * with non-numeric values treated as null. Missing values count as null, which sorts first in
     * the ascending steps and last in the descending step.
     */
    private fun economicRowDataMapListSort(economicRowDataListList: List<List<Map<String, String>>>): List<Map<String, String>> {
        val economicRowDataListListSorted = mutableListOf<Map<String, String>>()
        economicRowDataListList.forEach {
            economicRowDataListListSorted.addAll(it)
        }

        // 日付、時間、通貨の昇順、重要度の降順、番号の昇順で並べる
        economicRowDataListListSorted.sortWith(
            compareBy<Map<String, String>> { it[EconomicXmlDataName.SORT_DATE.name] }
                .thenBy { it[EconomicXmlDataName.SORT_TIME.name] }
                .thenBy { it[EconomicXmlDataName.DISPLAY_CUR.name] }
                .thenByDescending { it[EconomicXmlDataName.IMPORTANCE.name] }
                .thenBy { it[EconomicXmlDataName.NO.name]?.toIntOrNull() }
        )

        return economicRowDataListListSorted

    }


    // yyyyMMddHHmmss に時間を足して yyyyMMddHHmm を返す
    private fun hourPlusDate(str: String, addHour: Int ): String {
        // Lets Calendar carry the added hours into the day, month and year, so 23:30 plus 2 hours
        // gives 01:30 on the next day. The month is made 0-based before set, and the seconds are
        // not passed to the calendar.
        val tmpYear = str.substring(0, 4).toInt()
        val tmpMonth = str.substring(4, 6).toInt() - 1
        val tmpDay = str.substring(6, 8).toInt()
        val tmpHour = str.substring(8, 10).toInt()
        val tmpMinute = str.substring(10, 12).toInt()
        val tmpSecond = str.substring(12, 14).toInt()

        val cal = Calendar.getInstance()
        cal.set(tmpYear, tmpMonth, tmpDay, tmpHour, tmpMinute)
        cal.add(Calendar.HOUR, addHour)

        val date = cal.getTime()
        val tmpYYYY = SimpleDateFormat("yyyy").format(date)
        val tmpMM = SimpleDateFormat("MM").format(date)
        val tmpDD = SimpleDateFormat("dd").format(date)
        val tmpHH = SimpleDateFormat("HH").format(date)
        val tmpMMM = SimpleDateFormat("mm").format(date)

        return "$tmpYYYY$tmpMM$tmpDD$tmpHH$tmpMMM"
    }

    // yyyyMMddHHmmss に日数を足して yyyyMMdd を返す
    private fun dayPlusDate(str: String, addDay: Int ): String {
        // Needs at least 14 characters even though only the first 12 go into the calendar, so
        // callers pad their values, as in DATE followed by 000000. Calendar carries both positive
        // and negative days across months and years: month 12 day 31 plus 1 gives month 01 day 01
        // of the next year, and day 01 minus 1 gives the last day of the previous month.
        val tmpYear = str.substring(0, 4).toInt()
        val tmpMonth = str.substring(4, 6).toInt() - 1
        val tmpDay = str.substring(6, 8).toInt()
        val tmpHour = str.substring(8, 10).toInt()
        val tmpMinute = str.substring(10, 12).toInt()

        val tmpSecond = str.substring(12, 14).toInt()

        val cal = Calendar.getInstance()
        cal.set(tmpYear, tmpMonth, tmpDay, tmpHour, tmpMinute)
        cal.add(Calendar.DATE, addDay)

        val date = cal.getTime()
        val tmpYYYY = SimpleDateFormat("yyyy").format(date)
        val tmpMM = SimpleDateFormat("MM").format(date)
        val tmpDD = SimpleDateFormat("dd").format(date)

        return "$tmpYYYY$tmpMM$tmpDD"
    }

    /**
     * Compares yyyyMM numbers for today and 7 days later. Day 25 of a 30-day month gives a later
     * month and therefore true; in month 12, the next year's 01 is also the larger number.
     */
    private fun isWeekPlusNextMonth(): Boolean {
        val nextWeek = dayPlusDate("${nowTime}", 7)
        val nextWeekYear = nextWeek.substring(0, 4)
        val nextWeekMonth = nextWeek.substring(4, 6)

        // 7日後が来月以降か判断
        if ((nextWeekYear + nextWeekMonth).toInt() > (nowYear + nowMonth).toInt()) {
            return true
        }

        return false
    }
    /**
     * True only when the date 7 days ahead lands in the next year, which happens from day 25 of
     * month 12 onward.
     */
    private fun isWeekPlusNextYear(): Boolean {
        val nextWeek = dayPlusDate("${nowTime}", 7)
        val nextWeekYear = nextWeek.substring(0, 4)

        // 7日後が来年以降か判断
        if (nextWeekYear.toInt() > (nowYear).toInt()) {
            return true
        }

        return false

    }

    /**
     * Moves the server date back one month with Calendar, using a 0-based month, and compares the
     * years, so only month 01 gives true.
     */
    private fun isLastMonthWillLastYear(): Boolean {
        val year    = nowTime.toString().substring(0, 4).toInt()
        val month   = nowTime.toString().substring(4, 6).toInt() - 1
        val day     = nowTime.toString().substring(6, 8).toInt()


        val calNow = Calendar.getInstance()
        calNow.set(year, month, day)


        calNow.add(Calendar.MONTH, -1)
        val passNow = calNow.getTime()

        val yearNow = SimpleDateFormat("yyyy").format(passNow)


        if (yearNow.toInt() < nowYear.toInt()) {
            return true
        }
        return false

    }

    /**
     * EventBus handler. The event supplies the TextView that shows the server time, then a
     * full-screen progress is shown and a load starts. If a load is already running, listViewStart
     * returns early, and the running load dismisses the progress when it finishes.
     */
    @Subscribe
    fun onEvent(ev: GetEconomicCalendarDataEvent) {
        timeText = ev.timeText
        App.showFullProgress()
        listViewStart()
    }




    override val layoutID: Int
        get() = R.layout.fragment_generic_list_wo_toolbar

    override val useFloatingFooter: Boolean
        get() = false

    /**
     * Pull-to-refresh is turned on here, and each pull reaches onPullToRefresh.
     */
    override val usePullToRefresh: Boolean
        get() = true

    override val useScrollableIcon: Boolean
        get() = true



}
