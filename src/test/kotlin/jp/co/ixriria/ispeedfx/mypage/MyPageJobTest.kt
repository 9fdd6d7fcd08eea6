/*
 * Robolectric tests of the My Page dashboard: its template panels, editing, the page name,
 * template restore and panels of each kind. myPageStart boots, logs in and switches to the tab;
 * page waits for the current page's panels and then gives them time. The tests drive the main
 * looper directly with idle, because several panels and the toolbar act after fixed delays. They
 * also run the add-panel RelayActivity by hand and feed its result back to the main activity. Two
 * tests seed a page with MyPageOnePageFragment.save before booting, so that page is shown instead
 * of the template.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Intent
import android.os.Looper
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageChartSmallView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageNewsView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageRateMiniView
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyPageJobTest {
    /**
     * Boot.close rather than Drive.close, as relays here are built by hand and not pushed onto
     * Drive's stack.
     */
    @After fun close() = Boot.close()

    private fun myPage(activity: MainActivity) = activity.supportFragmentManager.fragments.first { it is MyPageFragment } as MyPageFragment

    private fun page(activity: MainActivity): MyPageOnePageFragment {
        // currentMyPage is null or has no panels until the page has placed them.
        Boot.waitUntil { myPage(activity).currentMyPage?.itemViews?.isNotEmpty() == true }
        idle(600) // the panels take their edit state half a second after they are placed
        return myPage(activity).currentMyPage!!
    }

    private fun names(page: MyPageOnePageFragment) = page.itemViews.values.map { it.itemName }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks that fall due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the RelayActivity that [activity] started, lets [act] drive it, and hands its result back. */
    private fun relay(activity: MainActivity, act: (RelayActivity) -> Unit) {
        // The add-panel screen is started for a result, so it is taken from the for-result queue,
        // which keeps the intent that receiveResult below matches it by.
        val started = shadowOf(activity).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(RelayActivity::class.java, started.intent).setup()
        act(controller.get())
        Boot.waitUntil { controller.get().isFinishing }
        val relay = shadowOf(controller.get())
        // A missing result intent is replaced by an empty one, so receiveResult always gets an
        // intent; the result code is passed on as the relay set it.
        shadowOf(activity).receiveResult(started.intent, relay.resultCode, relay.resultIntent ?: Intent())
        controller.pause().stop().destroy()
        idle(600)
    }

    /** Scrolls the page as a user does, so that view comes to its middle. */
    private fun scrollTo(page: MyPageOnePageFragment, view: android.view.View) {
        val sv = page.scrollView!!
        Boot.layOut(sv)
        // Both positions are window coordinates, so their difference is the view's offset below
        // the scroll view's visible top.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val top = IntArray(2).also { sv.getLocationInWindow(it) }
        // For example, with the view at 1500, the scroll view's top at 100 and a height of 800,
        // this scrolls by 1000, which leaves the view 400 px down, at the middle.
        sv.scrollBy(0, at[1] - top[1] - sv.height / 2)
    }

    private fun toggleEdit(activity: MainActivity) {
        Thread.sleep(600) // the toolbar drops taps closer than its tap interval
        Boot.tap(myPage(activity).toolbar!!.rightButtons[0]!!)
        idle(600)
    }

    @Test
    fun dashboardShowsTheTemplateAndKeepsAnEditedLayout() {
        var activity = myPageStart()
        var page = page(activity)
        assertEquals(listOf("chartSmall", "chartSmall", "rateMini", "rateMini", "news", "shortcutNewOrder",
            "shortcutSettlementOrder", "orderInquiry", "alert"), names(page))
        // Each panel shows its data from the server: rates, bars, headlines
        Boot.waitUntil { page.itemViews.values.filterIsInstance<MyPageRateMiniView>().all { Boot.texts(it).size == 2 } }
        Boot.waitUntil { page.itemViews.values.filterIsInstance<MyPageChartSmallView>().all { it.findViewById<MiniChartView>(R.id.chart).data.isNotEmpty() } }
        Boot.waitUntil { page.itemViews.values.filterIsInstance<MyPageNewsView>().single().records.isNotEmpty() }

        // Edit: remove the alert panel, then add a swap panel in an empty cell
        toggleEdit(activity)
        Boot.tap(page.itemViews.values.first { it.itemName == "alert" }.removeButton!!)
        idle(100)
        // gridTag(1, 19) is column 1, row 19, tag 191; error stops the test if no such cell
        // exists.
        val cell = page.view!!.findViewWithTag<MyPageGridView>(gridTag(1, 19)) ?: error("no grid cell")
        scrollTo(page, cell)
        Boot.tap(cell); idle(400) // a grid cell confirms its tap after the double-tap timeout
        relay(activity) { r ->
            idle(100)
            Boot.tap(Boot.views<MyPageNewItemRow>(r.window.decorView).first { it.itemName == "swap" })
        }
        // Leaving edit mode is what the final layout is read after.
        toggleEdit(activity)
        assertTrue("swap" in names(page) && "alert" !in names(page))

        // The next start shows the saved layout
        Boot.close()
        // A fresh start after closing must read the edited layout back from storage.
        activity = myPageStart()
        page = page(activity)
        assertTrue("swap" in names(page) && "alert" !in names(page))
    }

    private fun myPageStart(): MainActivity {
        val activity = Boot.start()
        Boot.login(activity)
        Boot.tap(activity.tabBar.tabButtons[NG.TAB_TAG_MYPAGE]!!)
        return activity
    }

    @Test
    fun pageNameIsCheckedAndSaved() {
        val activity = myPageStart()
        page(activity)
        toggleEdit(activity)
        // 21 characters is one over the limit of 20 that the alert names.
        myPage(activity).nameEdit!!.setText("x".repeat(21))
        toggleEdit(activity)
        // Leaving edit mode with a bad name shows this alert and keeps edit mode on.
        assertEquals("Enter a name of 1 to 20 characters.", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(myPage(activity).isPanelEditing)
        // button1 is the dialog's positive button.
        Boot.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        myPage(activity).nameEdit!!.setText("Mine")
        toggleEdit(activity)
        // The name is stored under the key for page 0.
        assertEquals("Mine", App.globalStore.string("myPageName_0", ""))
        assertTrue("Mine" in Boot.texts(myPage(activity).nameViewPager!!))
    }

    @Test
    fun templateRestoreReplacesThePage() {
        val activity = myPageStart()
        val page = page(activity)
        toggleEdit(activity)
        Boot.tap(page.itemViews.values.first { it.itemName == "news" }.removeButton!!)
        idle(100)
        assertTrue("news" !in names(page))
        // Waits out the toolbar's tap interval before the next toolbar tap.
        Thread.sleep(600)
        Boot.tap(myPage(activity).toolbar!!.leftButtons[0]!!) // Restore
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        Boot.layOut(list)
        Boot.tap(list.getChildAt(0)) // the standard template
        idle(300) // a list row clicks once its pressed state has shown
        // Confirming the restore brings the removed panel back and also ends edit mode.
        Boot.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        idle(600)
        assertTrue("news" in names(page))
        assertTrue(!myPage(activity).isPanelEditing)
    }

    @Test
    fun aSecondVideoPanelIsRefused() {
        // The program saves a page the same way for its templates at the first start
        MyPageOnePageFragment.save(mapOf("page" to 0, "name" to "Video", "items" to listOf(mapOf("gx" to 0, "gy" to 0, "name" to "video"))))
        val activity = myPageStart()
        val page = page(activity)
        toggleEdit(activity)
        Boot.tap(page.view!!.findViewWithTag<MyPageGridView>(gridTag(0, 10))); idle(400) // a grid cell confirms its tap after the double-tap timeout
        // The cell tap starts the add-panel screen for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        val relay = Robolectric.buildActivity(RelayActivity::class.java, started.intent).setup().get()
        idle(100)
        val rows = Boot.views<MyPageNewItemRow>(relay.window.decorView).associateBy { it.itemName }
        assertTrue(!rows.getValue("video").canPut)
        assertTrue(Boot.texts(rows.getValue("video")).any { it.endsWith("No more of this panel can be added.") })
        Boot.tap(rows.getValue("video"))
        // A refused row leaves the screen open; an allowed one closes it.
        assertTrue(!relay.isFinishing)
        Boot.tap(rows.getValue("swap"))
        assertTrue(relay.isFinishing)
        toggleEdit(activity) // a page still in edit mode cannot be torn down (see the report)
    }

    @Test
    fun panelsOfEveryKindShowTheirData() {
        // A page holding one panel of each other kind, saved as the program saves its templates at the first start
        val kinds = listOf("currencyPairSelector", "rateRow", "rateBox", "swap", "chartLarge", "streamingPanel",
            "positionSummary", "positionInquiry", "contractInquiry", "pcWeb", "shortcutPriceSimple")
        var gy = 0
        // Each panel is placed below the previous one, with gy growing by the kind's gySize; sizes
        // 2 then 3, for example, give rows 0, 2 and 5.
        val items = kinds.map { mapOf("gx" to 0, "gy" to gy, "param" to mapOf("currencyPairCode" to 1), "name" to it).also { _ -> gy += MyPage.items.getValue(it).gySize } }
        MyPageOnePageFragment.save(mapOf("page" to 0, "name" to "All", "items" to items))
        val activity = myPageStart()
        val page = page(activity)
        assertEquals(kinds, names(page))
        fun panel(name: String) = page.itemViews.values.first { it.itemName == name }
        // Both kinds share the base rate view, so their price is read the same way.
        Boot.waitUntil { listOf("rateRow", "rateBox").all { (panel(it) as jp.co.ixriria.ispeedfx.mypage.panel.MyPageBaseRateView).price != null } }
        Boot.waitUntil { Boot.texts(panel("swap")).size == 3 }
        Boot.waitUntil { panel("chartLarge").findViewById<MiniChartView>(R.id.chart).data.isNotEmpty() }
        Boot.waitUntil { "Streaming order" in Boot.texts(panel("streamingPanel")) && Boot.texts(panel("streamingPanel")).size > 5 }
        // Each inquiry panel is done once it shows more than two texts.
        for (inquiry in listOf("positionInquiry", "contractInquiry")) Boot.waitUntil { Boot.texts(panel(inquiry)).size > 2 }
    }

    /**
     * Cells are tagged gx + 10 × gy, which keeps tags distinct only while gx stays below 10.
     */
    private fun gridTag(gx: Int, gy: Int) = gx + gy * 10
}
