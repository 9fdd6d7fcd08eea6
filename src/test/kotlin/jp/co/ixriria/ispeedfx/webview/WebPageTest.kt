/*
 * Tests that menu and preference entries open the right web pages. Drive.boot starts the app, and
 * the tests tap views found by type and text. They then check either the ACTION_VIEW intent sent
 * to the browser, or the URL last loaded into the WebViewFragment of the RelayActivity that
 * Drive.relay returns. They also check that sign-on buttons do nothing before a login, and that a
 * systemDown entry in the Sessions stub stops a sign-on with a maintenance message. close destroys
 * any activity a test built, closes Drive and clears systemDown.
 */
package jp.co.ixriria.ispeedfx.webview

import jp.co.ixriria.ispeedfx.Boot
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.market.Drive
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.menu.CloseAccountFragment
import jp.co.ixriria.ispeedfx.menu.PolicyFragment
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Sessions
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    /**
     * Set only by the preferences test; close destroys what it holds.
     */
    private var opened: ActivityController<*>? = null
    @After fun close() { opened?.pause()?.stop()?.destroy(); Drive.close(); Sessions.systemDown.clear() }

    /**
     * Gives the first fragment of the relay that is an instance of c, cast to T, or null when
     * there is none.
     */
    private fun <T> fragment(relay: RelayActivity, c: Class<T>): T? = relay.supportFragmentManager.fragments.firstOrNull { c.isInstance(it) }?.let { c.cast(it) }
    private fun webPage(relay: RelayActivity): String? =
        fragment(relay, WebViewFragment::class.java)?.view?.let { shadowOf(it.findViewById<WebView>(R.id.webView_Frame)).lastLoadedUrl }
    /**
     * Message of the latest AlertDialog as a string, or null when no dialog has been shown or it
     * has no message.
     */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** Opens the side menu from the tab bar. */
    private fun openMenu(a: MainActivity): MenuView {
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
        Boot.waitUntil(5, clock = true) { a.menu.visibility == View.VISIBLE }
        return a.menu
    }
    /**
     * Presses the positive button of the latest AlertDialog, and throws when no dialog has been
     * shown.
     */
    private fun ok() = Boot.tap((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    @Test fun theStreamingSettingOfThePreferencesOpensItsPageWithAKeyTheServerTakes() {
        val a = Drive.boot()
        Boot.login(a)
        Boot.tap(openMenu(a).preferences_button!!)
        val prefs = Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup().also { opened = it }.get()
        val title = "PreferencesASStreaming".getLocalized()
        Boot.waitUntil(5, clock = true) { views<NGListRow>(prefs.window.decorView).any { title in Boot.texts(it) } }
        Boot.tap(views<NGListRow>(prefs.window.decorView).first { title in Boot.texts(it) })
        ok() // leave the app for the browser
        // peek leaves the intent in place, so the following nextStartedActivity can still take it.
        Boot.waitUntil(10, clock = true) { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(a).nextStartedActivity.data.toString()
        // The URLs entry holds a %@ placeholder; removing it gives the prefix the opened page must
        // start with, whatever value the app filled in.
        assertTrue(page, page.startsWith(App.URLs.getValue("ASSTREAMINGSETTING_USD").replace("%@", "")))
        // Fetches the page itself, so the test needs the server behind that URL to answer with a
        // page that contains Customer.
        assertTrue(URL(page).readText().contains("Customer"))
    }

    @Test fun thePrivacyPolicyOfTheMenuOpensFromThePolicyListInTheWebView() {
        val a = Drive.boot()
        Boot.tap(find<LoginFragment>(a)!!.cancel_button!!)
        Boot.tap(openMenu(a).button_privacypolicy!!)
        val relay = Drive.relay(a)
        // The policy list may have no rows yet, so the test waits until its fragment's view holds
        // at least one before tapping the first.
        Boot.waitUntil(5, clock = true) { fragment(relay, PolicyFragment::class.java)?.view?.let { views<NGListRow>(it).isNotEmpty() } == true }
        Boot.tap(views<NGListRow>(fragment(relay, PolicyFragment::class.java)!!.view!!).first())
        Boot.waitUntil(5, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        // The relay is fetched again after the tap, since the page opens in a newly started
        // activity.
        val web = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { webPage(web) == App.URLs["PRIVACYPOLICY"] }
    }

    @Test fun closingTheAccountOpensItsPageInTheWebView() {
        val a = Drive.boot()
        Boot.login(a)
        Commander.runCommand("open ${NGFXViews.closeAccount}", a) // no screen runs this command (the menu's button opens ACCOUNT_CLOSURE)
        val relay = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { fragment(relay, CloseAccountFragment::class.java)?.view?.let { views<NGListRow>(it).isNotEmpty() } == true }
        Boot.tap(views<NGListRow>(fragment(relay, CloseAccountFragment::class.java)!!.view!!).first())
        Boot.waitUntil(5, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        val web = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { webPage(web) == App.URLs["CLOSE_ACCOUNT"] }
    }

    /** A visitor cannot start a sign-on page: the menu's sign-on buttons do nothing before a login. */
    @Test fun singleSignOnNeedsALogin() {
        val a = Drive.boot()
        Boot.tap(find<LoginFragment>(a)!!.cancel_button!!)
        Boot.tap(openMenu(a).button_deposit!!)
        // message() is null or some other text when no matching dialog appears; the test only
        // requires that it is neither of the two localized messages.
        assertTrue(message().toString(), message() !in setOf("MSG_1407".getLocalized(), "MSG_1603".getLocalized()))
        assertNull(shadowOf(a).peekNextStartedActivity())
    }

    @Test fun aServiceUnderMaintenanceStopsTheSignOn() {
        val a = Drive.boot()
        Boot.login(a)
        // Adds "20" to the stub's systemDown set before the sign-on is tried.
        Sessions.systemDown.add("20")
        Boot.tap(openMenu(a).button_dynamic1!!)   // a page of the member menu that signs on
        ok()
        // After the confirmation, the sign-on must end in a dialog that mentions maintenance and
        // must start no activity.
        Boot.waitUntil(10, clock = true) { message()?.contains("maintenance") == true }
        assertNull(shadowOf(a).peekNextStartedActivity())
    }
}
