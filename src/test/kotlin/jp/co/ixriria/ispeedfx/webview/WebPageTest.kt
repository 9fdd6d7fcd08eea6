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
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Sessions
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @After fun close() { Drive.close(); Sessions.systemDown.clear() }

    private fun <T> fragment(relay: RelayActivity, c: Class<T>): T? = relay.supportFragmentManager.fragments.firstOrNull { c.isInstance(it) }?.let { c.cast(it) }
    private fun webPage(relay: RelayActivity): String? =
        fragment(relay, WebViewFragment::class.java)?.view?.let { shadowOf(it.findViewById<WebView>(R.id.webView_Frame)).lastLoadedUrl }
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test fun aSingleSignOnSettingOpensInTheWebViewWithAKeyTheServerTakes() {
        val a = Drive.boot()
        Boot.login(a)
        Commander.runCommand("open ${NGFXViews.asStreamingSetting}", a)
        Boot.waitUntil(10, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        val relay = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { webPage(relay) != null }
        val page = webPage(relay)!!
        assertTrue(page, page.startsWith(App.URLs.getValue("ASSTREAMINGSETTING_USD").replace("%@", "")))
        assertTrue(URL(page).readText().contains("Customer"))
        relay.findViewById<View>(R.id.close_button).performClick()
        assertTrue(relay.isFinishing)
    }

    @Test fun thePrivacyPolicyOfTheMenuOpensFromThePolicyListInTheWebView() {
        val a = Drive.boot()
        find<LoginFragment>(a)!!.dismiss()
        a.findViewById<MenuView>(R.id.menu).button_privacypolicy!!.performClick()
        val relay = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { fragment(relay, PolicyFragment::class.java)?.view?.let { views<NGListRow>(it).isNotEmpty() } == true }
        Boot.tap(views<NGListRow>(fragment(relay, PolicyFragment::class.java)!!.view!!).first())
        Boot.waitUntil(5, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        val web = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { webPage(web) == App.URLs["PRIVACYPOLICY"] }
    }

    @Test fun closingTheAccountOpensItsPageInTheWebView() {
        val a = Drive.boot()
        Boot.login(a)
        Commander.runCommand("open ${NGFXViews.closeAccount}", a)
        val relay = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { fragment(relay, CloseAccountFragment::class.java)?.view?.let { views<NGListRow>(it).isNotEmpty() } == true }
        Boot.tap(views<NGListRow>(fragment(relay, CloseAccountFragment::class.java)!!.view!!).first())
        Boot.waitUntil(5, clock = true) { shadowOf(a).peekNextStartedActivity() != null }
        val web = Drive.relay(a)
        Boot.waitUntil(5, clock = true) { webPage(web) == App.URLs["CLOSE_ACCOUNT"] }
    }

    @Test fun singleSignOnNeedsALogin() {
        val a = Drive.boot()
        find<LoginFragment>(a)!!.dismiss()
        Commander.runCommand("open ${NGFXViews.deposit_hk}", a)
        Boot.waitUntil(5, clock = true) { message() == "MSG_1407".getLocalized() }
        assertNull(shadowOf(a).peekNextStartedActivity())
    }

    @Test fun aServiceUnderMaintenanceStopsTheSignOn() {
        val a = Drive.boot()
        Boot.login(a)
        Sessions.systemDown.add("20")
        a.selectTab(jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_MENU)
        a.findViewById<MenuView>(R.id.menu).button_dynamic1!!.performClick()   // a page of the member menu that signs on
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Boot.waitUntil(10, clock = true) { message()?.contains("maintenance") == true }
        assertNull(shadowOf(a).peekNextStartedActivity())
    }
}
