/*
 * Lists news headlines page by page from APIGetNews and opens the selected article in
 * NewsBodyFragment. refreshNews starts from an empty list, and refreshNewsMore continues after the
 * last stored record. Both store the request id in invokeID, so onReceiveResult applies only the
 * newest response, appends up to one page and reloads the list. Row count and layouts derive from
 * newsList, hasMoreNews and isFetched: a trailing More row loads the next page when it appears,
 * and an empty finished fetch shows one no-results row. Responses also trigger a purge of old read
 * marks, at most once per day.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMD
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetNews
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NewsListFragment : NGListFragment() {

    override fun titleType(): TitleType = TitleType.NO_CONTROL

    /**
     * Set at the end of onReceiveResult and cleared by refreshNews and onPause; it gates the
     * no-results row and the refetch in onResume.
     */
    private var isFetched: Boolean = false
    private var hasMoreNews: Boolean = false
    private var newsList = mutableListOf<NewsRecord>()
    private var newsUpdatedTime = 0L
    /**
     * Id of the latest request. It stays zero until the first call, which lets rowLayoutID tell
     * "not requested yet" apart from "no results".
     */
    private var invokeID = 0

    override val layoutID: Int
        get() = R.layout.fragment_generic_list_wo_toolbar

    /**
     * Page size: a response with more rows than this means another page exists.
     */
    private val newsCountInPage = Env.int_("NewsCountInPage")

    override val useFloatingFooter: Boolean
        get() = true
    override val usePullToRefresh: Boolean
        get() = true

    override fun onSelectTitleSelector(index: Int) {
        super.onSelectTitleSelector(index)
    }

    // 情報提供元選択の状態保持のため
    private var currentSetNewsSource = "NotSet"

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // 設定画面から戻ってきた場合など更新処理を行う
        if (!isFetched && (currentSetNewsSource != App.preferences.newsSource)) {
            // Since onPause clears isFetched, this refetches whenever the stored source preference
            // differs from the one last loaded. The initial "NotSet" makes the first resume fetch
            // unless the preference holds that same string.
            refreshNews()
            currentSetNewsSource = App.preferences.newsSource
        }
    }

    override fun onPause() {
        super.onPause()
        isFetched = false
    }

    override fun numberOfRows(): Int {
        var count = newsList.size

        // Adds one extra row for More; otherwise a finished fetch with no records shows a single
        // no-results row. Example: 20 records with more available gives 21 rows.
        if (hasMoreNews) {
            count += 1
        } else if (isFetched && count == 0) {
            count = 1
        }

        return count
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        val context = context ?: return

        // Demo logins get a message instead of the article, and logged-out users are sent to
        // login.
        if (App.isDemoLogin()) {
            App.showMessage(context, "", getLocalized("MSG_9007"))
            return
        }

        if (!App.isLogin()) {
            Commander.runCommand("open ${NGFXViews.login}")
            return
        }

        // Non-news rows (More, no-results) have no record and are ignored.
        newsList.getOrNull(index) ?: return

        // 選択位置の前後100件を詳細画面に渡す
        val listSize = newsList.size
        val listLastIndex = listSize - 1
        val desIndex = 100
        // Up to 100 records on each side of the tapped one are passed on. Example with 250
        // records: index 150 gives the slice 50 until 250 (200 items) with realIndex 100; index 30
        // gives 0 until 131 with realIndex 30, its own position.
        var startIndex = index - desIndex
        var endIndex = index + 1 + desIndex
        var realIndex = 0

        if (0 > startIndex) {
            realIndex = index
            startIndex = 0
        } else {
            realIndex = desIndex
        }
        // endIndex is exclusive; when index + 101 runs past the last record, the slice stops at
        // the list end.
        if (listLastIndex >= endIndex) {
            endIndex = endIndex
        } else {
            endIndex = listSize
        }
        val subNewsList = newsList.subList(startIndex, endIndex)

        val args = Bundle()
        args.putParcelableArray(ArgumentKeys.LIST, subNewsList.toTypedArray())
        args.putInt(ArgumentKeys.INDEX, realIndex)
        // Full-list position, echoed back as Return_Original_Index so the list can scroll to where
        // paging in the detail screen ended.
        args.putInt("Original_Index", index)

        val intent = RelayActivity.createIntent(context, RelayTarget.NEWS_BODY, args)
        startActivityForResult(intent, 0)

        // 既読テキスト変更
        val newsRow = rowView(index) as NewsRow
        // Marks the row read at once, matching the read entry the detail screen stores.
        newsRow.headlineLabel?.setTextColor(ContextCompat.getColor(App.instance, R.color.readTextColor))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val args = data?.getBundleExtra(ArgumentKeys.RESULT)

        var originalIndex = 0
        // Missing data or a missing extra falls back to 0, which scrolls to the top.
        originalIndex = args?.getInt("Return_Original_Index", 0) ?: 0

        // Uses NewsRow.rowHeight as the height of every row, matching heightForRow.
        ngListView?.scrollTo(0, NewsRow.rowHeight * originalIndex)

        // A NullPointerException from looking up or casting a row that is not present is ignored.
        try {
            // 既読テキストの色設定変更
            val newsRow = rowView(originalIndex) as NewsRow
            newsRow.headlineLabel?.setTextColor(ContextCompat.getColor(App.instance, R.color.readTextColor))
        } catch (e: NullPointerException) {
        }
    }

    override fun heightForRow(index: Int): Int = NewsRow.rowHeight

    /**
     * The no-results layout needs a request that has finished with nothing; the More layout sits
     * just past the last record.
     */
    override fun rowLayoutID(index: Int) = when {
        // データなしの場合
        newsList.isEmpty() && invokeID != 0 && isFetched -> R.layout.row_no_results
        hasMoreNews && index == newsList.size -> R.layout.row_more
        else -> R.layout.row_news
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is MoreRow) {
            row.titleLabel?.text = String.format(getLocalized("FetchMore"), newsCountInPage)
        } else if (row is NewsRow) {
            // The read lookup that follows sets the headline color and relies on this record being
            // present, since news rows only exist for list indices.
            row.news = newsList.getOrNull(index)
            // 既読状態
            App.database.newsRead_select(row.news!!.newsCode, row.news!!.source.codeString, row.news!!.bodyDate, row.headlineLabel!!)
        }
    }

    override fun onAppearRow(row: NGListRow, index: Int) {
        // A More row coming into view triggers the next page, giving scroll-to-load paging.
        if (hasMoreNews && (newsList.lastIndex < index) && row is MoreRow) {
            refreshNewsMore()
        }
    }

    private fun refreshNews() {
        newsList.clear()
        isFetched = false
        hasMoreNews = false

        // ここで１回目のAPIコール
        val api = APIGetNews(
            source = getNewsSource(),
        )
        // Replacing invokeID makes any response to an earlier request be ignored.
        invokeID = invokeAPI(api)
    }

    private fun refreshNewsMore() {
        // リストが空の場合は最初から取得する
        if (newsList.isEmpty()) {
            // With nothing stored there is no record to continue after.
            refreshNews()
            return
        }
        // The last record's code, source and date are sent so the request continues after it.
        val lastNews = newsList.last()
        // 2回目のAPIコール
        val api = APIGetNews(
            source = getNewsSource(),
            exNewsCode = lastNews.newsCode,
            exSource = lastNews.source,
            exBodyDate = lastNews.bodyDate,
        )
        invokeID = invokeAPI(api)
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        // Responses to superseded requests are dropped.
        if (api.invokeID != invokeID) return

        val rows = result.rows ?: return
        updatedTime = result.time

        val hasMore = rows.size
        // Example: with a page size of 20, a response of 21 rows sets hasMoreNews and keeps 20
        // rows; 20 or fewer rows clears it and keeps them all.
        hasMoreNews = newsCountInPage < hasMore
        val fetchCount = Math.min(rows.size, newsCountInPage)
        for (index in 0 until fetchCount) {
            val row = rows[index] as APIGetNews.Row
            // Only the first returned row is compared, and only against the record appended last.
            val lastNewsRecord = newsList.lastOrNull()
            // 同じ行が取得された場合はスキップする
            // 2回目のAPIリクエスト(更に読み込むを含む)のみで判定
            // bodyCode:記事No source:情報提供元 bodyDate:記事受信日時
            if (!(index == 0 && lastNewsRecord != null
                        && lastNewsRecord.bodyCode == row.bodyCode && lastNewsRecord.source == row.source && lastNewsRecord.bodyDate == row.bodyDate)
            ) {
                newsList.add(NewsRecord(row))
            }
        }
        // The list is redrawn before the read-mark purge, and isFetched only turns true after it.
        reloadData(true)
        endPullToRefresh()

        // ここからニュース既読の削除処理
        newsUpdatedTime = result.time
        // 年月日のみ切り出し
        var logindTimeCheck = newsUpdatedTime.toStringYMD().toString().replace("/", "").toLong()

        // 日で切り替わるための処理
        // 既読ニュースデータ削除の際に、比べるもの
        if (App.newsReadDeleteDateYMD == 0L || App.newsReadDeleteDateYMD != logindTimeCheck) {
            // Storing the day here limits the purge to once per calendar day of the response time.
            App.newsReadDeleteDateYMD = logindTimeCheck
            // 7日前の日付を計算するため、引数に-7を設定
            var comparisonDate = NGDate.dayPlusDate(newsUpdatedTime.toString(), -(7))

            // 7日より前の既読データを削除
            App.database.newsRead_delete(comparisonDate)
        }
        // ここまでニュース既読の削除処理

        isFetched = true
    }

    override fun onPullToRefresh() {
        // Pull-to-refresh, login and logout all restart from the first page.
        refreshNews()
    }

    override fun onLogin() {
        refreshNews()
    }

    override fun onLogout() {
        refreshNews()
    }

    private fun getNewsSource(): NewsSourceCode? {
        // UNKNOWN maps to null, so the request is made without a source value.
        return NewsSourceCode.fromCodeString(App.preferences.newsSource).let {
            if (NewsSourceCode.UNKNOWN == it) null else it
        }
    }
}
