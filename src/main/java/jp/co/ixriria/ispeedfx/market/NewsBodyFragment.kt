/*
 * Shows one news article out of a list passed in the arguments and lets the user step to the
 * previous or next entry. onCreate fills newsList and the two indexes, and onViewCreated binds the
 * views and calls refresh. Every index change goes through refresh, which marks the item read,
 * fetches or replaces the body text, then redraws the toolbar and colors. newsIndex addresses the
 * passed sub-list, while originalIndex tracks the same item in the caller's full list, and
 * backFunction hands the latter back.
 */
package jp.co.ixriria.ispeedfx.market

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetNewsBody
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class NewsBodyFragment : NGFragment() {
    /**
     * Filled once in onCreate from the parcelable array argument; every entry must be a NewsRecord
     * or the cast throws.
     */
    var newsList = mutableListOf<NewsRecord>()

    var newsIndex: Int = 0
    /**
     * Moves in step with newsIndex. Example: full-list item 150 opened as sub-list item 100
     * becomes 101 and 151 after Next.
     */
    var originalIndex: Int = 0

    var headerArea: ViewGroup? = null
    var bodyArea: ScrollView? = null
    var header: TextView? = null
    var newsSource: TextView? = null
    var body: TextView? = null

    // 0: 通常ニュース それ以外: オプションニュース
    var redTextFlag: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the list stays empty, so refresh later returns without showing
        // anything, and the tracking call below is skipped too.
        val args = arguments ?: return
        // Indexes are read from the arguments only on first creation, and from saved state when restored.
        val list = args.getParcelableArray(ArgumentKeys.LIST)!!
        for (element in list) newsList.add(element as NewsRecord)
        if (null == savedInstanceState) {
            newsIndex = args.getInt(ArgumentKeys.INDEX)
            originalIndex = args.getInt("Original_Index")
        } else {
            newsIndex = savedInstanceState.getInt(ArgumentKeys.INDEX)
            originalIndex = savedInstanceState.getInt("Original_Index")
        }

        SiteCatalyst.shared.track("market:news:detail", "market")
    }

    /**
     * Keys match the ones read in onCreate's restore branch, so paging done before a recreation is
     * kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ArgumentKeys.INDEX, newsIndex)
        outState.putInt("Original_Index", originalIndex)
    }

    override val layoutID: Int
        get() = R.layout.fragment_news_body

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headerArea = view.findViewById(R.id.header_area)
        bodyArea = view.findViewById(R.id.content_area)
        header = view.findViewById(R.id.header)
        newsSource = view.findViewById<TextView>(R.id.news_source)
        body = view.findViewById(R.id.content)

        refresh()

        // Back ボタン押下で前の画面に戻る
        view.setOnKeyListener { _, keyCode, event ->
            val isBack = keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN
            // Only the back key-down is consumed and triggers the return; key-up and all other
            // keys pass through.
            if (isBack) backFunction()
            isBack
        }
        view.isFocusableInTouchMode = true
        // The root view must hold focus to receive the key events handled above.
        view.requestFocus()
    }


    private fun refresh() {
        // An out-of-range index leaves the screen unchanged.
        val news = newsList.getOrNull(newsIndex) ?: return
        val api = APIGetNewsBody(news.bodyCode, news.source, news.execDate)

        header?.text = "【${news.bodyDate.toStringYMDHM()}】 ${news.headline}"
        newsSource?.text = news.sourceName
        // Cleared so the previous article's text is not shown while the new body loads.
        body?.text = ""
        redTextFlag = news.redTextFlag

        // 既読管理
        App.database.newsRead_insertOrReplace(news.newsCode, news.source.codeString, news.bodyDate)

        if (redTextFlag == 0) {
            // Captured so that a response arriving after the user has paged elsewhere is dropped
            // instead of overwriting the newer article.
            val requestIndex = newsIndex
            api.invoke { _, result, error ->
                if (requestIndex != newsIndex) return@invoke
                if (null != error) {
                    showErrorMessage(error)
                    return@invoke
                }

                // データ検証
                val body = result?.rows?.firstOrNull() as? APIGetNewsBody.Row
                // An empty result, or a first row of another type, is treated as a system error.
                if (body == null) {
                    showSystemError()
                    return@invoke
                }

                // Turns each two-character backslash-n sequence in the body into a real line
                // break.
                this.body?.text = body.newsBody.replace("\\n", "\n")
            }
        } else {
            // オプションニュースは本文の代わりにメッセージを表示
            this.body?.text = getLocalized("RedTextNewsMessage")
        }

        // Runs after newsIndex and redTextFlag are updated, so button enablement and header color
        // follow the new article.
        refreshToolBar()
        onUpdateSkin()
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        headerArea?.setBackgroundColor(Skin.strongBG)
        bodyArea?.setBackgroundColor(Skin.basicBG)
        if (redTextFlag == 0) {
            header?.setTextColor(Skin.strong)
        } else {
            // A non-zero redTextFlag gets a fixed red header regardless of skin.
            header?.setTextColor(Color.parseColor("#FF5555"))
        }
        newsSource?.setTextColor(Skin.light)
        body?.setTextColor(Skin.basic)
    }

    // ToolBar
    override fun rightBarButtons(): List<BarButtonDefinition> {
        // Button order here (Previous at 0, Next at 1) is what onTapRightBarButton matches on.
        val enablePrev = newsIndex > 0
        val enableNext = newsIndex < newsList.size - 1
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Previous"), enablePrev),
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Next"), enableNext),
        )
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        when (index) {
            // Bounds are rechecked, so a tap at either end leaves both indexes unchanged.
            0 -> if (newsIndex > 0) {
                newsIndex -= 1
                originalIndex -= 1
                refresh()
            }

            1 -> if (newsIndex < newsList.size - 1) {
                newsIndex += 1
                originalIndex += 1
                refresh()
            }
        }
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        backFunction()
    }

    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String = getLocalized("NewsBody")

    private fun backFunction() {
        // Reports the position in the caller's full list under the key NewsListFragment reads in
        // onActivityResult; the result code is cancelled either way.
        finish(Activity.RESULT_CANCELED, Bundle().also {
            it.putInt("Return_Original_Index", originalIndex)
        })
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }
}
