/*
 * Robolectric tests of the market tab's news list and article pages against the stub's news. Tests
 * open the list on segment 3 and wait for it to settle, then tap rows. Each tap starts a
 * RelayActivity, which the test builds by hand from the intent the main activity started. Read
 * marks are checked directly in the news Room database through a freshly built DAO. One test
 * changes the stub's page size, and close sets it back to 20 after Drive.close.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.ixriria.ispeedfx.Boot
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.db.DatabaseManager
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Info

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @After fun close() { Drive.close(); Info.newsPageSize = 20 }

    /**
     * Rows whose news is null are dropped, so the count and indexes refer only to rows that carry
     * an article.
     */
    private fun newsRows(a: MainActivity) = find<NewsListFragment>(a)?.view?.let { views<NewsRow>(it) }?.filter { it.news != null } ?: emptyList()
    private fun openList(a: MainActivity) {
        Drive.page(a, 3)
        settle(a, 1)
    }
    /** Waits until the list holds [least] rows and has settled (no page came in the last half second), as a user sees it still. */
    private fun settle(a: MainActivity, least: Int) {
        var seen = -1
        // The predicate passes only when two checks half a second apart see the same count of at
        // least least. seen starts at -1, so the first check can never pass. With counts 20, 40,
        // 40 and least 40, for example, it passes on the third check.
        Boot.waitUntil(10, clock = true) { val n = newsRows(a).size; (n >= least && n == seen).also { seen = n; Thread.sleep(500) } }
    }
    /**
     * Each call builds a new handle on the app's news database. Main-thread queries are allowed so
     * that the test can query synchronously.
     */
    private fun dao() = androidx.room.Room.databaseBuilder(App.instance, DatabaseManager.NewsDatabase::class.java,
        DatabaseManager.NewsDatabase.NEWS_DATABASE).allowMainThreadQueries().build().newsDao()
    /**
     * Returns null until the app has stored a read mark for that article's code, source code
     * string and body date.
     */
    private fun readMark(n: NewsRecord) = dao().select(n.newsCode, n.source.codeString, n.bodyDate)
    private fun openArticle(a: MainActivity, row: NewsRow): NewsBodyFragment {
        Boot.tap(row)
        val relay = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        Boot.waitUntil(5, clock = true) { relay.supportFragmentManager.fragments.any { it is NewsBodyFragment } }
        return relay.supportFragmentManager.fragments.first { it is NewsBodyFragment } as NewsBodyFragment
    }
    private fun body(f: NewsBodyFragment) = f.view!!.findViewById<TextView>(R.id.content).text.toString()

    @Test fun aMemberReadsAnArticleAndTheListMarksItRead() {
        val a = Drive.boot()
        Boot.login(a)
        openList(a)
        assertEquals(Info.NEWS.first().header(), newsRows(a).first().news!!.headline)
        val row = newsRows(a)[1]
        val news = row.news!!
        val article = openArticle(a, row)
        // The body arrives after the fragment appears, so the text is polled instead of being read
        // once.
        Boot.waitUntil(5, clock = true) { body(article) == Info.NEWS[1].body() }
        Boot.waitUntil(5, clock = true) { readMark(news) != null }
        // row is the view captured before the article opened, so the colour check is made on that
        // same view object.
        Boot.waitUntil(5, clock = true) { row.headlineLabel!!.currentTextColor == ContextCompat.getColor(a, R.color.readTextColor) }
    }

    @Test fun nextAndPreviousWalkTheListAndMarkEachArticleRead() {
        val a = Drive.boot()
        Boot.login(a)
        openList(a)
        val article = openArticle(a, newsRows(a).first())
        Boot.waitUntil(5, clock = true) { body(article) == Info.NEWS[0].body() }
        // right2 turns to the next article and right1 back to the previous one, as the body checks
        // after each tap show.
        Boot.tap(article.toolbar!!.findViewById(R.id.bar_button_right2))
        Boot.waitUntil(5, clock = true) { body(article) == Info.NEWS[1].body() }
        Boot.waitUntil(5, clock = true) { readMark(newsRows(a)[1].news!!) != null }
        Thread.sleep(600) // the toolbar takes one tap per half second
        Boot.tap(article.toolbar!!.findViewById(R.id.bar_button_right1))
        Boot.waitUntil(5, clock = true) { body(article) == Info.NEWS[0].body() }
    }

    @Test fun aVisitorIsAskedToLogInAndAMorePageLoadsAtTheEnd() {
        // The raised page size is set back to 20 in close. settle(a, 40) below then needs a second
        // page to load after the scroll to the end.
        Info.newsPageSize = 21
        val a = Drive.boot()
        find<LoginFragment>(a)!!.dismiss()
        openList(a)
        find<NewsListFragment>(a)!!.ngListView!!.scrollTo(0, 100_000)
        settle(a, 40)
        find<NewsListFragment>(a)!!.ngListView!!.scrollTo(0, 0)   // back up to the top
        Boot.tap(newsRows(a).first())
        Boot.waitUntil(5, clock = true) { find<LoginFragment>(a)?.isResumed == true }
    }

    @Test fun readMarksOlderThanAWeekGoAtTheDaysFirstList() {
        val old = NGDateNow.daysAgo(8)
        dao().insertOrReplace(DatabaseManager.NewsReadEntity(0, "OLD", "RTRS", old))
        dao().insertOrReplace(DatabaseManager.NewsReadEntity(0, "NEW", "RTRS", NGDateNow.daysAgo(1)))
        // Clearing the stored deletion date makes this boot's list open count as the day's first,
        // which is when old read marks are pruned.
        App.newsReadDeleteDateYMD = 0
        val a = Drive.boot()
        openList(a)
        Boot.waitUntil(5, clock = true) { dao().select("OLD", "RTRS", old) == null }
        // The one-day-old mark must survive, so the pruning goes by age rather than clearing the
        // table.
        assertNotNull(dao().select("NEW", "RTRS", NGDateNow.daysAgo(1)))
    }
}

/** yyyyMMddHHmmssSSS of the stub's clock some days back (the form the app keeps its news dates in). */
object NGDateNow {
    /**
     * The pattern's time part is literal zeros, so each value is a day's midnight in the 17-digit
     * form, and marks written with it compare by day.
     */
    fun daysAgo(d: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd000000000")
        .format(java.time.LocalDateTime.now(stubs.StubServer.clock).minusDays(d)).toLong()
}
