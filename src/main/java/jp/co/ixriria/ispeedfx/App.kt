/*
 * Acts as the process-wide hub: the Application subclass prepares preferences, the key-value
 * store, notifications, cookies, sound and the database at start, and its companion holds session
 * state, cached server rows and UI helpers that screens reach statically. Login is a chain through
 * the shared APIInvoker. login() invokes the login API, onReceiveResult routes each result by the
 * invoke ID stored when the request started, and startupLoginSession fires follow-up requests
 * whose completion switches the invoker's polling mode and posts LoginEvent. Screens hear back
 * through EventBus events, dialogs built on App.context, and read-once companion fields that one
 * screen sets and the next consumes. loginStatus selects the URL table the API layer uses, so most
 * helpers depend on it being set first.
 */
package jp.co.ixriria.ispeedfx

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import dagger.hilt.android.HiltAndroidApp
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.LinkedHashMap
import jp.co.ixriria.ispeedfx.applock.AppLockActivity
import jp.co.ixriria.ispeedfx.applock.LockFragmentMode
import jp.co.ixriria.ispeedfx.auth.OrderRiskBasedAuthState
import jp.co.ixriria.ispeedfx.auth.RiskBasedAuthHelper
import jp.co.ixriria.ispeedfx.auth.passkey.PassKeyBrowserActivity
import jp.co.ixriria.ispeedfx.db.DatabaseViewModel
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.def.MyPageDef
import jp.co.ixriria.ispeedfx.dialogs.AlertPromotionDialog
import jp.co.ixriria.ispeedfx.dialogs.OrderAttentionDialog
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.dialogs.TransactionLineInfoDialog
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Pixel
import jp.co.ixriria.ispeedfx.foundation.ReviewFlag
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetBaseDate
import jp.co.ixriria.ispeedfx.fxapi.APIGetCustParameter
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIGetSSOKey
import jp.co.ixriria.ispeedfx.fxapi.APIGetSubAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerMode
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.APIProxyLogin
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultPolling
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckDemoPromotionFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckRAT
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckReviewFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckWeekendFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetEmergencyInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetMemberXML
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPassKeyAppealSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRBSettingForFX
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetRBSettings
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemConnectFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVisitorXML
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.http.GetEmergencyInfo
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.mypage.MyPageOnePageFragment
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MenuXML
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.v2.V2Upgrade
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.service.SymbolListJobService
import jp.co.ixriria.ispeedfx.service.SymbolListSetting
import jp.co.ixriria.ispeedfx.util.EmojiAuthHelper
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivity
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivityReferences
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivity
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivityReferences
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.lorsabex.fraud.sdk.FraudAlertSDK
import jp.lorsabex.fraud.sdk.FraudAlertSDKError
import jp.lorsabex.fraud.sdk.SDKListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

@HiltAndroidApp(Application::class)
class App() : Hilt_App(), APIInvokerListener {

    /**
     * Each field keeps the invoke ID returned when a request of that kind was started, so the
     * callbacks can tell which request a result belongs to. 0 means none is outstanding.
     * destroyInvokeIDs sets these back to 0, except subAccountInfoInvokeID, which it does not
     * touch.
     */
    private var accountInfoInvokeID = 0
    private var logoutInvokeID = 0
    private var baseDateInvokeID = 0
    private var loginInvokeID = 0
    private var custParameterInvokeID = 0
    private var symbolListInvokeID = 0
    private var unreadCntInvokeID = 0
    private var subAccountInfoInvokeID = 0

    /**
     * Kept so checkImportantNotice can dismiss a notice that is still on screen before it shows a
     * new one, which stops notices from stacking.
     */
    private var importantNoticeDialogInstance: Dialog? = null
    /**
     * Set to true only in the success callback of fraudAlertSDKInitializeWith. An SDK error leaves
     * it false.
     */
    private var isFraudAlertSDKInitializeWithSucceed = false
    private var isImportantNoticeDialogShow = false
    private var isUnlocking = false
    /**
     * Holds 0 until setup registers this instance with APIInvoker. The <= 0 guard in setup keeps
     * the registration to a single listener.
     */
    private var listenerID = 0
    /**
     * soundID is never changed in this class, so playSound always asks for sample soundID + 1.
     * soundPool is null whenever no sound is selected, which makes playSound do nothing.
     */
    private var soundID = 0
    private var soundPool: SoundPool? = null

    /**
     * Public because other code drives order risk-based authentication through it.
     * initializeRiskBasedAuthAndEmojiAuth gives it the isLiveLogin and openWebView callbacks
     * before any flow can start.
     */
    val riskBasedAuthHelper = RiskBasedAuthHelper()
    /**
     * Holds every RiskBasedActivity that is still alive. The lifecycle callbacks add one on create
     * and remove it on destroy, so resetToVisitorBeforeAPILogout can finish all of them at once.
     */
    private val riskBasedActivityReferences = RiskBasedActivityReferences()

    private val emojiAuthHelper = EmojiAuthHelper() // 絵文字認証ヘルパーラッパークラス
    /**
     * Does for EmojiAuthActivity what riskBasedActivityReferences does for the risk-based screens.
     * It is filled and emptied by the same lifecycle callbacks.
     */
    private val emojiAuthActivityReferences = EmojiAuthActivityReferences()

    var fromScreenForTradingChart : FromScreenForTradingChart = FromScreenForTradingChart.NONE

    //region 絵文字認証WebView用メソッド
    /**
     * 絵文字認証のWebView表示値書き換え
     */
    fun setEmojiAuthWebViewFinished() {
        // Clearing the flag stops onActivityResumed from taking the next non-emoji screen as an
        // abandoned emoji authentication, which would post EmojiAuthFailedEvent.
        emojiAuthHelper.isShowEmojiAuth = false
    }
    //endregion 絵文字認証WebView用メソッド

    override fun onCreate(){
        super.onCreate()

        // MARK: [ライフサイクル] App起動、アプリがフォアグラウンドかバックグランドかを判別
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleHandler())

        // Must be set before preparePreference, which passes App.instance to V2Upgrade.run, and
        // before any companion helper that reaches through instance.
        instance = this

        isAmazonDevice =  "release"
            .contains("amazon")
        isVillage = "release"
            .contains("village")

        "amazon=$isAmazonDevice village=$isVillage".log()

        //pref

        preferences.liveAccount.serviceName = liveServiceName
        preferences.demoAccount.serviceName = demoServiceName
        preferences.patternLock.serviceName = patternLockServiceName

        // Caches the screen density factor. On a display where one dp is three pixels this is 3.0.
        Pixel.density = resources.displayMetrics.density

        // Store.init has to run before globalStore is assigned and read. Every companion helper
        // that uses globalStore depends on this lateinit; reading it earlier throws
        // UninitializedPropertyAccessException.
        Store.init(this, "NGFX")
        globalStore = Store.shared
        Logic.initLanguage(this)

        // The upgrade and template step for a store that lacks "uuid" runs before
        // preferences.restore(), so restore reads the result.
        preparePreference()
        preferences.restore()

        // The setter also loads the visitor URL table into API.apiURLs. The companion's initial
        // value LOGOUT does not pass through the setter, so the URL table is first set here.
        loginStatus = LoginStatus.VISITOR

        // Registers this instance as the invoker listener before the risk-based wiring and SDK
        // initialisation that follow.
        setup()
        initializeRiskBasedAuthAndEmojiAuth()
        fraudAlertSDKInitializeWith()

        //Cookie

        val cookieManager = CookieManager()
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them.
        // Installing the manager as the CookieHandler default makes java.net URL connections share
        // one cookie jar.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        CookieHandler.setDefault(cookieManager)

        //notification

        Logic.initNotification(this)
        Logic.initExecutionNotification(this)
        Logic.initTFANotification(this)

        Logic.initProfitAndLossNotification(this)
        Logic.initMemberInformationNotification(this)

        //Sound
        val soundFile = globalStore.string(StoreKeys.SOUND, "")
        // Restores the sound chosen in a previous run. setSoundFile treats "none" as no sound.
        setSoundFile(soundFile)

        //Database

