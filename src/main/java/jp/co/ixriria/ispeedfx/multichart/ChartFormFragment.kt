/*
 * Hosts a chart page in a WebView, records a page view on creation and keeps the root and web view
 * backgrounds in step with the current skin. Each onStart builds a date-based token, enables
 * JavaScript, installs a client that intercepts every navigation and loads the tokened query URL.
 * Intercepted URLs are parsed for ticket, side and period query parameters and turned into a text
 * command that opens a single chart. A main-frame load error swaps in a bundled error page.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Hasher
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.day
import jp.co.ixriria.ispeedfx.foundation.extension.month
import jp.co.ixriria.ispeedfx.foundation.extension.year
import jp.co.ixriria.ispeedfx.foundation.toBidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ChartFormFragment : NGFragment() {
    /**
     * Both views are kept so onUpdateSkin can recolor them after a skin change; they stay null
     * until onViewCreated runs.
     */
    var rootView: View? = null
    var webView: WebView? = null

    override val layoutID: Int get() = R.layout.fragment_chart_form

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteCatalyst.shared.track("chart:chartfolio", "chart")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        webView = view.findViewById(R.id.web_view)
        rootView?.setBackgroundColor(Skin.strongBG)
        webView?.setBackgroundColor(Skin.strongBG)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        rootView?.setBackgroundColor(Skin.strongBG)
        webView?.setBackgroundColor(Skin.strongBG)
    }

    override fun onStart() {
        super.onStart()
        val token = generateToken()
        // For a token T this gives "?token=T&period=5"; the period value never changes.
        val newUrl = "?token=$token" + "&period=5"

        val urlParam = "url=$newUrl"
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = object : WebViewClient() {
            // Returning true for every URL keeps the WebView from navigating, so links only feed
            // runCommand. The string overload serves older Android versions and the request
            // overload newer ones.
            override fun shouldOverrideUrlLoading(view: WebView?, urlStr: String?): Boolean {
                urlStr?.let { runCommand(Uri.parse(it)) }
                return true
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.let { runCommand(it.url) }
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Failed subresources are ignored, so only a failed page load is replaced by the
                // error page.
                if (request?.isForMainFrame != true) return
                view?.loadUrl("file:///android_asset/chart_form_error.html")
            }
        }
        webView?.loadUrl(newUrl)
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return emptyList()
    }
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
    }

    private fun runCommand(data: Uri) {
        // getQueryParameters returns a list, and toString gives its bracketed form. The regex then
        // strips the brackets and any other non-digit: tkt=12 becomes "[12]" and then "12", and
        // two values 12 and 34 join to "1234".
        val tktValue = data.getQueryParameters("tkt").toString()
        val ticketIDString = tktValue.replace("[^0-9]".toRegex(), "")
        val bbtString = data.getQueryParameter("bbt")
        val bidAsk = bbtString?.let { BidAskCode.fromCodeString(it) }
        // A missing bbt, or a null from the code lookup, yields an empty field.
        val bidAsckCode = bidAsk?.toBidAsk()?.toString() ?: ""
        val ynntString = data.getQueryParameter("ynt")
        val periodCode = ynntString?.let { PeriodCode.fromCodeString(it) }
        val period = periodCode?.toPeriod()?.toString() ?: ""
        if (ticketIDString.isEmpty()) {
            // No ticket ID in the request: nothing to open
            return
        }
        // Fields are positional and separated by spaces. With tkt=12 and no ynt or bbt, the
        // command ends with the ticket and two empty fields.
        Commander.runCommand("open " + NGFXViews.singleChart +" "+ ticketIDString +" "+ period +" " + bidAsckCode)
    }

    private fun generateToken(): String {
        // The current date from App.now is formatted as a four-digit year, then a two-digit month
        // and day, all zero padded. The SHA-1 of that string is the token, so it changes once per
        // calendar day.
        var time = App.now
        val year = time.year()
        val month = time.month()
        val day = time.day()
        val secret = String.format("%04d%02d%02d%s", year, month, day, "")
        return Hasher.SHA1String(secret)
    }
}
