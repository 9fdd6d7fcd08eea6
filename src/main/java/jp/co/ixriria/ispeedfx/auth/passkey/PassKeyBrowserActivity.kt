/*
 * Runs a passkey web flow in a Custom Tab and handles what comes back. A caller starts this
 * activity with a URL and it opens a tab. When the tab returns, it may check important notices
 * and, if asked, poll the server for the passkey login result. The same activity also receives the
 * browser's redirect into the app, which is an intent with no URL extra. On a successful
 * registration redirect it turns on passkey state and turns off auto-login and app lock. Every
 * intent, whether it arrives through onCreate or onNewIntent, is routed by parseIntent.
 */
package jp.co.ixriria.ispeedfx.auth.passkey

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.LoginFailedEvent
import jp.co.ixriria.ispeedfx.LogoutEvent
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultPolling
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.StoreKeys

import org.greenrobot.eventbus.EventBus

class PassKeyBrowserActivity : AppCompatActivity() {

    /**
     * Created on the first intent that carries a URL and reused for later ones, so the result
     * callback is registered only once.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null

    /**
     * Read when the tab returns, not when it was launched. parseIntent reassigns it for every
     * intent that is not a dismiss, so a later intent without KEY_REQUEST sets it to false.
     */
    private var shouldRequest: Boolean? = null

