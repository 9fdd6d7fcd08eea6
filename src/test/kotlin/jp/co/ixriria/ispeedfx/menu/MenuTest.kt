/*
 * Robolectric tests of the menu tab for visitors and members. openMenu taps the tab button and
 * waits for the menu view to become visible. The dialogs that guard leaving the app or logging out
 * are confirmed through the latest alert's positive button. Tests check the sections and buttons
 * each login state shows, the intents started for external pages, and an article relay recreated
 * as on a rotation. They also follow the logout flow back to the login dialog.
 */
package jp.co.ixriria.ispeedfx.menu

import jp.co.ixriria.ispeedfx.Boot
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.market.Drive
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.market.NewsBodyFragment
import jp.co.ixriria.ispeedfx.market.NewsListFragment
import jp.co.ixriria.ispeedfx.market.NewsRow
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @After fun close() = Drive.close()

    private fun openMenu(a: MainActivity): MenuView {
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
        val menu = a.findViewById<MenuView>(R.id.menu)
        Boot.waitUntil(5, clock = true) { menu.visibility == View.VISIBLE }
        return menu
    }
    private fun texts(v: View?) = v?.let { Boot.texts(it) } ?: emptyList()
    /**
     * Casting a null latest dialog throws, so this call also fails the test when no confirmation
     * came up.
     */
    private fun ok() = Boot.tap((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    @Test fun aVisitorsMenuShowsTheVisitorSectionAndBannerAndItsNewsButtonOpensTheNews() {
        val a = Drive.boot()
        // Cancelling the login dialog leaves the app as a visitor.
        Boot.tap(find<LoginFragment>(a)!!.cancel_button!!)
        val menu = openMenu(a)
        assertEquals(listOf("Getting started", "Open an account"), texts(menu.dynamic_section))
        Boot.waitUntil(5, clock = true) { menu.findViewById<WebView>(R.id.menu_banner_webview_hk).visibility == View.VISIBLE }
        assertEquals(App.URLs["BANNERURL_VISITOR"], shadowOf(menu.findViewById<WebView>(R.id.menu_banner_webview_hk)).lastLoadedUrl)
        // The notice button is disabled for a visitor.
        assertFalse(menu.notice_button!!.isEnabled)
        Boot.tap(menu.button_news!!)
        // The news button switches to the news list and hides the menu; both conditions are waited
        // for together.
        Boot.waitUntil(5, clock = true) { find<NewsListFragment>(a)?.isResumed == true && menu.visibility != View.VISIBLE }
    }

    @Test fun aNewsArticleTurnedWithThePhoneStillNamesItselfWhenItCloses() {
        val a = Drive.boot()
        Boot.login(a)
        val menu = openMenu(a)
        Boot.tap(menu.button_news!!)
        fun rows() = find<NewsListFragment>(a)?.view?.let { Boot.views<NewsRow>(it) }?.filter { it.news != null } ?: emptyList()
        var seen = -1   // the list settled: no page came in the last half second
        // seen starts at -1, so two checks half a second apart must see the same non-zero count
        // while the menu is hidden.
        Boot.waitUntil(10, clock = true) { val n = rows().size; (n > 0 && n == seen && menu.visibility != View.VISIBLE).also { seen = n; Thread.sleep(500) } }
        Boot.tap(rows().first())
        // recreate destroys and rebuilds the relay as a rotation does, so the article below is a
        // restored fragment.
        val relay = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(a).nextStartedActivity).setup().recreate()   // the phone turns
        fun article() = relay.get().supportFragmentManager.fragments.firstOrNull { it is NewsBodyFragment } as NewsBodyFragment?
        Boot.waitUntil(5, clock = true) { article()?.view != null }
        Boot.tap(article()!!.toolbar!!.findViewById(R.id.bar_button_left1))   // back
        // The result intent must still carry the NEWS_BODY target name after the recreation.
        assertEquals(RelayTarget.NEWS_BODY, shadowOf(relay.get()).resultIntent.getStringExtra(ArgumentKeys.NAME))
        // This relay was built outside Drive's stack, so the test tears it down itself.
        relay.pause().stop().destroy()
    }

    @Test fun aMembersSingleSignOnButtonOpensItsPageWithAWorkingKey() {
        val a = Drive.boot()
        Boot.login(a)
        val menu = openMenu(a)
        assertEquals(listOf("Services", "Account report", "Market news"), texts(menu.dynamic_section))
        Boot.tap(menu.button_dynamic1!!)
        ok() // leave the app for the browser
        Boot.waitUntil(10, clock = true) { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(a).nextStartedActivity.data.toString()
        // The address must be the member XML address up to its /files/ part, then the report path
        // and a login digest.
        assertTrue(page, page.startsWith(App.URLs.getValue("MEMBERXML_ANDROID").substringBefore("/files/") + "/web/MENU_REPORT?menu=1&logindigest="))
        // Fetching the page from the stub checks that the digest it carries is accepted.
        assertTrue(URL(page).readText().contains("Customer"))
    }

    @Test fun aPageButtonAsksFirstThenOpensTheBrowserAtItsListedAddress() {
        val a = Drive.boot()
        Boot.tap(find<LoginFragment>(a)!!.cancel_button!!)
        Boot.tap(openMenu(a).button_howtouse!!)
        // Nothing starts before the confirmation.
        assertNull(shadowOf(a).peekNextStartedActivity())
        ok()
        Boot.waitUntil(5, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(App.URLs["HOWTOUSE"], intent.data.toString())
    }

    @Test fun theLogoutButtonLogsOutAfterConfirmingAndThenOffersLogin() {
        val a = Drive.boot()
        Boot.login(a)
        val menu = openMenu(a)
        assertEquals(a.getString(R.string.logout), menu.logout_button!!.text.toString())
        Boot.tap(menu.logout_button!!)
        ok()
        // Logout finishes later, so the status is polled.
        Boot.waitUntil(10, clock = true) { App.loginStatus != LoginStatus.LIVE }
        assertFalse(App.isLogin())
        openMenu(a)
        // The same button now reads login.
        Boot.waitUntil(5, clock = true) { menu.logout_button!!.text.toString() == a.getString(R.string.login) }
        Boot.tap(menu.logout_button!!)
        Boot.waitUntil(5, clock = true) { find<LoginFragment>(a)?.isResumed == true }
    }
}
