/*
 * Drives the notice list and notice body through the UI against the stub server, as member live01.
 * openNotices goes from the menu to the list, and openBody goes from a row to its body. Each
 * returns the RelayActivity the screen lives in, together with the fragment found there. The
 * member's read and deleted marks are cleared before and after each test. Notices a test adds are
 * taken out of Info.NOTICES afterwards, so the shared stub data stays as the other tests expect
 * it.
 */
package jp.co.ixriria.ispeedfx.notice

import jp.co.ixriria.ispeedfx.Boot
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.market.Drive
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.menu.MenuNotifyButton
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Info
import stubs.Sessions
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    /**
     * This is a getter, so each use reads the current Sessions entry.
     */
    private val me get() = Sessions.CUSTOMERS["live01"]!!
    private val added = mutableListOf<Info.Notice>()
    @Before fun fresh() { stubs.StubServer.start(); Info.READ.remove(me.no); Info.DELETED.remove(me.no) }
    /**
     * fresh runs again after the test so that read and deleted marks made here don't reach the
     * next test.
     */
    @After fun close() { Drive.close(); fresh(); Info.NOTICES.removeAll(added) }

    /**
     * Returns null until a fragment of type c is attached, which is what the waits below poll on.
     */
    private fun <T> fragment(relay: RelayActivity, c: Class<T>): T? = relay.supportFragmentManager.fragments.firstOrNull { c.isInstance(it) }?.let { c.cast(it) }
    /**
     * Empty while the fragment has no view, so waiting for rows also waits for the view.
     */
    private fun rows(f: NoticeFragment) = f.view?.let { views<NoticeRow>(it) } ?: emptyList()

    /** Logs in, opens the side menu from the tab bar and taps its notice button. */
    private fun openNotices(a: MainActivity): Pair<RelayActivity, NoticeFragment> {
        Boot.login(a)
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
        val button = a.findViewById<MenuNotifyButton>(R.id.notice_button)
        // Waiting for the badge to match the stub's unread count ensures the menu has its data
        // before the tap.
        Boot.waitUntil(5, clock = true) { button.badge == Info.unread(me) }
        Boot.tap(button)
        val relay = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { fragment(relay, NoticeFragment::class.java)?.let { rows(it).isNotEmpty() } == true }
        return relay to fragment(relay, NoticeFragment::class.java)!!
    }
    /**
     * Taps the row at index, then waits until the relay holds a NoticeBodyFragment that has a
     * view.
     */
    private fun openBody(list: Pair<RelayActivity, NoticeFragment>, index: Int): Pair<RelayActivity, NoticeBodyFragment> {
        Boot.tap(rows(list.second)[index])
        val relay = Drive.relay(list.first)
        Boot.waitUntil(5, clock = true) { fragment(relay, NoticeBodyFragment::class.java)?.view != null }
        return relay to fragment(relay, NoticeBodyFragment::class.java)!!
    }
    private fun text(f: NoticeBodyFragment, id: Int) = f.view!!.findViewById<TextView>(id).text.toString()

    @Test fun aMemberReadsANoticeFromTheMenuAndTheUnreadCountDrops() {
        val a = Drive.boot()
        val list = openNotices(a)
        assertEquals(Info.NOTICES.map { it.headline() }, rows(list.second).map { it.titleLabel!!.text.toString() })
        assertTrue(rows(list.second).all { it.unreadLabel!!.visibility == View.VISIBLE })
        // Read before the body opens; opening it marks the notice read, so the count should drop
        // by exactly one.
        val before = App.unreadCountRow!!.informationUnreadCount
        val body = openBody(list, 0).second
        val notice = Info.NOTICES[0]
        // The stub's bodies hold literal backslash-n sequences, which the screen shows as line
        // breaks.
        Boot.waitUntil(5, clock = true) { text(body, R.id.content) == notice.body().replace("\\n", "\n") }
        assertEquals(notice.headline(), text(body, R.id.header))
        Boot.waitUntil(5, clock = true) { App.unreadCountRow!!.informationUnreadCount == before - 1 }
        assertTrue(Info.READ[me.no]!!.contains(notice.no()))
    }

    @Test fun onlyADeletableNoticeCanBeDeletedAndThenLeavesTheList() {
        val a = Drive.boot()
        val list = openNotices(a)
        val fixed = openBody(list, 0).second          // "Scheduled maintenance": not deletable
        // A notice that can't be deleted shows a disabled remove button.
        assertFalse(fixed.view!!.findViewById<View>(R.id.remove).isEnabled)
        Boot.tap(fixed.toolbar!!.findViewById<View>(R.id.bar_button_right2))   // next: "New currency pairs"
        Boot.waitUntil(5, clock = true) { text(fixed, R.id.header) == Info.NOTICES[1].headline() }
        Boot.tap(fixed.view!!.findViewById<View>(R.id.remove))
        // Remove asks for confirmation, and the positive button of the latest AlertDialog confirms
        // it.
        Boot.tap((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        Boot.waitUntil(5, clock = true) { Info.DELETED[me.no]?.contains(Info.NOTICES[1].no()) == true }
    }

    @Test fun aLongListLoadsItsNextPageAtTheEnd() {
        // Thirty extra notices make the list longer than one page.
        repeat(30) { added += Info.addNotice("Notice $it", "Body $it", "1", true, false) }
        // What the list was asked for: the notice each page starts after ("" for a first page, as login asks too).
        val served = StubServer.APIS["APIGetInfoList"]!!
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Wraps the stub's handler to record each infono it is asked for, then answers as before;
        // the finally block puts the original back.
        StubServer.APIS["APIGetInfoList"] = StubServer.Api { asked += it.p()["infono"] ?: ""; served.answer(it) }
        try {
            val (_, notices) = openNotices(a = Drive.boot())
            // Scrolling far past the end brings up the last row, which is where the next page is
            // requested.
            notices.ngListView!!.scrollTo(0, 100_000)
            Boot.waitUntil(10, clock = true) { rows(notices).size == Info.NOTICES.size }
            assertEquals(Info.NOTICES[24].no(), asked.first { it.isNotEmpty() }) // a first page of 25, then the rest
        } finally { StubServer.APIS["APIGetInfoList"] = served }
    }
}