    /**
     * Like shouldRequest, it is read in the tab-return callback, but it is set only by intents
     * that carry a URL.
     */
    private var fromPassKeyAppealDialog: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_key_browser)
        parseIntent(intent)
    }

    /**
     * An instance already on top receives new extras here because the companion starters use
     * SINGLE_TOP.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        parseIntent(intent)
    }

    /**
     * A dismiss request wins over everything else. An intent with no URL is treated as the
     * browser's redirect, and only an intent with a URL opens a tab.
     */
    private fun parseIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(KEY_DISMISS, false) == true) {
            finish()
            return
        }
        val url = intent?.getStringExtra(KEY_URL)
        shouldRequest = intent?.getBooleanExtra(KEY_REQUEST, false)
        if (url == null) {
            parseBrowserCallback(intent)
            return
        }
        fromPassKeyAppealDialog = intent?.getBooleanExtra(KEY_FROM, false)
        startChromeCustomTabs(url)
    }

    /**
     * Any exception while parsing, registering or launching is logged and swallowed, and the
     * activity then stays open with no tab.
     */
    private fun startChromeCustomTabs(url: String) = runCatching {
        val uri = Uri.parse(url)
        // The callback runs when the tab activity returns. It runs the optional notice check and
        // the optional login request, and then always finishes this activity.
        if (startForResult == null) startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (fromPassKeyAppealDialog == true) {
                // A failure in the notice check is ignored so it cannot block the login request or
                // finish.
                runCatching {
                    App.instance.checkImportantNotice(App.context)
                }
            }
            if (shouldRequest == true) {
                authPassKeyLogin()
            }
            finish()
        }
        val builder =
            CustomTabsIntent.Builder()
                .setShowTitle(true)
        val customTabsIntent = builder.build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        customTabsIntent.intent.data = uri
        startForResult?.launch(customTabsIntent.intent)
    }.onFailure {
        App.logD(TAG, "web error:$it")
    }

    /**
     * Only Register changes stored state. Error and null are just logged, and the activity
     * finishes whatever the outcome.
     */
    private fun parseBrowserCallback(intent: Intent?) {
        when (val data = PassKeyBrowserData.parse(intent)) {
            is PassKeyBrowserData.Register -> data.also { App.logD(TAG, "callback register:$it") }.apply {
                with(App.globalStore) {
                    App.hasPassKey = true
                    App.preferences.shouldShowPassKeyLoginButton = true
                    set(StoreKeys.AUTO_LOGIN, "") // 自動ログインを利用しない
                    set(StoreKeys.APP_LOCK, AppLock.NONE) // アプリロックを利用しない
                    set(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, true)
                    commit()
                }
            }
            is PassKeyBrowserData.Error -> data.also { App.logD(TAG, "callback error:$it") }
            null -> data.also { App.logD(TAG, "callback null:$it") }
        }
        finish()
    }

    private fun authPassKeyLogin() {
        val polling = APITFAResultPolling(
            cnl = TradeChannelCode.SMART_PHONE,
            cnld = TradeChannelDetailCode.ANDROID
        ).apply {
            // The endpoint follows the stored book type: exactly "HKD" picks the HKD URL, and any
            // other value picks the USD URL.
            apiURL = App.URLs[if (App.preferences.bookType == "HKD") "LIVE_APIURL_HKD" else "LIVE_APIURL_USD"]
        }
        try {
            App.showFullProgress()
        } catch (e: Exception) {
            // プログレスを表示できない場合は die コマンドを実行
            Commander.runCommand("die")
        }
        polling { _, result, failure ->
            if (failure != null) {
                onAuthFailure(result, failure)
            } else {
                // Success needs a first row of type Row whose tfaFlag is false. An empty result,
                // another row type or a row with tfaFlag true all go to onAuthFailure(null, null),
                // which shows no dialog but still runs its cleanup.
                val row = result?.rows?.firstOrNull() as? APITFAResultPolling.Row
                if (row != null && !row.tfaFlag) {
                    onAuthSuccess(row)
                } else {
                    onAuthFailure(null, null)
                }
            }
        }
    }

    /**
     * The temporary account is replaced and the login account set before loginResultProcess runs.
     * Progress is shown again here and is not dismissed in this method.
     */
    private fun onAuthSuccess(loginResult: APITFAResultPolling.Row) {
        App.showFullProgress()
        App.temporaryLoginAccount = APILogin.Row() // 一時アカウントを作成
        App.instance.setLoginAccount(loginResult) // ログイン結果を設定
        App.instance.loginResultProcess() // ログイン結果処理を実行
        finish()
    }

    /**
     * A failure message goes to the open login dialog as an event, or else into a failure dialog.
     * If no APIResult came back, a SYSTEM_ERROR result with time 0, the message and no rows is
     * built for the dialog. A null message shows nothing, but the cleanup below still runs.
     */
    private fun onAuthFailure(result: APIResult?, failure: String?) {
        if (failure != null) {
            if (App.isLoginDialogShow)
                EventBus.getDefault()
                    .post(LoginFailedEvent(failure, result)) // ログイン失敗イベントを送信
            else
                App.showLoginFailedDialog( // ログイン失敗ダイアログを表示
                    result ?: APIResult(
                        resultCode = APIResultCode.SYSTEM_ERROR,
                        time = 0,
                        message = failure,
                        rows = emptyList()
                    )
                )
        }
        App.dismissFullProgress() // リクエストダイアログを非表示
        // If a session is already logged in, a logout is requested, so a failed passkey login also
        // ends that session.
        if (App.isLogin()) {
            EventBus.getDefault().post(LogoutEvent()) // ログアウトイベントを送信
        }
        finish()
    }

    companion object {

        const val KEY_URL = "url"

        const val KEY_REQUEST = "request"

        const val KEY_FROM = "from"

        const val KEY_DISMISS = "dismiss"

        const val TAG = "PassKeyBrowserActivity"

        /**
         * NEW_TASK allows a call from a context that is not an activity. SINGLE_TOP sends the
         * extras to an instance already on top through onNewIntent instead of stacking a second
         * one.
         */
        fun startChromeCustomTabs(
            context: Context,
            url: String,
            shouldRequest: Boolean,
            fromPassKeyAppealDialog: Boolean
        ) {
            val intent = Intent(context, PassKeyBrowserActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_REQUEST, shouldRequest)
            intent.putExtra(KEY_FROM, fromPassKeyAppealDialog)
            context.startActivity(intent)
        }

        /**
         * An instance on top gets KEY_DISMISS through onNewIntent and finishes. If none is on top,
         * a new instance starts, inflates its layout and finishes at once in parseIntent.
         */
        fun dismiss(context: Context) {
            val intent = Intent(context, PassKeyBrowserActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra(KEY_DISMISS, true)
            context.startActivity(intent)
        }

    }
}
