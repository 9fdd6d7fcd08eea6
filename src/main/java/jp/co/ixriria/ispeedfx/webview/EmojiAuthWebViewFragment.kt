/*
 * Shows the emoji authentication page in a WebView and turns its outcome into login success or
 * failure. onCreate parses a preset parameter from App into either the page URL or an SSO error
 * message. onViewCreated then either shows that error or sets up and loads the WebView. The custom
 * WebViewClient watches for two fixed callback URLs: success calls tfaAuth, which queries a TFA
 * result API and calls onAuthSuccess or onAuthFailure, while failure goes straight to
 * onAuthFailure. Both paths end in finish, which notifies App and closes the hosting activity.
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
import jp.co.ixriria.ispeedfx.EmojiAuthFailedEvent
import jp.co.ixriria.ispeedfx.LoginFailedEvent
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultPolling
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.util.EmojiAuthHelper
import org.greenrobot.eventbus.EventBus

/**
 * WebView表示のフラグメント
 */
class EmojiAuthWebViewFragment : NGFragment() {

    val TAG = "EmojiAuthWebViewFragment"

    var layoutBase: LinearLayout? = null
    var webViewTitle: TextView? = null
    var webViewBack: TextView? = null
    var webViewFrame: WebView? = null
    /**
     * This stays empty when the parameter is an SSO error or parsing fails.
     */
    var viewPageURL: String = ""
    var loginId: String? = null

    var isSsoError: Boolean = false
    var errorMessage: String = ""

    /**
     * This flag is set while the close dialog is open, so repeated taps cannot stack several
     * dialogs.
     */
    var isDialogShow: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The callback is registered on the activity's dispatcher and is always enabled, so it
        // takes every back press; see handleOnBackPressed.
        requireActivity().onBackPressedDispatcher.addCallback(callback)

        loginId = arguments?.getString(ArgumentKeys.ID)

