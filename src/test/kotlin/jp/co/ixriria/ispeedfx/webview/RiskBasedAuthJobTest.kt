/*
 * Tests of risk-based authentication at login, against the RiskBased server stub. A risky live
 * login (sendForFX "1" and an entry for live01 in risk) makes the app start RiskBasedActivity from
 * its own context. The tests capture that intent, build the activity with it and drive its web
 * view through its WebViewClient. Confirming on the page keeps the live login, and closing the
 * screen logs out. An order-only risk starts polling without a web view, and recreating the screen
 * keeps a single fragment. close tears down the activity, logs out, and clears the stub's maps and
 * the helper's state.
 */
package jp.co.ixriria.ispeedfx.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.RiskBased

@RunWith(RobolectricTestRunner::class)
class RiskBasedAuthJobTest {
    /**
     * Held so that close can pause, stop and destroy the activity a test built; null when no test
     * built one.
     */
    private var web: ActivityController<RiskBasedActivity>? = null

    @After
    fun close() {
        web?.pause()?.stop()?.destroy()
        // the login's polling and socket end with the process: log out as the menu does
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; Boot.waitUntil { out } }
        Boot.close()
        APIInvoker.shared.stopAllAPIs()
        RiskBased.sendForFX = "0"
        RiskBased.risk.clear()
        RiskBased.orderRisk.clear()
        RiskBased.auths.clear()
        RiskBased.JUDGES.clear()
        App.instance.riskBasedAuthHelper.reset()
    }

    /** The screen the app started from its own context (RiskBasedActivity.startActivity). */
    private fun startedWebView(): Intent? = shadowOf(App.instance).nextStartedActivity
        ?.takeIf { it.component?.className == RiskBasedActivity::class.java.name }

    /** A live login that the server judges risky: the web view screen the app then starts. */
    private fun riskyLogin(): Intent {
        RiskBased.sendForFX = "1"
        RiskBased.risk["live01"] = "3"
        Boot.login(Boot.start(), status = null)
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept the moment it
        // matches; a started activity of another class is dropped, and the wait goes on.
        Boot.waitUntil { startedWebView()?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun riskyLiveLoginOpensTheWebViewAndItsConfirmationKeepsTheLogin() {
        val intent = riskyLogin()
        assertEquals(LoginStatus.LIVE, App.loginStatus)
        // The member session ID passed in the ARGS bundle is what both the page URL and the stub's
        // confirmation use.
        val session = intent.getBundleExtra(ArgumentKeys.ARGS)!!.getString(ArgumentKeys.ID)!!
        val a = Robolectric.buildActivity(RiskBasedActivity::class.java, intent).setup().also { web = it }.get()
        val view = a.findViewById<WebView>(R.id.webView_Frame)
        assertEquals("https://app-server.example/web/RiskBasedWebView?memberSessionId=$session", shadowOf(view).lastLoadedUrl)
        assertTrue(App.instance.riskBasedAuthHelper.isShowWebView())

        // the customer passes the check on the page, which then calls back
        RiskBased.confirm(session, true)
        // The callback URL is handed straight to the WebViewClient as if the page had navigated to
        // it, and the activity must then finish.
        callback(view, RiskBasedWebViewFragment.RISK_BASED_AUTH_CALLBACK_COMPLETE)
        Boot.waitUntil { a.isFinishing }
        assertEquals(LoginStatus.LIVE, App.loginStatus)
        assertTrue(!App.instance.riskBasedAuthHelper.isShowWebView())
    }

    @Test
    fun noLoginRiskFinishesTheCheckWithoutAWebViewAndAnOrderRiskStartsItsPolling() {
        RiskBased.sendForFX = "1"
        RiskBased.orderRisk["live01"] = "3"
        Boot.login(Boot.start(), status = null)
        // JUDGES records each judgement the stub served, and the wait ends once one for live01 has
        // login "1".
        Boot.waitUntil { RiskBased.JUDGES.values.any { it.loginId == "live01" && it.login == "1" } }
        Boot.waitUntil { App.instance.riskBasedAuthHelper.state.value.let { it.hasFinishedLoginRiskBasedAuth && it.hasStartedOrderRBPolling } }
        // startedWebView gives null when no RiskBasedActivity was started, which is what an
        // order-only risk must lead to.
        assertEquals(null, startedWebView())
        assertEquals(LoginStatus.LIVE, App.loginStatus)
    }

    @Test
    fun closingTheWebViewLogsOut() {
        val intent = riskyLogin()
        val a = Robolectric.buildActivity(RiskBasedActivity::class.java, intent).setup().also { web = it }.get()
        Boot.tap(a.findViewById<android.view.View>(R.id.close_button))
        // Closing asks first: the positive button of the latest dialog confirms it, and only then
        // must the login end.
        Boot.tap((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        Boot.waitUntil { a.isFinishing && App.loginStatus != LoginStatus.LIVE }
    }

    @Test
    fun turningTheRiskCheckScreenKeepsOneWebView() {
        val intent = riskyLogin()
        // recreate rebuilds the activity as a configuration change does, and the count shows that
        // the rebuild did not add a second RiskBasedWebViewFragment.
        val a = Robolectric.buildActivity(RiskBasedActivity::class.java, intent).setup().also { web = it }.recreate().get()
        assertEquals(1, Boot.fragments(a).filterIsInstance<RiskBasedWebViewFragment>().size)
    }

    private fun callback(view: WebView, url: String) {
        // A minimal request carrying only the URL, main frame and GET, built to call
        // shouldOverrideUrlLoading(view, request) directly.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request)
    }
}
