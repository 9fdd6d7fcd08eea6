/*
 * Shows one page in an embedded WebView, or only an error dialog, depending on a parameter string
 * read from App. onCreate parses that string into either an SSO error message or the page URL.
 * onViewCreated then either shows the error dialog and stops, or sets up the title, the close
 * button and the WebView client and loads the URL. Load failures go through webAccessError into
 * one shared dialog, and each exit path ends in finish().
 */
package jp.co.ixriria.ispeedfx.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish

class WebViewFragment : NGFragment() {

    val TAG = "WebViewFragment"
    var viewPageURL: String = ""
    var errorMessage: String = ""
    var isSsoError = false
    /**
     * Stops dialogs from stacking when the WebView reports several errors for one load; it is
     * cleared when OK is pressed.
     */
    var isErrorDialogShow = false
    var layoutBase: LinearLayout? = null
    var webViewTitle: TextView? = null
    var webViewBack: TextView? = null
    var webViewFrame: WebView? = null

    companion object {
        const val URI_TEL = "tel:"
        const val SSO_ERROR = "sso_error"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val webViewParameter = App.getWebViewParameter()
        try{
            val simple = webViewParameter!!.split(":", limit = 2)
            if(simple[0] == SSO_ERROR) {
                isSsoError = true
                // A bare "sso_error" yields a one-element list, so this index throws and the catch
                // leaves both fields at their defaults; a null parameter fails the same way
                // through !!.
                errorMessage = simple[1]
            } else {
                viewPageURL = webViewParameter
            }
        }catch (e: Exception){
            // An incomplete parameter is ignored.
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here skips every view lookup, so the view fields stay null in the error-only
        // case.
        if(isSsoError) {
            webAccessErrorAlertDialog(errorMessage)
            return
        }
        webViewTitle = view.findViewById(R.id.webview_title)
        webViewTitleSelector(webViewTitle!!, viewPageURL)
        webViewBack = view.findViewById(R.id.close_button)
        webViewBack!!.setOnClickListener {
            finish()
        }
        webViewFrame = view.findViewById(R.id.webView_Frame)
        webViewFrame!!.webViewClient = WebViewClient()
        webViewFrame!!.clearCache(true)
        webViewFrame!!.overScrollMode = View.OVER_SCROLL_NEVER
        val settings = webViewFrame!!.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true

        webViewFrame!!.webViewClient = object: WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Passing false means HTTP status errors never open the dialog.
                webAccessError(false, "onReceivedHttpError", errorResponse?.reasonPhrase ?: "")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                webAccessError(true, "onReceivedSslError")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a failure of the main document stops the page; failing sub-resources pass
                // false and are ignored.
                webAccessError(request?.isForMainFrame ?: false, "onReceivedError" ,error?.description?.toString() ?: "")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Reaching about:blank closes the fragment.
                if(url.equals("about:blank")){ this@WebViewFragment.finish() }

            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // tel: links go to the system dialer; returning true keeps the WebView from
                // loading them itself.
                if(request?.url?.toString()?.startsWith(URI_TEL) == true){
                    // A failure to open the dialer is ignored.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_DIAL, request!!.url))
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webViewFrame!!.loadUrl(viewPageURL)
    }

    fun webAccessError(
        webViewStop: Boolean,
        errorMethod: String,
        errorResponse: String = ""
    ){
        // Only the stop flag decides whether the dialog opens; its text is always the localized
        // read-error message.
        if(webViewStop) webAccessErrorAlertDialog(getLocalized("WebViewReadError"))
    }

    fun webAccessErrorAlertDialog(errorMessage: String) {
        if(isErrorDialogShow) return
        isErrorDialogShow = true
        // The dialog cannot be cancelled, so OK is the only way out, and it clears the guard and
        // closes the fragment; context!! throws if the fragment is detached.
        AlertDialog.Builder(context!!)
            .setTitle(getLocalized("Error"))
            .setMessage(errorMessage)
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                isErrorDialogShow = false
                finish()
            }
            .setCancelable(false)
            .show()
    }

    fun webViewTitleSelector(titleView: TextView, url: String) {
        var existFlag = ""
        // This is a reverse lookup: it takes the first key whose URL equals the loaded one
        // exactly, and existFlag stays empty if none matches.
        loop@for(address in Addresses.URLs){
            if(address.value == url) {
                existFlag = address.key
                break@loop
            }
        }
        // Only this one key gets a title; any other or unknown URL shows a blank title.
        if(existFlag == "RefinitivPage"){
            titleView.text = getLocalized("RefinitivPageTitle")
        }else{
            titleView.text = ""
        }
    }

    /**
     * Closes the page when the base fragment signals a logout.
     */
    override fun onLogout() {
        super.onLogout()
        finish()
    }

    override val layoutID: Int get() = R.layout.fragment_webview

}
