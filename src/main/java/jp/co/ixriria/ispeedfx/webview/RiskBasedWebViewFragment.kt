/*
 * Shows a risk-based authentication page in a WebView and reports the outcome back to the app.
 * onCreate reads the session id and login flag from the arguments and reads
 * App.riskBasedWebViewParameter. That parameter is either an SSO error, which is shown as a
 * message with no page loaded, or the URL to load. The WebViewClient catches the completion
 * callback URL, asks the risk-judge API for the status, and stores it in the shared helper. It
 * then either just closes or logs out and closes. finish() always tells App before closing the
 * host activity, and it is reached from the callback, the close dialog, session expiry and logout.
 */
package jp.co.ixriria.ispeedfx.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.SessionExpiredEvent
import jp.co.ixriria.ispeedfx.auth.RiskJudgeStatus
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRiskJudgeOtherChannel
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RiskBasedWebViewFragment : NGFragment() {

    companion object {
        /**
         * Matched by exact string equality, so a query string or trailing slash on this URL would
         * not be recognised.
         */
        const val RISK_BASED_AUTH_CALLBACK_COMPLETE = "risk-based-auth-callback://complete"
        /**
         * Marks an error parameter; the message is the text after the first colon.
         */
        const val SSO_ERROR = "sso_error"
        const val URI_TEL = "tel:"
    }

    val TAG = "RiskBasedWebViewFragment"

    var memberSessionId: String? = null
    var webViewTitle: TextView? = null
    var webViewBack: TextView? = null
    var webViewFrame: WebView? = null
    var layoutBase: LinearLayout? = null
    var viewPageURL = ""
    var errorMessage = ""
    /**
     * Null when there are no arguments, and false when the key is missing. It selects which status
     * field decides success.
     */
    var isLoginRB: Boolean? = null
    /**
     * Stops repeated close taps from stacking dialogs; every dialog exit resets it.
     */
    var isDialogShow = false
    var isSsoError = false

    /**
     * Always enabled, so back presses never reach the activity. With no web history, back does
     * nothing and the close button is the way out.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (webViewFrame != null && webViewFrame!!.canGoBack()) {
                webViewFrame?.goBack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        requireActivity().onBackPressedDispatcher.addCallback(callback)
        memberSessionId = arguments?.getString(ArgumentKeys.ID)
        isLoginRB = arguments?.getBoolean(ArgumentKeys.LOGIN)
        val riskBasedWebViewParameter = App.riskBasedWebViewParameter

        try {
            val arrayOfString = riskBasedWebViewParameter.split(":", limit = 2)
            if (arrayOfString[0] == SSO_ERROR) {
                isSsoError = true
                errorMessage = arrayOfString[1]
            } else {
                viewPageURL = riskBasedWebViewParameter
            }
        } catch (e: Exception) {
            App.logD(TAG, "")
        }
    }

    override val layoutID: Int get() {
        return R.layout.fragment_risk_based_webview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webViewTitle = view.findViewById(R.id.webview_title)
        webViewTitleSelector(webViewTitle!!, viewPageURL)

        webViewBack = view.findViewById(R.id.close_button)
        // The close button is wired before the SSO-error return, so the user can still leave that
        // screen.
        webViewBack!!.setOnClickListener {
            this@RiskBasedWebViewFragment.showCloseDialog()
        }

        // In the SSO error case the error message is shown and no web view is set up or loaded.
        if (isSsoError) {
            App.showMessage(requireContext(), "", errorMessage)
            return
        }

        webViewFrame = view.findViewById(R.id.webView_Frame)
        webViewFrame!!.webViewClient = WebViewClient()
        // Passing true also drops disk cache files, so each opening fetches the page afresh.
        webViewFrame!!.clearCache(true)
        webViewFrame!!.overScrollMode = View.OVER_SCROLL_NEVER

        val webSettings = webViewFrame!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        // Pages that open new windows are then routed to onCreateWindow below instead of
        // navigating in this view.
        webSettings.setSupportMultipleWindows(true)

        @Suppress("DEPRECATION")
        webViewFrame!!.webViewClient = object : WebViewClient() {

            @Suppress("DEPRECATION")
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                App.logD(TAG, "")
                webAccessError(
                    false,
                    "onReceivedHttpError",
                    errorResponse?.reasonPhrase ?: ""
                )
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The default implementation cancels the load, so pages with certificate errors
                // are not shown.
                super.onReceivedSslError(view, handler, error)
                App.logD(TAG, "")
                webAccessError(true, "onReceivedSslError")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                App.logD(TAG, "")
                webAccessError(
                    request?.isForMainFrame ?: false,
                    "onReceivedError",
                    error?.description?.toString() ?: ""
                )
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                App.logD(TAG, "")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                App.logD(TAG, "")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                App.logD(TAG, "")
                val uri = request?.url
                when (val uriStr = uri?.toString()) {
                    RISK_BASED_AUTH_CALLBACK_COMPLETE -> {
                        // Without a session id no API call is made and the screen stays open; the
                        // navigation is still blocked.
                        memberSessionId?.let {
                            NGAPIGetRiskJudgeOtherChannel(it).invoke { _, result, _ ->
                                val row =
                                    result?.rows?.firstOrNull() as? NGAPIGetRiskJudgeOtherChannel.Row
                                if (row != null) {
                                    // The status is stored before the decision, so the helper
                                    // holds the result on both the success and the failure path.
                                    App.instance.riskBasedAuthHelper.setRiskJudgeStatusAndUpdateState(
                                        row.riskJudgeStatus,
                                        row.riskJudgeStatusOrder
                                    )
                                    // The login flow (true) checks riskJudgeStatus, and the order
                                    // flow (false) checks riskJudgeStatusOrder. For example, login
                                    // with riskJudgeStatus RISK_VERIFIED only closes the screen. A
                                    // null flag matches neither branch and leads to logout.
                                    if ((this@RiskBasedWebViewFragment.isLoginRB == true
                                                && row.riskJudgeStatus == RiskJudgeStatus.RISK_VERIFIED)
                                        || (this@RiskBasedWebViewFragment.isLoginRB == false
                                                && row.riskJudgeStatusOrder == RiskJudgeStatus.RISK_VERIFIED)
                                    ) {
                                        this@RiskBasedWebViewFragment.finish()
                                        return@invoke
                                    }
                                }
                                this@RiskBasedWebViewFragment.logout()
                                this@RiskBasedWebViewFragment.finish()
                            }
                        }
                        // Returning true stops the WebView from trying to load the custom-scheme
                        // URL.
                        return true
                    }

                    else -> {
                        if (uriStr?.startsWith(URI_TEL) == true) {
                            runCatching {
                                // ACTION_DIAL only fills in the dialer and places no call.
                                // Failures, such as no dialer app, are logged and the link is
                                // still consumed.
                                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uriStr)))
                            }.onFailure {
                                App.logD(TAG, "tel error: $it")
                            }
                            return true
                        }
                        // Any other URL goes to the default handling, which returns false and lets
                        // the WebView load it itself.
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }
        }

        webViewFrame!!.setWebChromeClient(object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // extra holds the link under the touch point, which is opened in an external app.
                // Any failure is swallowed.
                view?.hitTestResult?.extra.let {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                }
                // Returning false reports that no child window was created, so nothing opens
                // inside the app.
                return false
            }
        })

        webViewFrame!!.loadUrl(viewPageURL)
    }

    override fun onResume() {
        super.onResume()
        // The login flow clears the helper's request to show the order web view before reporting
        // the resume.
        if (isLoginRB == true) {
            App.instance.riskBasedAuthHelper.setShouldShowOrderRiskBasedAuthWebView(false)
        }
        App.instance.riskBasedAuthHelper.onWebViewResume(
            memberSessionId,
            isLoginRB
        )
    }

    /**
     * Only logs the method name and error text; the page keeps whatever state the WebView left it
     * in.
     */
    fun webAccessError(
        webViewStop: Boolean,
        errorMethod: String,
        errorResponse: String = ""
    ) {
        App.logD(TAG, "WebAccessError response : $errorMethod -> $errorResponse")
    }

    fun showCloseDialog() {
        if (isDialogShow) {
            return
        }
        isDialogShow = true
        AlertDialog.Builder(requireContext())
            .setMessage(getLocalized("MSG_9012"))
            .setPositiveButton(getLocalized("OK")) { _, _ ->
                isDialogShow = false
                // Confirming logs the user out before closing. Cancel, back or an outside tap only
                // reset the guard.
                logout()
                finish()
            }
            .setNegativeButton(getLocalized("Cancel")) { _, _ ->
                isDialogShow = false
            }
            .setCancelable(true)
            .setOnCancelListener {
                isDialogShow = false
            }
            .show()
    }

    fun webViewTitleSelector(titleView: TextView, url: String) {
        // A reverse lookup takes the first key whose URL equals the loaded one, or "" when none
        // matches. Only one key in the when below yields a title.
        val key = Addresses.URLs.keys.find { Addresses.URLs[it] == url } ?: ""

        titleView.text = when (key) {
            "RefinitivPage" -> getLocalized("RefinitivPageTitle")
            else -> ""
        }
    }

    fun finish() {
        // The app is told first, with the same session id and flag, and then the host activity is
        // closed; requireActivity throws if the fragment is detached.
        App.instance.setRiskBasedWebViewFinished(memberSessionId, isLoginRB)
        requireActivity().finish()
    }

    fun logout() {
        App.instance.logout {
            // Uses the application-level context for the message, since this screen closes right
            // after the logout.
            App.showMessage(App.context, "", getLocalized("MSG_1305"))
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SessionExpiredEvent) {
        (App.context as? MainActivity)?.sessionRevival()
        finish()
    }

    override fun onLogout() {
        super.onLogout()
        // Any logout reaching this fragment closes the screen through the same finish path.
        finish()
    }
}
