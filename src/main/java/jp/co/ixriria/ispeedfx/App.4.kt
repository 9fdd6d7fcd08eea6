package jp.co.ixriria.ispeedfx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import dagger.hilt.android.HiltAndroidApp

import jp.lorsabex.fraud.sdk.FraudAlertSDK
import jp.lorsabex.fraud.sdk.FraudAlertSDKError
import jp.lorsabex.fraud.sdk.SDKListener
import jp.co.ixriria.ispeedfx.applock.AppLockActivity
import jp.co.ixriria.ispeedfx.auth.RiskBasedAuthHelper
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRBSettingForFX
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRBSettings
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.service.SymbolListSetting
import jp.co.ixriria.ispeedfx.util.EmojiAuthHelper
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivity
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivityReferences
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivity
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivityReferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import org.greenrobot.eventbus.EventBus

@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {
    companion object {
        /**
         * Every open path dereferences this with !!, so a null context throws.
         */
        var context: Context? = null
        private var isVillage = false
        private lateinit var preferences: Preferences
        private lateinit var loginID: String
        private lateinit var loginTempID: String
        private var loginStatus: LoginStatus? = null
    }

    fun open(
        urlString: String,
        siteCatalyst: SiteCatalystParameter?,
        showBrowserMessage: Boolean,
        isWebView: Boolean,
    ) {
        if (isWebView) {
            siteCatalyst?.let {
                SiteCatalyst.shared.track(it)
            }

            setWebViewParameter(urlString)

            // The parameter is set before the relay starts. If context is not an Activity, the
            // event is still posted but no screen opens.
            val intent = RelayActivity.createIntent(context!!, RelayTarget.WEB_VIEW)
            EventBus.getDefault().post(OpenEvent(NGFXViews.webView))
            (context as? Activity)?.startActivityForResult(intent, 0)
        } else {
            if (showBrowserMessage) {
                // Tracking and the open event happen only after OK. Cancel posts only the
                // cancelled event.
                showOkCancelMessage("Confirm".getLocalized(), "MSG_1603".getLocalized()) { ok ->
                    if (ok) {
                        siteCatalyst?.let {
                            SiteCatalyst.shared.track(it)
                        }
                        EventBus.getDefault().post(WebBrowserOpenEvent())
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                        context!!.startActivity(intent)
                    } else {
                        EventBus.getDefault().post(WebBrowserCancelledEvent())
                    }
                }

            } else {
                siteCatalyst?.let {
                    SiteCatalyst.shared.track(it)
                }
                EventBus.getDefault().post(WebBrowserOpenEvent())
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * With the defaults, the URI opens in the external browser after a confirmation prompt.
     */
    fun open(
        uri: Uri,
        siteCatalyst: SiteCatalystParameter? = null,
        showBrowserMessage: Boolean = true,
        isWebView: Boolean = false,
    ) {
        if (isWebView) {
            siteCatalyst?.let {
                SiteCatalyst.shared.track(it)
            }

            setWebViewParameter(uri.toString())

            val intent = RelayActivity.createIntent(context!!, RelayTarget.WEB_VIEW)
            EventBus.getDefault().post(OpenEvent(NGFXViews.webView))
            (context as? Activity)?.startActivityForResult(intent, 0)
        } else {
            if (showBrowserMessage) {
                showOkCancelMessage("Confirm".getLocalized(), "MSG_1603".getLocalized()) { ok ->
                    if (ok) {
                        siteCatalyst?.let {
                            SiteCatalyst.shared.track(it)
                        }
                        EventBus.getDefault().post(WebBrowserOpenEvent())
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context!!.startActivity(intent)
                    } else {
                        EventBus.getDefault().post(WebBrowserCancelledEvent())
                    }
                }

            } else {
                siteCatalyst?.let {
                    SiteCatalyst.shared.track(it)
                }
                EventBus.getDefault().post(WebBrowserOpenEvent())
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context!!.startActivity(intent)
            }
        }
    }

    val riskBasedAuthHelper = RiskBasedAuthHelper()
    private val riskBasedActivityReferences: RiskBasedActivityReferences = RiskBasedActivityReferences()

    private val emojiAuthHelper = EmojiAuthHelper()

    private val emojiAuthActivityReferences: EmojiAuthActivityReferences = EmojiAuthActivityReferences()

    var fromScreenForTradingChart: FromScreenForTradingChart = FromScreenForTradingChart.NONE
        private set

    fun didUpdatePreferences() {
        // A null loginStatus falls through to the visitor interval, as does any status other than
        // LIVE or DEMO.
        val updateInterval = if (loginStatus == LoginStatus.LIVE) {
            preferences.updateInterval
        } else if (loginStatus == LoginStatus.DEMO) {
            preferences.demoUpdateInterval
        } else {
            preferences.visitorUpdateInterval
        }
        // Both the real-time and the one-and-a-half settings map to a 1-second interval. Any other
        // nonzero value is used as seconds, so 5 becomes 5.0.
        if (updateInterval == preferences.realTimeInterval) {
            APIInvoker.shared.interval = 1.0
        } else if (updateInterval == preferences.oneHalfTimeInterval) {
            APIInvoker.shared.interval = 1.0
        } else if (updateInterval == 0) {
            // 0 turns periodic updates off, so use the largest interval
            APIInvoker.shared.interval = 2147483647.0
        } else {
            APIInvoker.shared.interval = updateInterval.toDouble()
        }
        setSoundFile(preferences.sound)
    }

    var isFraudAlertSDKInitializeWithSucceed = false

    fun fraudAlertSDKInitializeWith() {
        FraudAlertSDK.initializeWith(this, null, object : SDKListener {
            override fun onSuccess() {
                // The flag is set only on success and stays false after an error.
                isFraudAlertSDKInitializeWithSucceed = true
            }

            override fun onError(error: FraudAlertSDKError) {
            }

        })
    }

    fun initializeRiskBasedAuthAndEmojiAuth() {
        riskBasedAuthHelper.liveLogin = {
            loginStatus == LoginStatus.LIVE
        }
        // The URL is stored before the activity starts so the activity can read it.
        riskBasedAuthHelper.openWebView = { memberSessionID, webViewFlag ->
            setRiskBasedWebViewParameter(RiskBasedAuthHelper.getWebViewUrl(memberSessionID, webViewFlag))
            RiskBasedActivity.startActivity(this, memberSessionID, webViewFlag)
        }

        // collectLatest cancels the previous handler when a new state arrives. The collection runs
        // on IO with no owner, so it is never cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            riskBasedAuthHelper.state.collectLatest(stateHandler())
        }

        // RiskBasedActivity and EmojiAuthActivity instances are tracked from creation to
        // destruction so they can be finished together later.
        registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is RiskBasedActivity) {
                    riskBasedActivityReferences.add(activity)
                }

                if (activity is EmojiAuthActivity) {
                    emojiAuthActivityReferences.add(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Order polling follows activity visibility: it restarts on every start and stops
                // on every stop.
                riskBasedAuthHelper.restartOrderRBPolling()
            }

            override fun onActivityResumed(activity: Activity) {
                // Landing on any other screen while the risk-based web view is pending logs the
                // user out. The lock screen and symbol list settings are exempt, so they can
                // appear over it.
                if (riskBasedAuthHelper.isShowWebView() && activity !is RiskBasedActivity && activity !is AppLockActivity && activity !is SymbolListSetting) {
                    riskBasedAuthHelper.clearWebViewInfo()
                    logout {
                        showMessage(context,"", "MSG_1305".getLocalized())
                    }
                }

                // Leaving emoji auth for an unrelated screen counts as failure. The progress
                // overlay is closed, the auth screens are finished and listeners are notified.
                if (emojiAuthHelper.isShowEmojiAuth() && activity !is EmojiAuthActivity && activity !is AppLockActivity && activity !is SymbolListSetting) {
                    emojiAuthHelper.setIsShowEmojiAuth(false)
                    dismissFullProgress()
                    emojiAuthActivityReferences.finishAndClear()
                    EventBus.getDefault().post(EmojiAuthFailedEvent())
                }
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                riskBasedAuthHelper.stopOrderRBPolling()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity is RiskBasedActivity) {
                    riskBasedActivityReferences.remove(activity)
                }

                if (activity is EmojiAuthActivity) {
                    emojiAuthActivityReferences.remove(activity)
                }
            }

        })
    }

    fun fraudAlertSDKSendData(loginSucceeded: Boolean, loginId: String, service: String) {
        // Only the "RakutenFX" service is reported to the fraud SDK.
        if (service != "RakutenFX") {
            return
        }

        // Risk-based auth runs whether the send succeeds or fails, so an SDK error never blocks
        // it.
        FraudAlertSDK.sendData (true, object: SDKListener {
            override fun onSuccess() {
                this@App.authRiskBased(loginSucceeded, loginId)
            }

            override fun onError(error: FraudAlertSDKError) {
                this@App.authRiskBased(loginSucceeded, loginId)
            }

        })
    }

    fun fraudAlertSDKLoginSucceed() {
        // Only live logins are reported. loginID is lateinit, so reading it before assignment
        // throws.
        if (loginStatus == LoginStatus.LIVE) {
            startRiskBasedAuth(true, loginID, preferences.tryLoginService)
        }
    }

    fun fraudAlertSDKLoginFailed() {
        // A failed login reports the temporary ID, because no confirmed ID exists yet.
        if (preferences.tryLoginService == "RakutenFX") {
            startRiskBasedAuth(false, loginTempID, preferences.tryLoginService)
        }
    }

    fun startRiskBasedAuth(loginSucceeded: Boolean, loginId: String, service: String) {
        if (isVillage) {
            return
        }

        // Data is sent only when the first row's FX flag is true. A null result, an empty list or
        // a row of another type sends nothing.
        NGAPIGetRBSettingForFX().invoke { _, result, _ ->
            val row = result?.rows?.firstOrNull() as? NGAPIGetRBSettingForFX.Row
            if (row?.riskBasedSendFlagForFX == true) {
                this.fraudAlertSDKSendData(loginSucceeded, loginId, service)
            }
        }
    }

    fun authRiskBased(loginSucceeded: Boolean, loginId: String) {
        // Without a session ID from the SDK there is nothing to attach, so no auth request is
        // made.
        val sessionID = FraudAlertSDK.getSessionId()
        if (sessionID.isEmpty()) {
            return
        }

        fun f() {
            if (riskBasedAuthHelper.riskBasedSendFlag) {
                val uuid = preferences.uuid
                riskBasedAuthHelper.startRiskBasedAuth(loginSucceeded, loginId, uuid, sessionID)
            }
        }

        // With no settings row, f() still runs using whatever flag and polling values the helper
        // already holds.
        NGAPIGetRBSettings().invoke { _, result, _ ->
            val row = result?.rows?.firstOrNull() as? NGAPIGetRBSettings.Row
            if (row != null) {
                riskBasedAuthHelper.setRBSettings(row.riskBasedSendFlag, row.pollingInterval, row.pollingCount)
                f()
            } else {
                f()
            }
        }
    }
}