        database = DatabaseViewModel(this)
    }

    /**
     * Frees the native sound pool. Android calls onTerminate only in emulated processes, so on a
     * device the pool lives until the process dies.
     */
    override fun onTerminate() {
        super.onTerminate()

        soundPool?.release()
        soundPool = null
    }

    /**
     * Passes both values through to the helper. isLoginRB defaults to null when the caller leaves
     * it out.
     */
    fun setRiskBasedWebViewFinished(memberSessionId: String?, isLoginRB: Boolean? = null) {
        riskBasedAuthHelper.clearWebViewInfo(memberSessionId, isLoginRB)
    }

    // ブートチェック開始
    fun boot(isBootCheckOnly: Boolean = false) {

        (Companion.context as? MainActivity)?.boot()

        // Other code reads the flag from the companion. The boot call above happens only when
        // App.context is a MainActivity.
        Companion.isBootCheckOnly = isBootCheckOnly
    }

    /**
     * Opens the private "id" SharedPreferences. Mode 0 is MODE_PRIVATE.
     */
    fun preparePreference() {
        val shared = (getSharedPreferences("id", 0)
            )
        // With no "uuid" key, runs V2Upgrade and saves every MyPageDef template page. This method
        // never writes "uuid" itself, so the step repeats on each start until other code stores
        // that key.
        if (!shared.contains("uuid")) {

            V2Upgrade.run(instance)
            for (pair in MyPageDef.TEMPLATES)
                MyPageOnePageFragment.save(pair)

        }

    }

    /**
     * Called once from onCreate. In offline mode it fills Symbols with dummy entries, so the
     * symbol-dependent screens still have data.
     */
    private fun setup(){
        if(API.isOffline){
            Symbols.setupDummy()
        }

        // The guard keeps repeated calls from adding a second listener, which would deliver every
        // result twice.
        if(listenerID <= 0)
            listenerID = APIInvoker.shared.addListener(this)

        Skin.updateSkin()
    }

    /**
     * Swaps the notification sound. The old pool is always released first, so at most one pool
     * exists at a time.
     */
    fun setSoundFile(fileName:String){
        if(soundPool != null){
            soundPool?.release()
            soundPool = null
        }

        // "none" leaves soundPool null, so later playSound calls do nothing.
        if(fileName == "none") return
        // Only the part before the first dot names the resource, so "bell.ogg" looks up "bell".
        val sp = fileName.split(".")

        val soundRedID = resources.getIdentifier("raw/" + sp[0], "string", packageName)

        // The pool is built before the resource check, so an unknown name leaves an empty pool
        // instead of null.
        soundPool = SoundPool.Builder().build()

        if(soundRedID == 0){
            "resource file not found: ${fileName}".log()
            return
        }

        // Loads the sample with the priority argument 0. The pool is recreated on each call, so
        // this is its only sample.
        soundPool?.load(applicationContext, soundRedID, 0)
    }

    fun playSound(){
        // The arguments are sample ID, left volume, right volume, priority, loop count and rate.
        // That means full volume on both channels, no loop and normal speed.
        soundPool?.play(soundID + 1, 1.0f, 1.0f, 0, 0, 1f)
    }

    fun applicationLock() {
        // Always treated as a boot, so a session that is not locked also refreshes the review
        // flag.
        showApplicationLock(true)
    }

    /**
     * Locks the app when the last unlock is at least 30 minutes old. A village build instead shows
     * the operator login when booting.
     */
    fun showApplicationLock(isBoot:Boolean){
        val passed = System.currentTimeMillis() - lastUnlockedTime
        // span is 1,800,000 ms.
        val span = 1000 * 60 * 30 // 30分

        // A village build always maps to AppLock.NONE and returns early.
        val lockMode = if(isVillage) AppLock.NONE else preferences.appLock

        if(isVillage){
            if(isBoot) showVillageOperatorLogin()
            return
        }

        if(lockMode == AppLock.BIOMETRICS || lockMode == AppLock.PATTERN){

            // Example: lastUnlockedTime 40 minutes ago gives passed 2,400,000, which is at least
            // span, so the lock screen starts. 10 minutes ago gives 600,000 and no lock. The
            // initial lastUnlockedTime of 0 makes passed huge, so the first check after start
            // locks.
            if(span <= passed) {
                val intent =
                    Intent(
                        context,
                        AppLockActivity::class.java
                    )
                // The lock screen opens in input mode with needNotification set. The result comes
                // back to MainActivity under BOOT_APPLOCK_REQUEST_CODE, so it can tell this result
                // apart from others.
                intent.putExtra("mode", LockFragmentMode.INPUT.code)
                intent.putExtra("needNotification", true)
                (Companion.context as? MainActivity)?.startActivityForResult(
                    intent,
                    BOOT_APPLOCK_REQUEST_CODE
                )
                // Returning here skips refreshReviewFlag, so the review flag is only rebuilt on a
                // boot that shows no lock screen.
                return
            }
        }

        if(isBoot) {
            refreshReviewFlag()
        }
    }

    /**
     * Shows the operator login as a dialog that cannot be cancelled, so a village build cannot be
     * used without it. Nothing is shown unless App.context is a MainActivity.
     */
    private fun showVillageOperatorLogin(){
        val fragment = VillageLoginFragment()
        fragment.isCancelable = false

        val rootView = (Companion.context as? MainActivity)?.rootView

        rootView?.let {
            rootView.showDialog(fragment, "village")
        }
    }

    /**
     * Starts a login request and shows the full-screen progress. The result arrives in
     * onReceiveResult or onError under loginInvokeID.
     */
    fun login(context: Context, user: String, pass: String, service: String, pin: String?) {

        val api: API
        if (isVillage) {
            // A village build logs in by proxy and needs both operator credentials. If either is
            // empty, a system error is shown and no request is sent.
            if (villageOperatorID.isEmpty() || villageOperatorPassword.isEmpty()) {
                showSystemError(context)
                return
            }

            // The proxy login sends an empty string in place of the user's password.
            api = APIProxyLogin (
                user,
                "",
                villageOperatorID,
                villageOperatorPassword
            )
        } else {
            // The attempted service is recorded before the request, so fraudAlertSDKLoginFailed
            // and fraudAlertSDKLoginSucceed can later tell which service was tried.
            preferences.tryLoginService = service
            api = APILogin (
                user,
                pass,
                TradeChannelCode.SMART_PHONE,
                TradeChannelDetailCode.ANDROID,
                pin)
        }

        // A village build, or the live service string (the value of liveServiceName), gets its URL
        // from the book type of the user ID. The demo service gets the "DEMO_APIURL_USD" entry of
        // URLs. Any other service keeps the API's own apiURL.
        if ((isVillage || service == "RakutenFX")) {
            api.apiURL = LoginFragment.getAPIURL(LoginFragment.getBookType(user))
        } else if (service == "RakutenFXDemo") {
            api.apiURL = URLs["DEMO_APIURL_USD"]
        }
        // A missing URL, for example a demo login before URLs holds that key, ends with a system
        // error.
        if (api.apiURL == null) {
            showSystemError(context)
            return
        }

        // The credentials stay in the companion for canRelogin and for the WebSocket login in
        // loginWebSocket.
        loginID = user
        password = pass

        keptPin = pin

        // Makes onReceiveResult route the result to handleLoginResult and not to the passkey
        // handler.
        isPassKeyLogin = false

        loginInvokeID = api.invoke(listenerID)

        showFullProgress(context)
    }

    /*
    APIs
     */

    private fun requestCustParameter() {
        // custParameterInvokeID stays non-zero until handleCustParameterResult resets it. Until
        // then isLogining holds back checkCompleteLoginAPI.
        custParameterInvokeID = APIGetCustParameter().invoke(listenerID)
    }

    /**
     * Starts a polling account-info request. Its interval is 5.0, or the user's update interval
     * when that is larger and below NG.HIGH_SPEED_INTERVAL_VALUE_BORDER.
     */
    private fun requestAccountInfo() {
        apiGetAccountInfo = APIGetAccountInfo()
        apiGetAccountInfo!!.interval = 5.0
        if (preferences.updateInterval< NG.HIGH_SPEED_INTERVAL_VALUE_BORDER) {
            // Example: with the border above both values, an updateInterval of 10 gives 10.0, and
            // 3 gives 5.0 because maxOf keeps the floor of 5.
            apiGetAccountInfo!!.interval = maxOf(apiGetAccountInfo!!.interval, preferences.updateInterval.toDouble())
        }
        apiGetAccountInfo!!.isPollingAPI = true
        // Stopping the previous poll by its ID before starting a new one keeps a second login from
        // leaving two account-info pollers running.
        APIInvoker.shared.stopAPI(accountInfoInvokeID)
        accountInfoInvokeID = apiGetAccountInfo!!.invoke(listenerID)
    }

    private fun requestBaseDate() {
        // Polls the base date every 600.0 interval units. As with account info, the previous poll
        // is stopped first.
        with(APIGetBaseDate()) {
            interval = 600.0
            isPollingAPI = true
            APIInvoker.shared.stopAPI(baseDateInvokeID)
            baseDateInvokeID = invoke(listenerID)
        }
    }

    fun requestSymbolList() {
        symbolListInvokeID = APIGetSymbolList().invoke(listenerID)
    }

    fun requestSubAccountInfo() {
        // Sends loginID and the customer number of the current account. customerNo is null when
        // loginAccount is null.
        subAccountInfoInvokeID = APIGetSubAccountInfo(CorporationCode.RAKUTEN_SECURITIES, loginID, loginAccount?.customerNo).invoke(listenerID)
    }

    /**
     * Read-only view of the last margin row that the account-info poll stored in the companion.
     */
    val margin: APIGetAccountInfo.MarginRow?
        get() = accountMarginInfo

    /**
     * Returns the live companion map, which onReceiveResult clears and refills on each
     * account-info result.
     */
    val currencyBalance: MutableMap<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow>
        get() = accountCurrencyBalanceInfo

    /*
        APIInvokerListener implements
     */
    override fun onReceiveResult(api: API, result: APIResult) {

        // The when takes the first branch whose stored ID matches the API's invokeID. Results for
        // IDs not listed are ignored.
        when (api.invokeID) {
            accountInfoInvokeID -> {
                // The balance map is cleared and rebuilt from every result. The margin row is
                // replaced only when the result contains one, so a missing row keeps the previous
                // margin.
                accountCurrencyBalanceInfo.clear()
                for (row in result.rows) {
                    (row as? APIGetAccountInfo.MarginRow)?.apply {
                        accountMarginInfo = this
                        accountMarginInfoTime = result.time
                    }
                    (row as? APIGetAccountInfo.CurrencyBalanceRow)?.apply {
                        accountCurrencyBalanceInfo[currency] = this
                    }
                }

                // Posted after both caches are updated, so subscribers read fresh values.
                EventBus.getDefault().post(AccountInfoEvent())
            }

            baseDateInvokeID -> {
                (result.rows.first() as? APIGetBaseDate.Row)?.run {
                    App.baseDate = baseDate
                }
            }

            logoutInvokeID -> {
                // The ID is cleared before stopAllAPIs and LogoutEvent, so a late duplicate result
                // no longer matches this branch.
                logoutInvokeID = 0

                APIInvoker.shared.stopAllAPIs()

                EventBus.getDefault().post(LogoutEvent())

            }

            loginInvokeID -> {
                // isPassKeyLogin, set before the request, decides which handler reads the login
                // row.
                if (isPassKeyLogin) {
                    handlePassKeyLoginResult(result)
                } else {
                    handleLoginResult(result)
                }
            }

            unreadCntInvokeID -> {
                // Unread counts are a one-shot request, so the ID is cleared at once. The badge
                // numbers are copied from the row.
                unreadCntInvokeID = 0

                (result.rows.first() as? APIGetUnreadCnt.Row)?.run {
                    unreadCountRow = this
                    rateAlertBadgeNumber = alertUnreadCount
                    economicAlertBadgeNumber = economicAlertUnreadCount
                    plAlertBadgeNumber = plAlertUnreadCount
                }
            }

            subAccountInfoInvokeID -> {
                (result.rows.firstOrNull() as? APIGetSubAccountInfo.Row)?.apply {
                    subAccountInfo = this
                }
            }

            symbolListInvokeID -> {
                handleSymbolListResult(result)
            }
            custParameterInvokeID -> {
                handleCustParameterResult(result)
            }
        }
    }

    /**
     * Handles failed requests. Only login and symbol-list failures show anything. Every failure
     * dismisses the full progress and returns true.
     */
    override fun onError(api: API, errorResult: APIResult): Boolean {

        when (api.invokeID) {

            loginInvokeID -> {
                // A session that was already logged in is announced as ended before its state is
                // reset.
                if (isLogin()) {
                    EventBus.getDefault().post(LogoutEvent())
                }

                // reset runs before the notice, so listeners already see VISITOR state with
                // credentials and IDs cleared.
                instance.reset()

                // While the login dialog is open, the failure is passed to it as LoginFailedEvent.
                // Otherwise an error dialog opens, and closing it reopens the login view.
                if (isLoginDialogShow) {
                    EventBus.getDefault().post(LoginFailedEvent(errorResult.errorMessage()))
                } else {
                    showErrorMessage(context, errorResult.errorMessage()) {
                        Commander.runCommand("open ${NGFXViews.login}")
                    }
                }
            }

            symbolListInvokeID -> {
                // With two button labels, index 1 is Retry and starts bootRetry. Index 2 (Cancel)
                // calls bootFailed. Both run only when App.context is a MainActivity.
                showMultiButtonMessage("", getLocalized("MSG_1211"), getLocalized("Retry"), getLocalized("Cancel")) {
                    if (1 == it) {
                        (context as? MainActivity)?.bootRetry()
                    } else {
                        (context as? MainActivity)?.bootFailed()
                    }
                }
            }
            else -> {}

        }

        App.dismissFullProgress()

        return true
    }

    // Part of the login process
    fun handleLoginResult(result: APIResult) {
        // A first row of another type leaves loginAccount null. loginResultProcess then treats the
        // session as LIVE, because the 'D' test fails on null.
        loginAccount = result.rows.first() as? APILogin.Row
        loginResultProcess()
    }

    /**
     * Dismisses the progress and returns to visitor state, posting LogoutEvent first if a session
     * was active. The result rows are not read.
     */
    fun handlePassKeyLoginResult(result: APIResult) {

        App.dismissFullProgress()

        if (isLogin()) {
            EventBus.getDefault().post(LogoutEvent())
        }

        instance.reset()

    }

    fun setLoginAccount(row: APITFAResultPolling.Row) {
        // Does nothing unless a temporary account is waiting. Otherwise it copies the polling
        // row's fields into that account and makes it the login account.
        if (temporaryLoginAccount == null) return

        temporaryLoginAccount!!.run {
            customerCode = row.customerCode
            customerName = row.customerName
            customerNo = row.customerNo
            corporationCode = row.corporationCode
            corporationName = row.corporationName
            unreadFlag = row.unreadFlag
            importantNotificationFlag = row.importantNotificationFlag
            preLoginTime = row.preLoginTime
            accountType = row.accountType
            applicationKbn = row.applicationKbn
            tfaFlag = row.tfaFlag
            countdown = row.countdown
            rank = row.rank
            loginID = row.loginID
            // App.loginID is filled from the row only when no login ID is known yet. In that case
            // loginTempID gets the same value.
            if (App.loginID.isEmpty()) {
                App.loginID = row.loginID
                App.loginTempID = row.loginID
            }
            passwordChangePrompt = row.passwordChangePrompt
            bankAccountFlag = row.bankAccountFlag
            autoAuthFlag = row.autoAuthFlag
            premiumUserFlag = row.premiumUserFlag
        }

        // The temporary slot is cleared after being promoted, so a second call with another row
        // returns early.
        loginAccount = temporaryLoginAccount
        temporaryLoginAccount = null
    }

    fun loginResultProcess() {

        // A customer code that starts with 'D', for example "D0012", means a demo session.
        // Anything else, including a null code, is LIVE. Each assignment switches API.apiURLs
        // through the loginStatus setter.
        if (loginAccount?.customerCode?.firstOrNull() == 'D') {
            loginStatus = LoginStatus.DEMO
            preferences.lastLoginService = "RakutenFXDemo"
        } else {
            loginStatus = LoginStatus.LIVE
            preferences.lastLoginService = "RakutenFX"
        }

        if (isPassKeyLogin) {
            // A passkey login turns off app lock and auto-login and keeps the passkey login button
            // shown. A password login hides that button and takes hasPassKey from passKeyFlag ==
            // 1.
            preferences.appLock = AppLock.NONE
            preferences.autoLogin = ""

            hasPassKey = true
            preferences.shouldShowPassKeyLoginButton = true
            globalStore.set(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, true)
        } else {
            hasPassKey = loginAccount?.passKeyFlag == 1
            preferences.shouldShowPassKeyLoginButton = false
            globalStore.set(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, false)
        }

        // The changed preferences are saved before the follow-up requests start.
        preferences.save(false)


        startupLoginSession()

    }

    /**
     * Starts the six requests that make up a session. Clearing loginInvokeID makes isLoginFailed
     * false. The symbol-list and customer-parameter results together finish the login through
     * checkCompleteLoginAPI.
     */
    fun startupLoginSession() {
        requestCustParameter()
        requestAccountInfo()
        requestBaseDate()
        updateUnreadCount()
        requestSubAccountInfo()
        requestSymbolList()

        loginInvokeID = 0

        // Push registration is only for LIVE, non-village sessions. The token is sent to the
        // server when registration gives one, and a null token sends nothing.
        if (isMemberLogin() && !isVillage) {
            Push.register(this) {
                pushToken: String? ->
                    if (pushToken != null) {
                        APISetDevice(pushToken).invoke { _, _, _ -> }
                    }
            }
        }

        // For a LIVE session this starts the risk-based check chain: startRiskBasedAuth, then
        // fraudAlertSDKSendData, then authRiskBased.
        fraudAlertSDKLoginSucceed()

        // An empty autoLogin preference means the user typed their credentials, so the manual
        // success event is tracked.
        if (preferences.autoLogin.isEmpty()) {
            SiteCatalyst.shared.track("login:success", "login")
        } else {
            SiteCatalyst.shared.track("login:success:auto", "login")
        }
    }

    private fun handleSymbolListResult(result: APIResult) {
        // Casts the rows without checking their type, so a row of another type fails later, where
        // Symbols reads it.
        Symbols.updateSymbols(result.rows as List<APIGetSymbolList.Row>)
        symbolListInvokeID = 0

        // Whichever of the symbol-list and customer-parameter results arrives second passes the
        // isLogining gate and finishes the login.
        checkCompleteLoginAPI()
    }

    private fun handleCustParameterResult(result: APIResult) {
        Symbols.updateCustomer(result.rows as List<APIGetCustParameter.Row>)
        custParameterInvokeID = 0

        checkCompleteLoginAPI()
    }

    private fun checkCompleteLoginAPI() {
        // Example: if the symbol list returns first, custParameterInvokeID is still non-zero and
        // this returns. When the customer parameters arrive, both IDs are 0 and the code below
        // runs once.
        if (isLogining) return

        var mode = APIInvokerMode.PL

        // The polling interval comes from the preference that matches the session type. Only LIVE
        // can switch to SOCKET mode, and only when its interval is at least
        // highSpeedIntervalValueBorder.
        if (loginStatus == LoginStatus.LIVE) {
            APIInvoker.shared.interval = preferences.updateInterval.toDouble()
            if (preferences.updateInterval >= preferences.highSpeedIntervalValueBorder) {
                mode = APIInvokerMode.SOCKET
            }
        } else if (loginStatus == LoginStatus.DEMO) {
            APIInvoker.shared.interval = preferences.demoUpdateInterval.toDouble()
        } else {
            APIInvoker.shared.interval = preferences.visitorUpdateInterval.toDouble()
        }

        // setMode receives the symbol order that the symbol list has just set up. In SOCKET mode
        // the WebSocket login follows right after.
        APIInvoker.shared.setMode(mode, Symbols.symbolOrders)
        if (mode == APIInvokerMode.SOCKET) {
            loginWebSocket()
        }

        EventBus.getDefault().post(LoginEvent())
    }

    /**
     * Each setter below stores the newest row in the companion and replaces the earlier one.
     * Companion helpers such as shouldShowSystemInformation read these rows later.
     */
    fun setEmergencyInfo(row: NGAPIGetEmergencyInfo.Row) {
        emergencyInfoRow = row
    }

    fun setSystemInfo(row: NGAPIGetSystemInfo.Row) {
        systemInfoRow = row
    }

    fun setSystemConnectFlag(row: NGAPIGetSystemConnectFlag.Row) {
        systemConnectFlagRow = row
    }

    fun setVersionInfo(row: NGAPIGetVersionInfo.Row) {
        versionInfoRow = row
    }

    fun setDownloadURL(row: NGAPIGetDownloadURL.Row) {
        downloadRow = row
    }

    fun setSitecatalyst(row: NGAPICheckSiteCatalyst.Row) {
        siteCatalystRow = row
    }

    fun setRAT(row: NGAPICheckRAT.Row) {
        ratRow = row
    }

    /**
     * Marks boot complete. If the splash onboarding flag in "onboarding_view_flag" is set, boot
     * finishes with BootCompleteEvent. Otherwise onboarding is posted first.
     */
    fun bootMain() {
        SiteCatalyst.shared.track("splash", "splash")
        isBootComplete = true
        val prefs = getSharedPreferences("onboarding_view_flag", MODE_PRIVATE)
        val flag = prefs.getBoolean("splashOnboardingBool", false)

        if(flag){
            EventBus.getDefault().post(BootCompleteEvent())
        }
        else{
            splashOnboardingMain()
        }
    }

    /**
     * These three methods only post events. The subscribers elsewhere decide what happens on
     * screen.
     */
    fun splashOnboardingMain(){
        EventBus.getDefault().post(SplashOnboardingEvent())
    }

    fun tradingChartOnboardingClose(){
        EventBus.getDefault().post(TradingChartOnboardingCloseEvent())
    }

    fun imageOnboardingClose(){
        EventBus.getDefault().post(ImageOnboardingCloseEvent())
    }

    val isActiveDisclaimer: Boolean
        get() = globalStore.boolean(StoreKeys.DISCLAIMER_FLAG, defaultValue = true)

    /**
     * Returns false and shows the promotion dialog (argument 0) when notifications are off, except
     * in a village build. A null fragment manager still returns false without showing anything.
     */
    fun checkPromotionPopup(fragmentManager: FragmentManager?): Boolean {
        if (!isNotificationEnabled && !isVillage) {
            fragmentManager?.let { AlertPromotionDialog.show(it, 0) }
            return false
        }
        return true
    }

    fun checkImportantNotice(context: Context, handler: (() -> Unit)? = null) {
        // With no logged-in account this returns without calling handler.
        val account = loginAccount ?: return

        if (account.importantNotificationFlag == ImportantNotificationFlagCode.EXISTS_IMPORTANT_NOTIFICATION) {
            // An important notice already on screen is dismissed first. A dismiss on a dead window
            // is ignored by the empty catch.
            if (isImportantNoticeDialogShow) {
                try {
                    importantNoticeDialogInstance?.dismiss()
                } catch (e: Exception) {
                    // ignore
                }
            }
            // With button3 null the dialog has two buttons: index 1 is ConfirmDocument and index 2
            // is Close. Both paths end in startInAppReviewFlow, which passes handler on.
            importantNoticeDialogInstance = showMultiButtonMessage(
                context, "",
                getLocalized("MSG_1300"),
                getLocalized("ConfirmDocument"),
                getLocalized("Close"),
                null
            ) { index ->
                if (index == 1) {
                    // A village build skips the document SSO and goes straight to the review flow.
                    if (isVillage) {
                        this.startInAppReviewFlow(handler)
                        return@showMultiButtonMessage
                    }
                    executeSSO(App.context, "ConfirmDocument", null, false, false)
                    this.startInAppReviewFlow(handler)
                } else {
                    this.startInAppReviewFlow(handler)
                }
                this.isImportantNoticeDialogShow = false
            }
            isImportantNoticeDialogShow = true
        } else {
            // Without an important notice the review flow runs at once, so callers always reach
            // handler through it.
            this.startInAppReviewFlow(handler)
        }
    }

    private fun showReviewPopup(context: Context, handler: (() -> Unit)? = null) {
        // The three-button popup is shown only when every review condition bit is set and the
        // build is not a village build. Otherwise handler runs at once.
        if (shouldShowReviewPopup && !isVillage) {
            // Clearing reviewFlag makes shouldShowReviewPopup false until refreshReviewFlag
            // rebuilds the bits, so the popup appears once per check.
            reviewFlag = 0
            val pleaseReview = getLocalized("ReviewPopupTitle")
            val message = getLocalized("MSG_1304")
            val review = getLocalized("Review")
            val later = getLocalized("ReviewAfter")
            val inactive = getLocalized("ReviewInactive")
            showMultiButtonMessage(
                context, pleaseReview, message,
                review, later, inactive
            ) { index ->
                when (index) {
                    // Index 1, Review: opens the store page, marks the app as reviewed and clears
                    // both counters.
                    1 -> {
                        SiteCatalyst.shared.track(
                            "apprate:evaluation", "apprate",
                            mapOf("eVar30" to "1", "prop30" to "1")
                        )
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=hk.com.rakuten.sec.iSPEED_FX")
                            )
                        )
                        globalStore.set(StoreKeys.IS_REVIEWED, true)
                        resetCountLoginForReviewPopup()
                        resetCountOrderForReviewPopup()
                        reviewComplete()
                    }
                    // Index 2, Later: only records REVIEW_AFTER_TIME. isSelectedReviewPopup later
                    // compares it with ReviewInterval.
                    2 -> {
                        SiteCatalyst.shared.track(
                            "apprate:later", "apprate",
                            mapOf("eVar30" to "2", "prop30" to "2")
                        )
                        globalStore.set(StoreKeys.REVIEW_AFTER_TIME, NGDate.now())
                        reviewComplete()
                    }
                    // Index 3, Don't show: sets IS_REVIEW_HIDDEN, which makes
                    // isSelectedReviewPopup return false from then on.
                    3 -> {
                        SiteCatalyst.shared.track(
                            "apprate:notdisplay", "apprate",
                            mapOf("eVar30" to "3", "prop30" to "3")
                        )
                        globalStore.set(StoreKeys.IS_REVIEW_HIDDEN, true)
                        resetCountLoginForReviewPopup()
                        resetCountOrderForReviewPopup()
                        reviewComplete()
                    }
                }
                // handler runs after any button, so the caller's next step waits for the popup.
                handler?.invoke()
            }
            SiteCatalyst.shared.track("apprate", "apprate")
        } else {
            handler?.invoke()
        }
    }

    private fun reviewComplete() {
        saveRootStore()
    }

    fun startInAppReviewFlow(handler: (() -> Unit)? = null) {
        // With isAmazonDevice the app's own popup is used. Otherwise the Play in-app review API
        // runs, if shouldShowReviewPopup holds and the build is not a village build.
        if (isAmazonDevice) {
            showReviewPopup(context, handler)
        } else {
            if (!shouldShowReviewPopup || isVillage) {
                handler?.invoke()
                return
            }
            // The prompt is recorded as done (time, IS_REVIEWED, counters reset) before the review
            // flow is asked for. The API does not report whether the user actually rated the app.
            reviewFlag = 0
            val time = NGDate.now()
            globalStore.set(StoreKeys.REVIEW_AFTER_TIME, time)
            globalStore.set(StoreKeys.IS_REVIEWED, true)
            resetCountLoginForReviewPopup()
            resetCountOrderForReviewPopup()
            reviewComplete()
            SiteCatalyst.shared.track("apprate", "apprate")

            val manager: ReviewManager =
                ReviewManagerFactory.create(context)
            val request = manager.requestReviewFlow()
            // handler runs after the review flow completes, or right away if the request fails, so
            // the caller always continues.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    // Throws ClassCastException if App.context is not a MainActivity at that
                    // moment.
                    val flow = manager.launchReviewFlow(context as MainActivity, reviewInfo)
                    flow.addOnCompleteListener {
                        handler?.invoke()
                    }
                } else {
                    handler?.invoke()
                }
            }
        }
    }

    /**
     * Logout runs in two halves around the server call. Local state is cleared first, then the
     * rest is reset in the invoker's completion, which also posts UpdateAlertEvent and
     * LogoutEvent.
     */
    fun logout(handler: (() -> Unit)? = null) {
        resetToVisitorBeforeAPILogout()
        APIInvoker.shared.logout {
            resetToVisitorAfterAPILogout()

            EventBus.getDefault().post(UpdateAlertEvent())
            EventBus.getDefault().post(LogoutEvent())

            handler?.invoke()
        }
    }

    fun resetToVisitorBeforeAPILogout(fromLogoutButton: Boolean = true) {
        // Drops the account and closes every auth screen, menu and passkey dialog while the logout
        // request is in flight.
        loginAccount = null
        loginID = ""
        unreadCountRow = null
        riskBasedActivityReferences.finishAndClear()
        emojiAuthActivityReferences.finishAndClear()
        riskBasedAuthHelper.reset()
        dismissMenu()
        dismissPassKeyAppealDialog()
        PassKeyBrowserActivity.dismiss(applicationContext)
        // The progress shown here is dismissed by resetToVisitorAfterAPILogout.
        showFullProgress()
        if (fromLogoutButton) {
            SiteCatalyst.shared.track("menubutton:logout", "menubutton")
        }
        // Stopping every poll means no result from the old session reaches onReceiveResult after
        // this point.
        APIInvoker.shared.stopAllAPIs()
    }

    fun resetToVisitorAfterAPILogout() {
        // Clears the progress, the invoke IDs and the badge counts, then returns to visitor URLs
        // and to PL mode with no symbols.
        dismissFullProgress()
        destroyInvokeIDs()

        rateAlertBadgeNumber = 0
        economicAlertBadgeNumber = 0
        plAlertBadgeNumber = 0

        loginStatus = LoginStatus.VISITOR
        APIInvoker.shared.setMode(APIInvokerMode.PL, emptyList())
    }

    private fun destroyInvokeIDs() {
        // Also clears loginID, because updateUnreadCount and canRelogin read it.
        symbolListInvokeID = 0
        unreadCntInvokeID = 0
        loginInvokeID = 0
        logoutInvokeID = 0
        loginID = ""
        custParameterInvokeID = 0
        accountInfoInvokeID = 0
        baseDateInvokeID = 0
    }

    /**
     * True while either of the two requests that finish a login is still outstanding.
     */
    private val isLogining: Boolean get() = symbolListInvokeID != 0 || custParameterInvokeID != 0

    fun updateUnreadCount() {
        // Returns without a request when no login ID is known.
        if (loginID.isEmpty()) {
            return
        }
        unreadCntInvokeID = APIGetUnreadCnt(loginID).invoke(listenerID)
    }

    /**
     * True from login() until startupLoginSession or a reset sets loginInvokeID back to 0.
     */
    val isLoginFailed: Boolean get() = loginInvokeID != 0

    /**
     * True for a demo session with a stored ID and password and no passkey, for a LIVE passkey
     * session with a stored ID, and for a LIVE password session with a stored ID and password.
     */
    fun canRelogin(): Boolean = loginStatus == LoginStatus.DEMO && loginID.isNotEmpty() && password.isNotEmpty() && !isPassKeyLogin || loginStatus == LoginStatus.LIVE && isPassKeyLogin && loginID.isNotEmpty() || loginStatus == LoginStatus.LIVE && loginID.isNotEmpty() && password.isNotEmpty() && !isPassKeyLogin

    /**
     * Returns to visitor state. Unlike the logout path it also clears the password, the PIN and
     * the temporary account, and it sends no server request.
     */
    fun reset() {
        loginStatus = LoginStatus.VISITOR
        loginAccount = null
        temporaryLoginAccount = null
        loginID = ""
        password = ""
        keptPin = null
        destroyInvokeIDs()
        APIInvoker.shared.setMode(APIInvokerMode.PL, emptyList())
    }

    fun bootMiniApp() {
        API.isOffline

        // Without the draw-over-other-apps permission, the user is offered the overlay settings
        // screen for this package. Index 1 is Set.
        if (!Settings.canDrawOverlays(this)) {
            showMultiButtonMessage(
                "", getLocalized("MSG_1702"),
                getLocalized("Set"), getLocalized("Cancel")
            ) { index ->
                if (index == 1) {
                    val intent = Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION"
                    )
                    intent.data = Uri.parse("package:$packageName")
                    context.startActivity(intent)
                }
            }
        } else {
            // With the permission granted, SymbolListJobService starts as a foreground service.
            val intent = Intent(instance.baseContext, SymbolListJobService::class.java)
            instance.baseContext.startForegroundService(intent)
        }
    }

    fun getURL(urlName: String): String? {
        // Returns null for a name that is missing from Addresses.URLs.
        return Addresses.URLs[urlName] as String?
    }

    fun openURL(
        urlName: String,
        siteCatalyst: SiteCatalystParameter? = null,
        showBrowserMessage: Boolean = true,
        isWebView: Boolean = false
    ) {
        // An unknown name returns silently, with no tracking and no dialog.
        val urlString = getURL(urlName)
        if (urlString == null) {
            return
        }
        open(urlString, siteCatalyst, showBrowserMessage, isWebView)
    }

    /**
     * Three paths. isWebView opens the in-app web screen. Otherwise the system browser opens,
     * after an OK/Cancel prompt when showBrowserMessage is true. Tracking is sent only when a page
     * actually opens.
     */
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

            // The URL is parked in the companion. The web screen reads it once through
            // getWebViewParameter.
            setWebViewParameter(urlString)

            val intent = RelayActivity.createIntent(context!!, RelayTarget.WEB_VIEW)
            EventBus.getDefault().post(OpenEvent(NGFXViews.webView))
            (context as? Activity)?.startActivityForResult(intent, 0)
        } else {
            if (showBrowserMessage) {
                // OK tracks, posts WebBrowserOpenEvent and starts the browser. Cancel or back only
                // posts WebBrowserCancelledEvent.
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
     * Same three paths as open(String), for a Uri. The Uri is turned back into a string only for
     * the web screen.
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

    fun didUpdatePreferences() {
        // Picks the interval setting for the session type, then maps it onto the invoker.
        val updateInterval = if (loginStatus == LoginStatus.LIVE) {
            preferences.updateInterval
        } else if (loginStatus == LoginStatus.DEMO) {
            preferences.demoUpdateInterval
        } else {
            preferences.visitorUpdateInterval
        }
        // The real-time and one-and-a-half settings both set 1.0. Any other non-zero value is used
        // as it is, so 5 becomes 5.0.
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
        // The sound choice is applied again, so a change made in settings takes effect at once.
        setSoundFile(preferences.sound)
    }

    fun fraudAlertSDKInitializeWith() {
        // The second argument is passed as null. An initialisation error is ignored, leaving
        // isFraudAlertSDKInitializeWithSucceed false.
        FraudAlertSDK.initializeWith(this, null, object : SDKListener {
            override fun onSuccess() {
                isFraudAlertSDKInitializeWithSucceed = true
            }

            override fun onError(error: FraudAlertSDKError) {
            }

        })
    }

    /**
     * Wires both authentication helpers to the app. Callbacks let the helper read the login state
     * and open its web screen, a coroutine collects order risk-based states, and lifecycle
     * callbacks track the auth screens and app visibility.
     */
    fun initializeRiskBasedAuthAndEmojiAuth() {
        // Evaluated each time the helper asks, so it always reflects the current loginStatus.
        riskBasedAuthHelper.isLiveLogin = {
            loginStatus == LoginStatus.LIVE
        }
        // The URL is stored before the activity starts, so the new screen can read it once through
        // riskBasedWebViewParameter.
        riskBasedAuthHelper.openWebView = { memberSessionID, webViewFlag ->
            riskBasedWebViewParameter = RiskBasedAuthHelper.getWebViewUrl(memberSessionID, webViewFlag)
            RiskBasedActivity.startActivity(this, memberSessionID, webViewFlag)
        }

        // The collection runs on an IO scope that lives as long as the process. collectLatest
        // cancels an unfinished handler call when a newer state arrives.
        CoroutineScope(Dispatchers.IO).launch {
            riskBasedAuthHelper.state.collectLatest(stateHandler())
        }

        registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is RiskBasedActivity) {
                    riskBasedActivityReferences.add(activity)
                }

                if (activity is EmojiAuthActivity) {
                    emojiAuthActivityReferences.add(activity)
                }
            }

            // Counts activities between start and stop, so order polling stops only when the last
            // visible one stops.
            private var startedActivityCount = 0

            override fun onActivityStarted(activity: Activity) {
                // Order polling follows app visibility: it restarts on every start and stops
                // only when no started activity remains.
                startedActivityCount++
                riskBasedAuthHelper.restartOrderRBPolling()
            }

            override fun onActivityResumed(activity: Activity) {
                // If the risk-based web view is marked as shown but some other screen resumes (not
                // the lock screen or SymbolListSetting), the flow counts as abandoned. The session
                // is logged out and MSG_1305 is shown.
                if (riskBasedAuthHelper.isShowWebView() && activity !is RiskBasedActivity && activity !is AppLockActivity && activity !is SymbolListSetting) {
                    riskBasedAuthHelper.clearWebViewInfo()
                    logout {
                        showMessage(context,"", "MSG_1305".getLocalized())
                    }
                }

                // The same rule holds for emoji authentication, but it ends with
                // EmojiAuthFailedEvent instead of a logout.
                if (emojiAuthHelper.isShowEmojiAuth && activity !is EmojiAuthActivity && activity !is AppLockActivity && activity !is SymbolListSetting) {
                    emojiAuthHelper.isShowEmojiAuth = false
                    dismissFullProgress()
                    emojiAuthActivityReferences.finishAndClear()
                    EventBus.getDefault().post(EmojiAuthFailedEvent())
                }
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                // The guard keeps the count from going negative when a stop arrives without a
                // matching start.
                if (startedActivityCount > 0) startedActivityCount--
                if (startedActivityCount == 0) riskBasedAuthHelper.stopOrderRBPolling()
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
        // Only a login to the live service string (the value of liveServiceName) reports to the
        // fraud SDK.
        if (service != "RakutenFX") {
            return
        }

        // authRiskBased runs whether sending succeeds or fails, so the check goes on either way.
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
        // After a successful login only LIVE sessions take part. loginID is the ID just used.
        if (loginStatus == LoginStatus.LIVE) {
            startRiskBasedAuth(true, loginID, preferences.tryLoginService)
        }
    }

    fun fraudAlertSDKLoginFailed() {
        // After a failed attempt the temporary login ID is reported, and only when the live
        // service string was tried.
        if (preferences.tryLoginService == "RakutenFX") {
            startRiskBasedAuth(false, loginTempID, preferences.tryLoginService)
        }
    }

    fun startRiskBasedAuth(loginSucceeded: Boolean, loginId: String, service: String) {
        // Village builds never start risk-based checks. Otherwise the FX setting is fetched, and
        // the SDK is called only when riskBasedSendFlagForFX is true. A missing row counts as
        // false.
        if (isVillage) {
            return
        }

        NGAPIGetRBSettingForFX().invoke { _, result, _ ->
            val row = result?.rows?.firstOrNull() as? NGAPIGetRBSettingForFX.Row
            if (row?.riskBasedSendFlagForFX == true) {
                this.fraudAlertSDKSendData(loginSucceeded, loginId, service)
            }
        }
    }

    fun authRiskBased(loginSucceeded: Boolean, loginId: String) {
        // With no SDK session ID the check ends here.
        val sessionID = FraudAlertSDK.getSessionId()
        if (sessionID.isEmpty()) {
            return
        }

        // Runs only if the helper's send flag is set. The device UUID from preferences and the SDK
        // session ID are passed on.
        fun startRiskBasedAuthIfEnabled() {
            if (riskBasedAuthHelper.riskBasedSendFlag) {
                val uuid = preferences.uuid
                riskBasedAuthHelper.startRiskBasedAuth(loginSucceeded, loginId, uuid, sessionID)
            }
        }

        // With no settings row, startRiskBasedAuthIfEnabled() still runs using whatever flag and
        // polling values the helper already holds.
        NGAPIGetRBSettings().invoke { _, result, _ ->
            val row = result?.rows?.firstOrNull() as? NGAPIGetRBSettings.Row
            if (row != null) {
                riskBasedAuthHelper.setRBSettings(row.riskBasedSendFlag, row.pollingInterval, row.pollingCount)
                startRiskBasedAuthIfEnabled()
            } else {
                startRiskBasedAuthIfEnabled()
            }
        }
    }

    /**
     * Handler for the order risk-based auth state collected in initializeRiskBasedAuthAndEmojiAuth.
     */
    private fun stateHandler(): suspend (OrderRiskBasedAuthState) -> Unit =
        OrderRiskBasedAuthStateHandler(this)::invoke

    /**
     * Callback for string errors from the invoker. It does nothing.
     */
    override fun onError(api: API, error: String) {
    }

    /**
     * パスキーログイン
     */
    fun passKeyLogin(context: Context, user: String) {
    }

    /**
     * Static state shared by the whole app. Companion fields are read and written by many screens,
     * and nothing synchronises access, so they are meant for the main thread.
     */
    companion object {
        const val ACCOUNT_INFO_1 = 0
        const val ACCOUNT_INFO_2 = 1
        const val BANNER_OR_MARKET_ROW = 2

        /**
         * These are assigned outside their declarations: instance and globalStore in onCreate,
         * database at the end of it. Reading any of them first throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
        lateinit var context: Context
        lateinit var database: DatabaseViewModel
        lateinit var globalStore: Store

        const val isLogging = false

        var isBootComplete = false
        var isBootCheckOnly = false
        /**
         * The JvmName keeps the property getter from clashing with the isVillage() function, which
         * has the same JVM signature.
         */
        @get:JvmName("isVillageValue")
        var isVillage = false
        fun isVillage() = isVillage
        var isAmazonDevice = false
        /**
         * These strings are compared with service names in login, fraudAlertSDKSendData and
         * loginResultProcess.
         */
        const val liveServiceName = "RakutenFX"
        const val demoServiceName = "RakutenFXDemo"
        const val patternLockServiceName = "iSPEEDFX_PatternLock"
        lateinit var biometricLockServiceName: String

        lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

        /**
         * Set only by the account-info branch of onReceiveResult. The time is the result time of
         * the row that came last.
         */
        var accountMarginInfo: APIGetAccountInfo.MarginRow? = null
        var accountMarginInfoTime = 0L
        var alertCount = 0
        var apiGetAccountInfo: APIGetAccountInfo? = null
        var asSpeedHoldY0 = 0.0
        var asSpeedHoldY1 = 0.0
        var asSpeedModel: ASSpeedModel? = null
        var backToTopCommand: String? = null
        var beforeTab: Int? = null
        var checkDemoPromotionFlagRow: NGAPICheckDemoPromotionFlag.Row? = null
        var checkReviewFlagRow: NGAPICheckReviewFlag.Row? = null
        var commonAlertBadgeNumber = 0
        var contentResolver: ContentResolver? = null
        var currentASSpeedCurrencyPairCode = 0
        var currentSingleChartCurrencyPairCode = 0
        var currentTab: Int? = null
        var demoMenu: MenuXML? = null
        var displayCutoutTop = 0
        var downloadRow: NGAPIGetDownloadURL.Row? = null
        var economicAlertBadgeNumber = 0
        var emergencyInfoRow: NGAPIGetEmergencyInfo.Row? = null
        var hasPassKey = false
        var isChartTapMenuDialogOpen = false
        /**
         * Read by onError to decide between LoginFailedEvent and an error dialog.
         */
        var isLoginDialogShow = false
        var isPassKeyLogin = false
        var isViewedASSpeedAttentionDialog = false
        var isViewedASStreamingAttentionDialog = false
        /**
         * The PIN given at login. loginWebSocket passes it to the socket connection, and reset
         * clears it.
         */
        var keptPin: String? = null
        /**
         * 0 means never unlocked, so the first call to showApplicationLock locks.
         */
        var lastUnlockedTime = 0L
        var liveMenu: MenuXML? = null
        var loginAccount: APILogin.Row? = null
        var multiChartListPosition: Int? = null
        var multiChartListPositionTemp: Int? = null
        var multiChartPagePosition: Int? = null
        var multiChartPagePositionTemp: Int? = null
        var newsReadDeleteDateYMD = 0L
        var passkeyAppealSetting: NGAPIGetPassKeyAppealSetting.Row? = null
        var plAlertBadgeNumber = 0
        var processingAppLock = false
        /**
         * A single slot. showFullProgress replaces the dialog and both dismiss methods clear the
         * slot, so only one progress dialog is tracked at a time.
         */
        var progressDialog: Dialog? = null
        var ratRow: NGAPICheckRAT.Row? = null
        var rateAlertBadgeNumber = 0
        /**
         * A bit mask of ReviewFlag values. isSelectedReviewPopup, isWeekEnd and checkReviewFlag OR
         * bits into it, and shouldShowReviewPopup needs it to equal ReviewFlag.ALL.
         */
        var reviewFlag = 0
        var rowNetAssetsLabel: TextView? = null
        var rowOrderLevelColor: LinearLayout? = null
        var rowOrderLevelColorText: TextView? = null
        var rowOrderLevelLabel: TextView? = null
        var rowOrderPowerLabel: TextView? = null
        var rowPlTotalTheDayLabel: TextView? = null
        var rowSwapPLTotalTheDayLabel: TextView? = null
        var rowValuationPLTotalLabel: TextView? = null
        /**
         * Set while showLoginDialog waits for the emergency info, so a second call in that window
         * does nothing.
         */
        var showLoginStart = false
        var singleChartHoldY0 = 0.0
        var singleChartHoldY1 = 0.0
        var siteCatalystRow: NGAPICheckSiteCatalyst.Row? = null
        var subAccountInfo: APIGetSubAccountInfo.Row? = null
        var systemConnectFlagRow: NGAPIGetSystemConnectFlag.Row? = null
        var systemInfoRow: NGAPIGetSystemInfo.Row? = null
        var temporaryLoginAccount: APILogin.Row? = null
        var unreadCountRow: APIGetUnreadCnt.Row? = null
        var v2MarketData: List<Pair<Int, Boolean>>? = null
        var versionInfoRow: NGAPIGetVersionInfo.Row? = null
        var visitorMenu: MenuXML? = null
        var weekendFlagRow: NGAPICheckWeekendFlag.Row? = null

        var displaySize: MutableList<Int> = mutableListOf()
        /**
         * Both start at the time the companion is first loaded. baseDate is replaced by the
         * base-date poll.
         */
        var now: Long = NGDate.now()
        var baseDate: Long = NGDate.now()
        var preferences = Preferences()
        var multiBandSettingRows: List<BaseRow> = mutableListOf()
        /**
         * Keyed by currency. The account-info handler clears and rebuilds it, so entries missing
         * from a result disappear.
         */
        var accountCurrencyBalanceInfo: MutableMap<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow> = mutableMapOf()
        /**
         * Cleared by reset, and loginID also by destroyInvokeIDs. password is kept through a
         * logout, but reset clears it.
         */
        var loginID = ""
        var loginTempID = ""
        var password = ""
        var villageOperatorID = ""
        var villageOperatorPassword = ""
        var TAG = "App"
        private val skinName = "Classic"
        var viewName = ""
        var isOrderLocked = true
        var isMemberMenuBannerExists = true
        var isDemoMenuBannerExists = true
        var isVisitorMenuBannerExists = true
        var isRecommendBannerExists = true
        var orderParams: MutableMap<String, OrderParam> = mutableMapOf()
        var savedOrderForm = OrderForm()
        var newOrderType = ""
        /**
         * Looked up by name in login for the demo API URL.
         */
        var URLs: Map<String, String> = emptyMap()
        var singleChartPriceAxisAutoAdjust = true
        var asSpeedPriceAxisAutoAdjust = true
        var myPageFragments: MutableMap<Int, MyPageOnePageFragment> = mutableMapOf()
        /**
         * Identifies the lock screen result that showApplicationLock requests from MainActivity.
         */
        private val BOOT_APPLOCK_REQUEST_CODE = 9
        var my_number_row = 5
        var account_row = 8
        var banner_or_campaign_row = 6
        var bo_open_account = 9

        var loginStatus: LoginStatus = LoginStatus.LOGOUT
            set(value) {
                field = value
                when (value) {
                    LoginStatus.LIVE -> API.apiURLs = Addresses.LIVE_URLS.toMutableMap()
                    LoginStatus.DEMO -> API.apiURLs = Addresses.DEMO_URLS.toMutableMap()
                    LoginStatus.VISITOR -> API.apiURLs = Addresses.VISITOR_URLS.toMutableMap()
                    LoginStatus.LOGOUT -> API.apiURLs = mutableMapOf()
                }
            }

        val activeMenu: MenuXML?
            get() = when (loginStatus) {
                LoginStatus.LIVE -> liveMenu
                LoginStatus.DEMO -> demoMenu
                LoginStatus.VISITOR -> visitorMenu
                LoginStatus.LOGOUT -> visitorMenu
            }

        var shouldShowReviewPopup: Boolean = false
            get() = reviewFlag == ReviewFlag.ALL.rawValue

        fun isLogin(): Boolean =
            loginAccount != null && (loginStatus == LoginStatus.LIVE || loginStatus == LoginStatus.DEMO)

        /**
         * LIVE only. A demo session is excluded here, although isLogin() accepts it.
         */
        fun isMemberLogin(): Boolean =
            loginAccount != null && loginStatus == LoginStatus.LIVE

        /**
         * The demo counterpart of isMemberLogin, used by the demo promotion counters.
         */
        fun isDemoLogin(): Boolean =
            loginAccount != null && loginStatus == LoginStatus.DEMO

        // 法人口座ログイン中ならtrue
        fun isCorporate(): Boolean =
            loginAccount != null && loginAccount?.accountType == AccountTypeCode.CORPORATION

        /**
         * Pops the stored tab: it returns the tab and clears it, so a second call gives null. The
         * JvmName avoids a clash with the property getter getBeforeTab.
         */
        @JvmName("popBeforeTab")
        fun getBeforeTab(): Int? {
            return beforeTab.also { beforeTab = null }
        }

        fun setBeforeTab() {
            beforeTab = currentTab
        }

        fun clearBeforeTab() {
            beforeTab = null
        }

        fun isExistsBeforeTab(): Boolean {
            return beforeTab != null
        }

        fun selectTab(name: String) {
            (context as? MainActivity)?.selectTab(name)
        }

        class OrderParam(quantiy: Int, is1000: Boolean, slippage: Double) {
            var quantity: Int = quantiy
            var is1000: Boolean = is1000
            var slippage: Double = slippage
        }

        /**
         * Clears the held vertical range of one chart type only. isASSpeed picks between the AS
         * speed chart and the single chart.
         */
        fun resetChartHoldY(isASSpeed: Boolean) {
            if (isASSpeed) {
                asSpeedHoldY0 = 0.0
                asSpeedHoldY1 = 0.0
            } else {
                singleChartHoldY0 = 0.0
                singleChartHoldY1 = 0.0
            }
        }

        fun setCurrentChartCurrencyPairCode(code: Int, isASSpeed: Boolean) {
            if (isASSpeed) {
                currentASSpeedCurrencyPairCode = code
            } else {
                currentSingleChartCurrencyPairCode = code
            }
        }


        /**
         * Shows a full-screen progress dialog that cannot be cancelled. With no context it uses
         * App.context, and returns without a dialog unless that is a MainActivity.
         */
        fun showFullProgress(context: Context? = null, handleTime: Long? = null, handler: (() -> Unit)? = null) {
            var context = context
            TAG
            if (context == null) {
                context = App.context as? MainActivity ?: return
            }

            val dialog = Dialog(context)

            // The old dialog is dismissed after the new one is created. A failed dismiss, for
            // example on a dead window, is ignored.
            try {
                progressDialog?.dismiss()
            } catch (_: Exception) {}

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.view_progress)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            progressDialog = dialog
            dialog.show()
            // handler runs handleTime ms later but does not dismiss the dialog. Example: 3000 runs
            // handler after three seconds.
            if (handleTime != null) {
                Handler().postDelayed({
                    handler?.invoke()
                }, handleTime)
            }
        }

        /**
         * Dismisses without checking that the window is still attached, then clears the slot.
         */
        fun dismissFullProgress() {
            TAG
            progressDialog?.let {
                it.dismiss()
            }
            progressDialog = null
        }

        /**
         * Dismisses only a dialog that is showing and still attached to a window. Either way the
         * slot is cleared, so a dialog that is not dismissed is no longer tracked.
         */
        fun safeDismissFullProgress() {
            TAG
            progressDialog?.let {
                if (it.isShowing) {
                    val decorView = it.window?.decorView
                    if (decorView != null && decorView.parent != null) {
                        it.dismiss()
                    }
                }
            }
            progressDialog = null
        }

        fun showMessage(title: String, message: String, completionHandler: (() -> Unit)? = null) {
            showMessage(null, title, message, completionHandler)
        }

        /**
         * A one-button dialog that cannot be cancelled. completionHandler runs only on OK. With a
         * null context it uses App.context.
         */
        fun showMessage(context: Context?, title: String, message: String, completionHandler: (() -> Unit)? = null) {
            val context: Context = context ?: App.context
            val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(getLocalized("OK")) { _, _ -> completionHandler?.invoke() }.create()
            dialog.setCanceledOnTouchOutside(false)
            try {
                dialog.show()
            } catch (e: WindowManager.BadTokenException) {
                Commander.runCommand("die")
            }
        }

        fun showOkCancelMessage(title: String, message: String, completionHandler: ((Boolean) -> Unit)? = null) {
            showOkCancelMessage(null, title, message, completionHandler)
        }

        /**
         * OK calls completionHandler(true). Cancel and the back key both call
         * completionHandler(false).
         */
        fun showOkCancelMessage(context: Context?, title: String, message: String, completionHandler: ((Boolean) -> Unit)? = null) {
            val context: Context = context ?: App.context

            AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(
                getLocalized("OK"), OkClickListener(completionHandler)
            ).setNegativeButton(getLocalized("Cancel"), CancelClickListener(completionHandler)).setOnCancelListener(CancelListener(completionHandler)).show()
        }

        fun showMultiButtonMessage(title: String?, message: String, button1: String? = null, button2: String? = null, button3: String? = null, completionHandler: ((Int) -> Unit)? = null) {
            showMultiButtonMessage(null, title, message, button1, button2, button3, completionHandler)
        }

        /**
         * Builds a dialog that cannot be cancelled. With all three labels: positive is 1, neutral
         * is 2, negative is 3. With button2 only: positive is 1, negative is 2. Otherwise positive
         * is 1 alone. A missing button1 uses the localised OK. The dialog is returned so callers
         * can dismiss it.
         */
        fun showMultiButtonMessage(context: Context?, title: String?, message: String, button1: String? = null, button2: String? = null, button3: String? = null, completionHandler: ((Int) -> Unit)? = null): Dialog {
            val dialogContext = context ?: App.context
            return AlertDialog.Builder(dialogContext).run {
                setCancelable(false)
                setTitle(title ?: "")
                setMessage(message)
                if (button2 != null && button3 != null) {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                    setNeutralButton(button2) { _, _ -> completionHandler?.invoke(2) }
                    setNegativeButton(button3) { _, _ -> completionHandler?.invoke(3) }
                } else if (button2 != null) {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                    setNegativeButton(button2) { _, _ -> completionHandler?.invoke(2) }
                } else {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                }
                create()
            }.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }
        fun showErrorMessage(message: String, completionHandler: (() -> Unit)? = null) {
            // These wrappers add the localised Error title or MSG_0001 text and end in
            // showMessage.
            showMessage(context = null, title = getLocalized("Error"), message, completionHandler)
        }
        fun showErrorMessage(context: Context?, message: String, completionHandler: (() -> Unit)? = null) {
            showMessage(context, getLocalized("Error"), message, completionHandler)
        }
        fun showSystemError(context: Context?, completionHandler: (() -> Unit)? = null) {
            showErrorMessage(context ?: this.context, getLocalized("MSG_0001"), completionHandler)
        }
        fun showSystemError(completionHandler: (() -> Unit)? = null) {
            showErrorMessage(context, getLocalized("MSG_0001"), completionHandler)
        }
        /**
         * ログイン時のエラーを表示
         */
        fun showLoginErrorMessage(title: String, message: String, positiveText: String = getLocalized("AccountResettingHere"), completionHandler: ((Boolean) -> Unit)? = null) {
            showLoginErrorMessage(null, title, message, positiveText, completionHandler)
        }
        /**
         * ログイン時のエラーを表示
         */
        fun showLoginErrorMessage(context: Context?, title: String, message: String, positiveText: String = getLocalized("AccountResettingHere"), completionHandler: ((Boolean) -> Unit)? = null) {
            // The positive button calls completionHandler(true). Close and cancelling both call
            // completionHandler(false).
            val dialogContext = context ?: App.context
            AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText) { dialog, _ ->
                    dialog.dismiss()
                    completionHandler?.invoke(true)  // アカウントリセットリンク
                }
                .setNegativeButton(getLocalized("Close")) { dialog, _ ->
                    dialog.dismiss()
                    completionHandler?.invoke(false)
                }
                .setOnCancelListener {
                    completionHandler?.invoke(false)
                }
                .show()
        }

        fun showOrderAttentionDialog(context: Context?, type: OrderAttentionDialog.OrderAttentionDialogType, onboardingForce: Boolean = false) {
            val dialogContext = context ?: App.context
            // 注意喚起の設定がオフの場合は表示しない(オンボーディングからは常に表示)
            val isAttention = when (type) {
                OrderAttentionDialog.OrderAttentionDialogType.AS_SPEED -> App.preferences.attentionASSPeedOrder
                OrderAttentionDialog.OrderAttentionDialogType.AS_STREAMING -> App.preferences.attentionASStreamingOrder
                OrderAttentionDialog.OrderAttentionDialogType.SETTLEMENT_STREAMING -> App.preferences.confirmSettlementOrder
            }
            if (!isAttention && !onboardingForce) return
            // Needs a FragmentActivity. It is skipped after onSaveInstanceState, when the
            // transaction would fail, and when a dialog with the same tag is already shown.
            val fragmentManager = (dialogContext as? FragmentActivity)?.supportFragmentManager ?: return
            if (fragmentManager.isStateSaved || fragmentManager.findFragmentByTag("OrderAttentionDialog") != null) return
            val dialog = OrderAttentionDialog()
            dialog.setType(type)
            dialog.show(fragmentManager, "OrderAttentionDialog")
        }

        fun showConfirmAllSettlement(context: Context, currencyPairCode: Int, isCircleMeterOrder: Boolean=false, completionHandler: ((Boolean) -> Unit)? = null) {
            // 通貨ペアの名前取得
            val symbol = currencyPairCode.symbol() ?: return completionHandler?.invoke(false) ?: Unit
            // 登録内容を生成
            val attach = String.format(getLocalizedF("MSG_1000"), symbol?.name, symbol?.name)
            // Confirm calls true, Cancel and the back key call false, so the caller always gets an
            // answer.
            AlertDialog.Builder(context)
                    .setTitle(getLocalized("MSG_1001"))
                    .setMessage(attach)
                    .setPositiveButton(getLocalized("MSG_1002")) { dialog, which ->
                        dialog.dismiss()
                        completionHandler?.invoke(true)
                    }
                    .setNegativeButton(getLocalized("Cancel")) { dialog, which ->
                        dialog.dismiss()
                        completionHandler?.invoke(false)
                    }
                    .setOnCancelListener {
                        completionHandler?.invoke(false)
                    }
                    .show()
        }

        fun showConfirmAllSettlementCustom(context: Context,currencyPairCode: Int, totalPL: Double?, dialog: StreamingAllSettlementConfirmDialog?, completionHandler: ((Boolean) -> Unit)? = null) {
            // Like showConfirmAllSettlement, an unknown pair reports false.
            val symbol = currencyPairCode.symbol() ?: return completionHandler?.invoke(false) ?: Unit
            // A null totalPL returns without calling the handler.
            if (totalPL == null) {
                return
            }
            val attach = String.format(getLocalizedF("MSG_1005"), symbol?.name)
            // Only a FragmentActivity context can show the dialog; any other context returns
            // silently. A null dialog argument also shows nothing.
            val fragmentManager = when (context) {
                is MainActivity -> context.supportFragmentManager
                is FragmentActivity -> context.supportFragmentManager
                else -> return
            }
            dialog?.setMessage(attach)
            dialog?.setCurrencyPairCode(currencyPairCode)
            dialog?.setTotalPLValueRapper(totalPL)
            dialog?.setHandler(completionHandler)
            dialog?.show(fragmentManager, null)
            }

        /**
         * サインインに失敗した際の、共通処理
         */
        fun showLoginFailedDialog(errorResult: APIResult) {
            // ログイン方式によって、リセット方法が違う
            val loginService= App.preferences.tryLoginService

            // Error codes 1100, 1113 and 1118 offer the account reset page and 1125 the member
            // login page. Declining either goes back to the login view. Other codes, and any other
            // service, get a plain error.
            if(loginService=="RakutenFX"){
                when (errorResult.errorCode) {
                    1100, 1113, 1118 -> {
                        // アカウントリセット画面を表示
                        App.showLoginErrorMessage(getLocalized("Error"), errorResult.errorMessage(), getLocalized("AccountResettingHere")) {
                            if(it) {
                                App.openURL("AccountReset", null, true)
                            } else {
                                Commander.runCommand("open ${NGFXViews.login}")
                            }
                        }
                    }
                    1125 -> {
                        // 一般ログイン画面
                        App.showLoginErrorMessage(getLocalized("Error"), errorResult.errorMessage(), getLocalized("GeneralAccountLoginPage")) {
                            if(it) {
                                App.openURL("MemberLoginURL", null, true)
                            } else {
                                Commander.runCommand("open ${NGFXViews.login}")
                            }
                        }
                    }
                    else -> {
                        App.showErrorMessage(errorResult.errorMessage()) {
                        }
                    }
                }
            } else {
                App.showErrorMessage(errorResult.errorMessage())
            }
        }

        // グローバルKVS
        fun saveBootStore(value: Any, key: String) {
            // Only String and Boolean values are stored. Any other type is skipped, but the store
            // is still committed.
            if (value is String) {
                App.globalStore.set(key, value)
            } else if (value is Boolean) {
                App.globalStore.set(key, value)
            } else {
                App.TAG
            }
            App.saveRootStore()
        }
        // グローバルKVSを保存
        fun saveRootStore() {
            // Writes pending globalStore changes to storage. The set calls in this class do not
            // persist until a commit like this.
            App.globalStore.commit()
        }
        // メニューを表示
        fun showMenu() {
            // Does nothing unless App.context is a MainActivity.
            App.context.let {
                if (it is MainActivity) {
                    it.showMenu()
                }
            }
        }
        // メニューを非表示
        fun dismissMenu() {
            // Any exception while closing the menu is caught and dropped, so the logout path in
            // resetToVisitorBeforeAPILogout continues.
            runCatching {
                App.context.let {
                    if (it is MainActivity) {
                        it.dismissMenu()
                    }
                }
            }.exceptionOrNull()?.let {e ->
                App.TAG
                "dismissMenu error:$e"
            }
        }
        // パスキーアピールダイアログを非表示
        fun dismissPassKeyAppealDialog() {
            App.context.let {
                if (it is MainActivity) {
                    it.dismissPassKeyAppealDialog()
                }
            }
        }

        // 工場出荷時設定
        fun resetFactoryDefault() {
            // Clears six SharedPreferences stores. An exception from any of them is ignored so the
            // next one is still cleared.
            val storeList = arrayOf("id", "ngchart", "aschart", "NGFX", "private", "view_state")
            storeList.forEach {
                try {
                    val editor = App.context.getSharedPreferences(it, Context.MODE_PRIVATE).edit()
                    editor.clear().apply()
                    editor.commit()
                } catch (e: Exception) {
                }
            }
            // アプリ再起動
            val pendingIntent = PendingIntent.getActivity(App.context, 999111, Intent(App.context, MainActivity::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            (App.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
            // The alarm relaunches MainActivity 100 ms after this exit. FLAG_MUTABLE is added from
            // API 31, where a PendingIntent must declare its mutability.
            System.exit(0)
        }
        // コマンドから直接画面を開いたときに、遷移後のViewがViewNameなどを受け取るときに使う
        @JvmName("putViewName")
        fun setViewName(name: String) {
            // The target screen reads the name once through popViewName, which resets it to an
            // empty string.
            this.viewName = name
        }
        fun popViewName(): String {
            val name = this.viewName
            this.viewName = ""
            return name
        }
        // 召喚したView->召喚元 データの受け渡し
        var viewParameter: Any? = null
            get() {
                // Read once: the getter returns the value and clears it, so a second read gives
                // null. Example: after viewParameter = 5, the first read gives 5 and the next
                // null.
                val param = field
                field = null
                return param
            }

        // 召喚したViewがWebだったときに受け取るパラメータ
        private var webViewParameter: String? = null
        fun setWebViewParameter(param: String) {
            this.webViewParameter = param
        }
        /**
         * After the first read this returns an empty string, not null, until setWebViewParameter
         * runs again.
         */
        fun getWebViewParameter(): String? {
            val param = this.webViewParameter
            this.webViewParameter = ""
            return param
        }

        // 召喚したViewがリスクベースWebだったときに受け取るパラメータ
        var riskBasedWebViewParameter: String = ""
            get() {
                // Read once. openWebView in initializeRiskBasedAuthAndEmojiAuth sets it, and the
                // risk-based screen takes it.
                val param = field
                field = ""
                return param
            }

        // 召喚したViewが絵文字認証リスクベースWebだったときに受け取るパラメータ
        var emojiAuthWebViewParameter: String = ""
            get() {
                // Read once, like riskBasedWebViewParameter. The getter leaves an empty string
                // behind.
                val param = field
                field = ""
                return param
            }

        // 決済選択テーブル用データ
        var selectSettlementTempData: MutableMap<Int, Any>? = null
        fun setSelectSettlementTempData(data: Any?) {
            // The cast to MutableMap is unchecked. An empty map makes keys.first() throw
            // NoSuchElementException. Only the first entry's type is checked, so the map is stored
            // only if that entry is a position summary or position list row.
            val map = data as MutableMap<Int, Any>
            val row = map[map.keys.first()]
            if (row !is APIGetPositionSummary.Row && row !is APIGetPositionList.Row) {
                return
            }
            // A LinkedHashMap copy keeps the caller's key order and does not share the caller's
            // map.
            selectSettlementTempData = LinkedHashMap<Int, Any>()
            selectSettlementTempData!!.putAll(map)
        }
        @JvmName("copySelectSettlementTempData")
        fun getSelectSettlementTempData(): Map<Int, Any> {
            // Returns a copy and leaves the stored data in place. A null store gives an empty map.
            val res = mutableMapOf<Int, Any>()
            selectSettlementTempData?.run { res.putAll(this) }
            return res
        }
        fun clearSelectSettlementTempData() {
            // Empties the stored map but keeps it as a non-null object.
            selectSettlementTempData?.clear()
        }
        // 決済セル用のindex
        var selectSettlementSegmentedIndex = 0
            get() {
                // Read once: after a read the index goes back to 0.
                val index = field
                field = 0
                return  index
            }
        /**
         * The JvmName keeps this setter from clashing with the property's own setter on the JVM.
         */
        @JvmName("putSelectSettlementSegmentedIndex")
        fun setSelectSettlementSegmentedIndex(value: Int){
            selectSettlementSegmentedIndex = value
        }

        fun setCorrectionLeaveOrderRate(value:Double){
            correctionLeaveOrderRate = value
        }


        fun setCorrectionIFDNewRate(value:Double){
            correctionIFDNewRate = value
        }


        /**
         * Each correction rate below is read once: the getter returns the value and clears it, so
         * a screen takes a rate only once. clearCorrectionAllRate drops any that were never read.
         */
        var correctionLeaveOrderRate: Double?= null
            get() {
                val rate = field
                field = null
                return rate
            }
        var correctionIFDNewRate: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionIFDSettlementRate: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionOCORate1: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionOCORate2: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionIFONewRate: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionIFOSettlementRate1: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        var correctionIFOSettlementRate2: Double?= null
            get() {
                val result = field
                field = null
                return result
            }
        fun setCorrectionIFDSettlementRate(value: Double) {
            correctionIFDSettlementRate = value
        }
        fun setCorrectionOCORate1(value: Double) {
            correctionOCORate1 = value
        }
        fun setCorrectionOCORate2(value: Double) {
            correctionOCORate2 = value
        }
        fun setCorrectionIFONewRate(value: Double) {
            correctionIFONewRate = value
        }
        fun setCorrectionIFOSettlementRate1(value: Double) {
            correctionIFOSettlementRate1 = value
        }
        fun setCorrectionIFOSettlementRate2(value: Double) {
            correctionIFOSettlementRate2 = value
        }
        fun clearCorrectionAllRate() {
            correctionLeaveOrderRate =  null
            correctionIFDNewRate =  null
            correctionIFDSettlementRate =  null
            correctionOCORate1 =  null
            correctionOCORate2 =  null
            correctionIFONewRate =  null
            correctionIFOSettlementRate1 =  null
            correctionIFOSettlementRate2 =  null
        }

        private var transactionLineInfoDialog: TransactionLineInfoDialog? = null
        fun setTransactionLineInfoDialog(dialog: TransactionLineInfoDialog) {
            transactionLineInfoDialog = dialog
        }
        /**
         * Reading this property returns the stored dialog and clears the slot. The property has
         * the same name as the dialog type.
         */
        val TransactionLineInfoDialog: TransactionLineInfoDialog? get() {
            val result = transactionLineInfoDialog
            transactionLineInfoDialog = null
            return result
        }
        fun clearTransactionLineInfoDialog() {
            transactionLineInfoDialog = null
        }

        private var orderData: Order? = null
        fun setOrderData(value: Order?) {
            orderData = value
        }
        /**
         * With isClear true, the default, the order is handed over once. Passing false only peeks.
         */
        fun getOrderData(isClear: Boolean = true): Order? {
            val result = orderData
            if (isClear) orderData = null
            return result
        }
        fun clearOrderData() {
            orderData = null
        }
        fun requestSSO(context: Context? = null, urlName: String, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
            // With a null context, App.context is used.
            executeSSO(context?: App.context, urlName, siteCatalyst, showBrowserMessage, isWebView)
        }
        fun openURL(urlName: String, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
            App.instance.openURL(urlName, siteCatalyst, showBrowserMessage, isWebView)
        }
        fun openURL(uri: Uri, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
            App.instance.open(uri, siteCatalyst, showBrowserMessage, isWebView)
        }
        @SuppressLint("QueryPermissionsNeeded")
        fun openExternalApp(appConfirmMessage: String, storeConfirmMessage: String, packageName: String, storeUrl: String) {
            // An app that is not installed gets an OK/Cancel prompt that opens storeUrl. An
            // installed one gets a prompt that launches it. Nothing happens on Cancel.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent == null) {
                showOkCancelMessage(getLocalized("Confirm"), storeConfirmMessage) { isOk ->
                    if (isOk) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                        context.startActivity(intent)
                    }
                }
            }
            else {
                showOkCancelMessage(getLocalized("Confirm"), appConfirmMessage) { isOk ->
                    if (isOk) {
                        context.startActivity(launchIntent)
                    }
                }
            }
        }

        val isAppForeground: Boolean get() {
            // Backed by AppLifecycleHandler, the observer registered in onCreate.
            return AppLifecycleHandler.isApplicationForeground
        }

        fun updateMemberDynamicMenu(data: NGAPIGetMemberXML.Row) {
            val menuXML = MenuXML()
            // A document that fails to parse keeps the previous menu.
            if (menuXML.load(data.xml)) {
                liveMenu = menuXML
            }
        }

        fun updateVisitorDynamicMenu(data: NGAPIGetVisitorXML.Row) {
            val menuXML = MenuXML()
            // The visitor document serves both the visitor menu and the demo menu.
            if (menuXML.load(data.xml)) {
                    visitorMenu = menuXML
                    demoMenu = menuXML
            }
        }

        val isExistsSystemInformation: Boolean get() {
            return systemInfoRow?.informationBody?.isNotEmpty() == true
        }

        fun shouldShowSystemInformation(): Boolean {
            // Shows the system information when a body exists and either maintenance is on or the
            // body differs from the last one shown.
            val informationBody = systemInfoRow?.informationBody
            if (informationBody.isNullOrEmpty())
                return false
            if (isUnderMaintenance)
                return true
            val data = informationBody.toByteArray()
            // The body is stored as URL-safe Base64 with no line breaks. The comparison just below
            // therefore matches only after showSystemInformation has saved the same body, so each
            // body is shown once outside maintenance.
            val bodyBase64 = Base64.encodeToString(data, Base64.URL_SAFE or ((Base64.NO_WRAP)))
            return bodyBase64 != globalStore.string(StoreKeys.SYSTEM_NOTIFICATION, "")
        }

        fun showSystemInformation(context: Context, completionHandler: (() -> Unit)? = null) {
            val informationBody = systemInfoRow?.informationBody
            informationBody?.let {
                // The encoding matches shouldShowSystemInformation. It is saved before the dialog
                // opens, so the body counts as seen even if the user never presses OK.
                val data = it.toByteArray()
                val bodyBase64 = Base64.encodeToString(data, Base64.URL_SAFE or ((Base64.NO_WRAP)))
                saveBootStore(bodyBase64, StoreKeys.SYSTEM_NOTIFICATION)
                showMessage(context, "", it) {
                    completionHandler?.invoke()
                }
            }
        }

        val isUnderMaintenance: Boolean get() {
            return systemConnectFlagRow?.maintenanceFlag == true
        }

        fun showSystemMaintenance(activity: MainActivity, completionHandler: () -> Unit) {
            // With no connect flag row this returns without calling completionHandler.
            val connectFlagRow = systemConnectFlagRow?: return
            showMessage(activity,
                title = getLocalized("MaintenanceMode"),
                message = connectFlagRow.maintenanceBody) {completionHandler.invoke()}
        }

        fun showVersionInvalid(activity: MainActivity) {
            // After OK, OpenURLEvent carries the download URL. Nothing is posted when no download
            // row or URL is known.
            showMessage(activity, getLocalized("VersionCheckTitle"), getLocalized("MSG_1209")) {
                downloadRow?.url?.let {
                    val parameters = mapOf(MainEventParameter.URL to it)
                    val openURLEvent = OpenURLEvent(parameters)
                    EventBus.getDefault().post(openURLEvent)
                }
            }
        }

        fun refreshReviewFlag() {
            // The version marker is compared with the stored one. The default is the marker
            // itself, so a first run does not reset anything.
            val SAVE_VERSION = "2.23.3"

            // save new version to application data
            val lastVersion = globalStore.string(StoreKeys.SAVE_VERSION, SAVE_VERSION)
            // When the stored marker differs, the reviewed and hidden flags and both review
            // counters are reset, so the review prompt can return.
            if (SAVE_VERSION != lastVersion) {
                globalStore.set(StoreKeys.IS_REVIEWED, false)
                globalStore.set(StoreKeys.IS_REVIEW_HIDDEN, false)
                resetCountLoginForReviewPopup()
                resetCountOrderForReviewPopup()
            }
            globalStore.set(StoreKeys.SAVE_VERSION, SAVE_VERSION)
            saveRootStore()

            // refresh to default
            reviewFlag = 0

            // check the review conditions only when the popup is selectable on a weekend
            if (isSelectedReviewPopup() && isWeekEnd) {
                // isWeekEnd is only evaluated, and so can only set the WEEKEND bit, when
                // isSelectedReviewPopup returned true.
                checkReviewFlag()
            }
        }

        private val isWeekEnd: Boolean
            get() {
                // A getter with a side effect: it ORs the WEEKEND bit into reviewFlag when the
                // weekend row says so. With no row it returns false and leaves the flag alone.
                val weekendFlagRow = weekendFlagRow ?: return false

                if (weekendFlagRow.weekendFlag) reviewFlag = reviewFlag or ReviewFlag.WEEKEND.rawValue
                return reviewFlag and ReviewFlag.WEEKEND.rawValue != 0
            }

        fun countLogin() {
            // Counts member logins toward the review prompt, capped at 100.
            if (isMemberLogin()) {
                val countLogin = globalStore.int(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, 0)
                if (countLogin < 100) {
                    globalStore.set(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, countLogin + 1)
                    saveRootStore()
                }
            }

            if (isDemoLogin()) {
                // The when matches the literal "hk", so only the first branch runs and the demo
                // promotion count uses DEMO_PROMOTION_HK_LOGIN_COUNT.
                when ("hk") {
                    "hk" -> {
                        val countDemoPromotionLogin = globalStore.int(StoreKeys.DEMO_PROMOTION_HK_LOGIN_COUNT, 0)
                        if (countDemoPromotionLogin < 100) {
                            globalStore.set(StoreKeys.DEMO_PROMOTION_HK_LOGIN_COUNT, countDemoPromotionLogin + 1)
                            saveRootStore()
                        }
                    }
                    "rs" -> {
                        val countDemoPromotionLogin = globalStore.int(StoreKeys.DEMO_PROMOTION_LOGIN_COUNT, 0)
                        if (countDemoPromotionLogin < 100) {
                            globalStore.set(StoreKeys.DEMO_PROMOTION_LOGIN_COUNT, countDemoPromotionLogin + 1)
                            saveRootStore()
                        }
                    }
                }
            }
        }

        fun resetCountLoginForReviewPopup() {
            // This reset, and the ones below, are not committed here. Callers commit through
            // saveRootStore.
            globalStore.set(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, 0)
        }

        fun resetCountLoginForDemoPromotion() {
            // The same literal match as in countLogin, so the HK demo counter is the one reset.
            when ("hk") {
                "hk" -> {
                    globalStore.set(StoreKeys.DEMO_PROMOTION_HK_LOGIN_COUNT, 0)
                }
                "rs" -> {
                    globalStore.set(StoreKeys.DEMO_PROMOTION_LOGIN_COUNT, 0)
                }
            }
        }

        fun countOrder() {
            // Every order counts toward the review prompt. Demo orders also count toward the demo
            // promotion. Both counters stop at 100.
            val countOrder = globalStore.int(StoreKeys.REVIEW_POPUP_ORDER_COUNT, 0)
            if (countOrder < 100) {
                globalStore.set(StoreKeys.REVIEW_POPUP_ORDER_COUNT, countOrder + 1)
                saveRootStore()
            }

            if (isDemoLogin()) {
                val countDemoPromotionOrder = globalStore.int(StoreKeys.DEMO_PROMOTION_ORDER_COUNT, 0)
                if (countDemoPromotionOrder < 100) {
                    globalStore.set(StoreKeys.DEMO_PROMOTION_ORDER_COUNT, countDemoPromotionOrder + 1)
                    saveRootStore()
                }
            }
        }

        fun resetCountOrderForReviewPopup() {
            globalStore.set(StoreKeys.REVIEW_POPUP_ORDER_COUNT, 0)
        }

        fun resetCountOrderForDemoPromotion() {
            globalStore.set(StoreKeys.DEMO_PROMOTION_ORDER_COUNT, 0)
        }

        fun isSelectedReviewPopup(): Boolean {
            // Sets REVIEW_POPUP_TIME when no later-time was saved or when it has passed, and the
            // reviewed and hidden bits from the store. It returns false if either of those two
            // bits is set.
            val reviewTime: Long? = globalStore.long(StoreKeys.REVIEW_AFTER_TIME)

            val reviewInterval = Env.int_("ReviewInterval")
            if (reviewTime != null) {
                // The ReviewInterval value is multiplied by 1000 before comparing with the
                // difference of two NGDate.now() values. For example, 3600 becomes 3,600,000.
                if ((NGDate.now() - reviewTime) > (reviewInterval * 1000L)) {
                    reviewFlag = reviewFlag or ReviewFlag.REVIEW_POPUP_TIME.rawValue
                }
            } else {
                reviewFlag = reviewFlag or ReviewFlag.REVIEW_POPUP_TIME.rawValue
            }

            val isLoginAfterReviewed = globalStore.boolean(StoreKeys.IS_REVIEWED, false)
            if (isLoginAfterReviewed) {
                reviewFlag = reviewFlag or ReviewFlag.IS_REVIEWED.rawValue
            }

            val isReviewHiden = globalStore.boolean(StoreKeys.IS_REVIEW_HIDDEN, false)
            if (isReviewHiden) {
                reviewFlag = reviewFlag or ReviewFlag.IS_REVIEW_HIDDEN.rawValue
            }
            // once reviewed or hidden, the popup is not shown
            return !(reviewFlag and ReviewFlag.IS_REVIEWED.rawValue != 0 || reviewFlag and ReviewFlag.IS_REVIEW_HIDDEN.rawValue != 0)
        }

        fun checkReviewFlag() {
            val orderCount = globalStore.int(StoreKeys.REVIEW_POPUP_ORDER_COUNT, 0)
            val loginCount = globalStore.int(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, 0)

            // With no check row no bits are added, so the popup stays off.
            checkReviewFlagRow?.let { row ->
                if (row.isLatestVersion) {
                    reviewFlag = reviewFlag or ReviewFlag.LATEST_VERSION.rawValue
                }
                // The row gives the minimum counts. Example: row.orderCount 5 with 5 stored orders
                // sets ORDER_COUNT, while 4 stored orders does not.
                if (row.orderCount <= orderCount) {
                    reviewFlag = reviewFlag or ReviewFlag.ORDER_COUNT.rawValue
                }
                if (row.loginCount <= loginCount) {
                    reviewFlag = reviewFlag or ReviewFlag.LOGIN_COUNT.rawValue
                }
            }
        }

        val isNotificationEnabled: Boolean
            get() {
                return preferences.notification
            }

        // VILLAGEの場合はOK
        val isAlertPromotionConfirmed: Boolean
            get() = (globalStore.boolean(StoreKeys.PROMOTION_POPUP_TAPPED, false)
                    || isVillage)

        /**
         * biometricAuthRusultNumber maps these values to numbers starting at 1.
         */
        enum class BiometricAuthResult {
            OK,
            NG,
            SMS,
            ForcedSMS
        }

        fun log(tag: String, msg: String) {
        }
        fun error(tag: String, msg: String) {
        }

        // 共有ロガー（出力なし）
        val shared = Logger
        object Logger {
            val log get() = this
            fun log(msg: String) {
            }
            fun e(msg: String) {
            }
            fun e(tag: String, msg: String) {
            }
            fun error(msg: () -> String) {
            }
            fun info(msg: () -> String) {
            }
        }

        // 標準ログ（出力なし）
        fun logV(tag: String, msg: String) {
        }
        fun logD(tag: String, msg: String) {
        }
        fun logI(tag: String, msg: String) {
        }
        fun logW(tag: String, msg: String) {
        }
        fun logE(tag: String, msg: String) {
        }

        fun debug(msg: String) {
        }
        fun logDebug(msg: String) {
        }
        fun log(msg: String) {
        }
        fun writeLog(tag: String, msg: String) {
        }
        fun simpleLog(tag: String, msg: String) {
        }
        fun LogMessage(tag: String, msg: String, level: Int = android.util.Log.DEBUG) {
        }
        fun d(tag: String, msg: String) {
        }
        fun d(msg: Any?) {
        }
        fun e(tag: String, msg: String) {
        }
        fun w(tag: String, msg: String) {
        }
        fun v(msg: String) {
        }
        fun v(tag: String, msg: String) {
        }
        fun dLog(msg: String) {
        }
        fun dLog(tag: String, msg: String) {
        }
        fun errorLog(tag: String, msg: String) {
        }
        fun appLog(msg: String) {
        }
        fun print(msg: String) {
        }
        fun dbg(msg: String) {
        }
        fun Debug(msg: String) {
        }
        fun trace(msg: String) {
        }
        fun isTracking(msg: () -> String) {
        }
        fun String.logt() {
        }
        fun hLog(msg: () -> String) {
        }

        fun handleOrderFailed(context: Context, result: APIResult) {
            // Error 1000 offers the AS streaming settings through SSO; the last SSO flag is false
            // when CONTENTS_TYPE is "hk". Error 1222 for a member login outside "hk" offers a
            // margin transfer. Anything else shows a plain error.
            if (result.errorCode == 1000) {
                val message = result.errorMessage() + context.resources.getString(R.string.msg_setting_confirm)
                showOkCancelMessage(context, "", message) { ok ->
                    if (ok) {
                        if (!BuildConfig.CONTENTS_TYPE.equals("hk")) {
                            SSO.execute("ASStreamingSetting", null, false, true)
                        } else {
                            SSO.execute("ASStreamingSetting", null, false, false)
                        }

                    }
                }
            } else {
                //ログインしているか && 証拠金残高不足 && 香港以外
                if (!BuildConfig.CONTENTS_TYPE.equals("hk") && result.errorCode == 1222 && isMemberLogin()) {
                    // 振替確認メッセージ
                    val message = result.errorMessage() + context.resources.getString(R.string.msg_transfer_confirm)
                    showOkCancelMessage(context, "", message) { ok ->
                        if (ok) {
                            SSO.execute("MarginTransfer", null, false, true)
                        }
                    }
                } else {
                    val message = result.errorMessage()
                    showErrorMessage(context, message)
                }
            }
        }

        fun showLoginDialog(enableAutoLogin: Boolean = false) {

            // Does nothing while logged in or when App.context is not a MainActivity.
            if (isLogin()) return

            (context as? MainActivity)?.let {
                showLoginDialog(it, enableAutoLogin)
            }
        }

        fun showLoginDialog(activity: FragmentActivity, enableAutoLogin: Boolean = false) {

            if (isLogin()) return
            // Returns early if the login fragment is already attached or a show is already in
            // progress.
            activity.supportFragmentManager ?: return
            val fragmentManager = activity.supportFragmentManager
            // すでに表示されているか
            if (fragmentManager.findFragmentByTag("LoginFragment") != null) {
                return
            }

            if (showLoginStart) {
                // すでにログインfragmentの表示アクションが取られている
                return
            }
            // Set before the asynchronous emergency fetch and cleared only in its callback.
            showLoginStart = true

            SiteCatalyst.shared.track("login", "login")

            // The login fragment opens only after the emergency info returns, so its arguments
            // carry the current flag, title and message. Missing values become 0 and empty
            // strings.
            HttpGetClient.call(GetEmergencyInfo()) { result ->
                instance.setEmergencyInfo(result.getRow())

                val emergencyFlag = Companion.emergencyInfoRow?.emergencyFlag ?: 0
                val emergencyTitle = Companion.emergencyInfoRow?.emergencyTitle ?: ""
                val emergencyMessage = Companion.emergencyInfoRow?.emergencyMessage?:""

                val bundle = Bundle()
                bundle.putInt(ArgumentKeys.EMERGENCY_FLAG, emergencyFlag)
                bundle.putString(ArgumentKeys.EMERGENCY_TITLE, emergencyTitle)
                bundle.putString(ArgumentKeys.EMERGENCY_MESSAGE, emergencyMessage)

                val dialog = LoginFragment()
                dialog.arguments = bundle
                (activity as MainActivity).rootView.showDialog(dialog)

                showLoginStart = false

            }

        }

        fun shouldShowImportantNotice(): Boolean {
            // Reads the local copy, so the null check and the flag test use the same account.
            val loginAccount = loginAccount
            return (loginAccount != null
                    && loginAccount.importantNotificationFlag == ImportantNotificationFlagCode.EXISTS_IMPORTANT_NOTIFICATION)
        }

        // 生態認証の処理後にこれを代入する
        var bioProcess: ((BiometricAuthResult) -> Unit)? = null

        /**
         * 決済リスト存在チェック
         */
        fun checkSettlementList(selectCurrencyPairCode: Int? = null) {
            // Dismisses the progress when the answer arrives. A null result ends silently, an
            // empty summary shows MSG_1004, and otherwise the settlement screen opens for the
            // given pair.
            APIGetPositionSummary().invoke { api, result, errorMessage ->
                dismissFullProgress()
                result ?: return@invoke
                if (result.rows.size <= 0) {
                    showErrorMessage("MSG_1004".getLocalized())
                } else {
                    Commander.runCommand("open " + NGFXViews.selectAllSettlementOrder + " " + selectCurrencyPairCode)
                }
            }
        }

        class OrderForm(
            var profitEnabled: Boolean? = null,
            var profitWidth: Double? = null,

            var lossEnabled: Boolean? = null,
            var lossExecutionCondition: ExecutionConditionCode? = null,
            var lossWidth: Double? = null,
            var lossTrail: Double? = null,

            var expiration: ExpirationCode? = null
        )

        fun biometricAuthRusultNumber(result: BiometricAuthResult): Int {
            /**
             * Numbers start at 1: OK is 1, NG is 2, SMS is 3 and ForcedSMS is 4.
             */
            return result.ordinal + 1
        }

        // if exist id & password,socktet login
        fun loginWebSocket() {
            // With a stored ID and password the socket logs in directly and keptPin goes with
            // them. Otherwise it asks for an SSO key for NEW_FX and connects with that key.
            if(loginID.isNotEmpty() && password.isNotEmpty()) {
                SocketConnector.shared.connect(loginID, password, keptPin)
            } else {
                // If Logic gives no SSO key request, this returns before any progress dialog
                // appears.
                val api = Logic.createAPIGetSSOKey(SSOSystemCode.NEW_FX) ?: return
                App.showFullProgress()

                api.invoke{ _: API, result: APIResult?, errorMessage: String? ->
                    App.dismissFullProgress()
                    // On success the first row's key is used. On failure the error message is
                    // shown, and a null message shows nothing.
                    if (result?.resultCode == APIResultCode.SUCCESS) {

                        val row = result.rows.first() as? APIGetSSOKey.Row
                        row?.let {
                            SocketConnector.shared.connectSSO(row.ssoKey)
                        }

                    } else {
                        errorMessage?.let {
                            App.showErrorMessage(context, errorMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapts a Boolean handler to a dialog button. This listener always reports true.
     */
    private class OkClickListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            completionHandler?.invoke(true)
        }
    }

    /**
     * Reports false for the negative button.
     */
    private class CancelClickListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            completionHandler?.invoke(false)
        }
    }

    /**
     * Reports false when the dialog is cancelled with back or a tap outside, so the caller still
     * gets an answer.
     */
    private class CancelListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            completionHandler?.invoke(false)
        }
    }
}