        // 事前に設定されたURLを取得
        val postURL: String = App.emojiAuthWebViewParameter
        try {
            val postURLArray = postURL.split(":", limit = 2)
            if (postURLArray[0] == SSO_ERROR) {
                isSsoError = true
                errorMessage = postURLArray[1]
            } else {
                // URLをセットする
                viewPageURL = postURL
            }
        } catch (e: Exception) {
            // A bare "sso_error" with no colon sets isSsoError before index 1 throws, so the error
            // dialog later shows an empty message.
            App.logE(TAG, "FAILED to set URL")
        }
    }

    override val layoutID: Int get() {
        return R.layout.fragment_emoji_auth_webview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // SSO Error
        if (isSsoError) {
            // On SSO error no URL is loaded; the message is shown and only the close button is wired.
            webViewBack = view.findViewById(R.id.close_button)
            webViewBack!!.setOnClickListener{ showCloseDialog() }
            // The dialog cannot be cancelled, so the user's only way on is OK, which reports
            // failure and closes the screen.
            AlertDialog.Builder(requireContext())
                .setMessage(errorMessage)
                .setPositiveButton("OK".localized) { _, _ -> onAuthFailure() }
                .setCancelable(false)
                .show()
            return
        }

        // 画面タイトル
        webViewTitle = view.findViewById(R.id.webview_title)
        webViewTitleSelector(webViewTitle!!, viewPageURL)

        // 閉じるアイコン
        webViewBack = view.findViewById(R.id.close_button)
        webViewBack!!.setOnClickListener{ showCloseDialog() }

        // WebView領域
        webViewFrame = view.findViewById(R.id.webView_Frame)
        // This default client is replaced by the custom one below before any page is loaded.
        webViewFrame!!.webViewClient = WebViewClient()
        webViewFrame!!.clearCache(true)
        webViewFrame!!.overScrollMode = View.OVER_SCROLL_NEVER
        webViewFrame!!.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            // With multiple windows on, links that open a new window are sent to onCreateWindow in
            // the chrome client.
            setSupportMultipleWindows(true)
        }

        // View設定
        webViewFrame!!.webViewClient = object : WebViewClient() {

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                App.logI(
                    TAG,
                    "onReceivedHttpError"
                )
                val errorresponse = errorResponse?.reasonPhrase.orEmpty()
                // Errors are only logged through webAccessError; the page is neither stopped nor
                // closed.
                webAccessError(false,"onReceivedHttpError", errorresponse)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                App.logI(
                    TAG,
                    "onReceivedSslError"
                )
                webAccessError(true,"onReceivedSslError" )
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                App.logI(
                    TAG,
                    "onReceivedError"
                )

                val errorDesc = error?.description?.toString() ?: ""
                // This is false for subresource errors such as images or scripts.
                val isForMainFrame = request?.isForMainFrame ?: false
                webAccessError(isForMainFrame,"onReceivedError" , errorDesc )
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // 画面遷移開始
                App.logI(
                    TAG,
                    "onPageStarted"
                )
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 画面遷移完了
                App.logI(
                    TAG,
                    "onPageFinished"
                )
            }

            // The callback URLs are compared as exact strings, so any extra query text or
            // different casing falls through to normal loading.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                App.logI(
                    TAG,
                    "shouldOverrideUrlLoading"
                )
                val url = request?.url?.toString()
                when {
                    // 成功
                    url == EMOJI_AUTH_CALLBACK_COMPLETE_SUCCESS -> {
                        // If loginId is null, the success URL is consumed but nothing else happens
                        // and the screen stays open.
                        loginId?.let { tfaAuth(id = it) }
                        return true
                    }
                    // 失敗
                    url == EMOJI_AUTH_CALLBACK_COMPLETE_FAILURE -> {
                        onAuthFailure()
                        return true
                    }
                    // URI Tel処理
                    url?.startsWith(URI_TEL) == true -> {
                        runCatching {
                            // If no app can handle the dial intent, the failure is only logged,
                            // and the tel: URL is still kept out of the WebView.
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                        }.onFailure {
                            App.logI(TAG, "tel error: $it")
                        }
                        return true
                    }
                    else -> return super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        webViewFrame!!.webChromeClient = object: WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The link under the last touch is opened in an external app. Returning false
                // means no new WebView window is created, and runCatching swallows any failure to
                // parse or start.
                val result = view?.hitTestResult
                val data = result?.extra

                // 外部ブラウザで処理
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data))) }
                return false
            }
        }

        // 画面生成完了・画面遷移
        webViewFrame!!.loadUrl(viewPageURL)
    }

    /**
     * WebViewのエラー発生時の処理
     */
    fun webAccessError(webViewStop: Boolean, errorMethod: String, errorResponse: String = "") {
        App.logD(
            TAG,
            "WebAccessError response : $errorMethod -> $errorResponse"
        )
    }

    /**
     * クローズダイアログ表示処理
     */
    fun showCloseDialog() {
        // If a dialog is already open, the call returns here; every exit path (OK, Cancel,
        // back/outside cancel) resets the flag.
        if (isDialogShow) return
        isDialogShow = true
        AlertDialog.Builder(requireContext())
            .setMessage("MSG_9013".localized)
            .setPositiveButton("OK".localized) { _, _ ->
                isDialogShow = false
                onAuthFailure()
            }
            .setNegativeButton("Cancel".localized) { _, _ ->
                isDialogShow = false
            }.setCancelable(true)
            .setOnCancelListener {
                isDialogShow = false
            }.show()
    }

    /**
     * 画面タイトルを選択する
     */
    fun webViewTitleSelector(titleView: TextView, url: String) {
        // This finds the key whose URL equals the page URL. Only "RefinitivPage" gets a title; no
        // match or any other key leaves the title empty.
        val targetKey = Addresses.URLs.keys.find { Addresses.URLs[it] == url }
        when(targetKey) {
            "RefinitivPage" -> titleView.text = "RefinitivPageTitle".localized
            else -> titleView.text = ""
        }
    }

    /**
     * バックプレスで戻る
     */
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When there is no history, the press is consumed and ignored, so back never closes
            // this screen.
            if (webViewFrame?.canGoBack() == true) webViewFrame?.goBack()
        }
    }

    /**
     * 画面を終了させる
     */
    private fun finish() {
        // App is told the screen has finished before the hosting activity is closed.
        App.instance.setEmojiAuthWebViewFinished()
        requireActivity().finish()
    }

    /**
     * 絵文字認証失敗
     */
    private fun dismissLoginFragment() {
        // This posts EmojiAuthFailedEvent for any EventBus subscribers.
        EventBus.getDefault().post(EmojiAuthFailedEvent())
    }

    private fun tfaAuth(id:String) {
        val api = APITFAResultPolling(
            customerNumber = id,
            cnl = TradeChannelCode.SMART_PHONE,
            cnld = TradeChannelDetailCode.ANDROID)
        // A bookType of "HKD" picks LIVE_APIURL_HKD; any other value, including null, picks
        // LIVE_APIURL_USD.
        api.apiURL = App.URLs.getValue(if (App.preferences.bookType == "HKD") "LIVE_APIURL_HKD" else "LIVE_APIURL_USD")

        api {api,result,exception ->
            exception?.let {
                // The let block returns Unit, which is non-null, so the elvis branch below runs
                // only when exception is null.
                EventBus.getDefault().post(LoginFailedEvent(error = it,result = result))
                // API認証失敗
                onAuthFailure()
            } ?:  {
            // API認証成功
            val row = (result?.rows?.firstOrNull() as? APITFAResultPolling.Row)
            // Only a first row with tfaFlag == false counts as success. A missing row, an
            // unexpected row type or tfaFlag true all lead to onAuthFailure.
            if (row?.tfaFlag == false) {
                onAuthSuccess(row)
            }else{
                onAuthFailure()}
            }.invoke()
        }
    }

    /**
     * 絵文字認証成功
     */
    private fun onAuthSuccess(row: APITFAResultPolling.Row) {
        // 旧セッションIdを保存する
        EmojiAuthHelper.saveOldSessionId()
        // The old session id is saved before the new account is set. After that the login result
        // is processed and the screen closes.
        App.instance.setLoginAccount(row)
        App.instance.loginResultProcess()
        finish()
    }

    /**
     * 絵文字認証失敗
     */
    private fun onAuthFailure() {
        // Every failure path comes here: SSO error OK, close-dialog OK, the failure callback URL,
        // an API exception or a non-success result.
        App.dismissFullProgress()
        dismissLoginFragment()
        finish()
    }

    companion object {
        const val URI_TEL = "tel:"
        const val SSO_ERROR = "sso_error"

        /**
         * This scheme is handled only inside shouldOverrideUrlLoading and is never loaded by the
         * WebView.
         */
        const val EMOJI_AUTH_CALLBACK_COMPLETE_SUCCESS = "emoji-auth-callback://complete?result=success"
        const val EMOJI_AUTH_CALLBACK_COMPLETE_FAILURE = "emoji-auth-callback://complete?result=failure"
    }
}
