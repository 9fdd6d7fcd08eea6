package jp.co.ixriria.ispeedfx

import android.content.Context
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetBaseDate
import jp.co.ixriria.ispeedfx.fxapi.APIGetCustParameter
import jp.co.ixriria.ispeedfx.fxapi.APIGetSubAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerMode
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.APIProxyLogin
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultPolling
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetEmergencyInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemInfo
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus

@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {
    private var listenerID = 0

    //  login uses
    private var loginInvokeID = 0

    private var accountInfoInvokeID = 0
    private var baseDateInvokeID = 0
    private var custParameterInvokeID = 0

    private var subAccountInfoInvokeID = 0
    private var symbolListInvokeID = 0

    var logoutInvokeID = 0

    //  unread count uses
    private var unreadCntInvokeID = 0

    companion object {

        /*
            Context
            public
         */
        lateinit var context: Context

        /**
         * These fields are shared process-wide. reset() clears them on logout or login failure.
         */
        private var accountMarginInfo: APIGetAccountInfo.MarginRow? = null

        /**
         * reset() swaps in a new map, so a map obtained earlier from currencyBalance keeps the old
         * contents.
         */
        private var accountCurrencyBalanceInfo: MutableMap<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow> = mutableMapOf()

        private var subAccountInfo: APIGetSubAccountInfo.Row? = null

        private var systemInfoRow: NGAPIGetSystemInfo.Row? = null

        private var emergencyInfoRow: NGAPIGetEmergencyInfo.Row? = null


        private var accountMarginInfoTime: Long = 0

        private var apiGetAccountInfo: APIGetAccountInfo? = null

        private lateinit var preferences: Preferences

        var loginStatus: LoginStatus? = null

        var loginAccount: APILogin.Row? = null

        var temporaryLoginAccount: APILogin.Row? = null

        var unreadCountRow: APIGetUnreadCnt.Row? = null

        var baseDate: Long = 0

        var rateAlertBadgeNumber = 0

        var economicAlertBadgeNumber = 0

        var plAlertBadgeNumber = 0

        var hasPassKey = false

        var isLoginDialogShow = false

        var isPassKeyLogin = false

        var isVillage = false

        var villageOperatorID = ""

        var villageOperatorPassword = ""

        var loginID = ""

        var loginTempID = ""

        var password = ""

        var keptPin: String? = null

        fun isDemoLogin(): Boolean {
            return (loginStatus == LoginStatus.DEMO)
        }

        fun isMemberLogin(): Boolean {
            return (loginStatus == LoginStatus.LIVE)
        }

        fun isLogin(): Boolean {
            return loginStatus != null
        }

        fun getGlobalStore(): Store {
            return globalStore
        }
    }

    fun reset() {
        // In-flight requests are stopped before their IDs are zeroed below. After that, late
        // results cannot match any branch in onReceiveResult. logoutInvokeID is only zeroed, not
        // stopped.
        APIInvoker.shared.stopAPI(loginInvokeID)
        APIInvoker.shared.stopAPI(accountInfoInvokeID)
        APIInvoker.shared.stopAPI(baseDateInvokeID)
        APIInvoker.shared.stopAPI(symbolListInvokeID)
        APIInvoker.shared.stopAPI(subAccountInfoInvokeID)
        APIInvoker.shared.stopAPI(custParameterInvokeID)
        APIInvoker.shared.stopAPI(unreadCntInvokeID)

        APIInvoker.shared.setMode(APIInvokerMode.NONE, null)
        Push.unregister()

        Symbols.reset()

        loginStatus = null

        loginInvokeID = 0
        accountInfoInvokeID = 0
        baseDateInvokeID = 0
        symbolListInvokeID = 0
        subAccountInfoInvokeID = 0
        custParameterInvokeID = 0
        logoutInvokeID = 0
        unreadCntInvokeID = 0
        loginAccount = null
        subAccountInfo = null
        accountMarginInfo = null
        accountMarginInfoTime = 0
        accountCurrencyBalanceInfo = mutableMapOf()
        emergencyInfoRow = null
        systemInfoRow = null
        preferences.currentPin = ""

        calenderEventCustomColor = null

        WebSocket.reset()

        isLoginDialogShow = false

        hasPassKey = false
    }

    fun updateUnreadCount() {
        // Stores the ID on the shared instance, not necessarily on this receiver.
        with(App.getInstance()) {
            unreadCntInvokeID = APIGetUnreadCnt().invoke(listenerID)
        }
    }

    fun login(context: Context, user: String, pass: String, service: String, pin: String?) {

        val api: API
        if (isVillage) {
            // A village login needs both operator ID and operator password to be non-empty.
            if (villageOperatorID.isEmpty() || villageOperatorPassword.isEmpty()) {
                showSystemError(context)
                return
            }

            api = APIProxyLogin (
                user,
                "",
                villageOperatorID,
                villageOperatorPassword
            )
        } else {
            // tryLoginService is recorded only for non-village logins.
            preferences.tryLoginService = service
            api = APILogin (
                user,
                pass,
                TradeChannelCode.SMART_PHONE,
                TradeChannelDetailCode.ANDROID,
                pin)
        }

        // Only village, live and demo logins set apiURL here. For any other service name, a null
        // URL stops the login with a system error before any credentials or PIN are stored.
        if ((isVillage || service == "RakutenFX")) {
            api.apiURL = ""
        } else if (service == "RakutenFXDemo") {
            api.apiURL = ""
        }
        if (api.apiURL == null) {
            showSystemError(context)
            return
        }

        loginID = user
        password = pass

        keptPin = pin

        isPassKeyLogin = false

        loginInvokeID = api.invoke(listenerID)

        showFullProgress(context)
    }

    /*
    APIs
     */

    private fun requestCustParameter() {
        custParameterInvokeID = APIGetCustParameter().invoke(listenerID)
    }

    private fun requestAccountInfo() {
        apiGetAccountInfo = APIGetAccountInfo()
        apiGetAccountInfo!!.interval = 5.0
        // Interval starts at 5.0 and is raised only when updateInterval is below the border. For
        // example, 10 gives 10 and 2 stays 5. At or above the border it stays 5.0.
        if (preferences.updateInterval< NG.HIGH_SPEED_INTERVAL_VALUE_BORDER) {
            apiGetAccountInfo!!.interval = maxOf(apiGetAccountInfo!!.interval, preferences.updateInterval)
        }
        apiGetAccountInfo!!.pollingAPI = true
        // Stops the previous polling request before replacing its ID. Otherwise that request keeps
        // polling under an ID no branch recognises.
        APIInvoker.shared.stopAPI(accountInfoInvokeID)
        accountInfoInvokeID = apiGetAccountInfo!!.invoke(listenerID)
    }

    private fun requestBaseDate() {
        with(APIGetBaseDate()) {
            interval = 600.0
            pollingAPI = true
            APIInvoker.shared.stopAPI(baseDateInvokeID)
            baseDateInvokeID = invoke(listenerID)
        }
    }

    fun requestSymbolList() {
        symbolListInvokeID = APIGetSymbolList().invoke(listenerID)
    }

    fun requestSubAccountInfo() {
        // customerNo is null when no login account is set.
        subAccountInfoInvokeID = APIGetSubAccountInfo(CorporationCode.RAKUTEN_SECURITIES, loginID, loginAccount?.customerNo).invoke(listenerID)
    }

    val margin: APIGetAccountInfo.MarginRow?
        get() = accountMarginInfo

    val currencyBalance: MutableMap<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow>
        get() = accountCurrencyBalanceInfo

    /*
        APIInvokerListener implements
     */
    override fun onReceiveResult(api: API, result: APIResult) {

        // Branches are tried in order against the current ID fields. Zeroed fields can share the
        // value 0, and a result whose ID no longer matches any field falls through with no effect.
        when (api.invokeID) {
            accountInfoInvokeID -> {
                accountCurrencyBalanceInfo.clear()
                for (row in result.rows) {
                    (row as? APIGetAccountInfo.MarginRow)?.apply {
                        accountMarginInfo = this
                        accountMarginInfoTime = result.time
                    }
                }

                EventBus.getDefault().post(AccountInfoEvent())
            }

            baseDateInvokeID -> {
                (result.rows.first() as? APIGetBaseDate.Row)?.run {
                    App.baseDate = baseDate
                }
            }

            logoutInvokeID -> {
                // The ID is cleared before all APIs are stopped and LogoutEvent is posted.
                logoutInvokeID = 0

                APIInvoker.shared.stopAllAPIs()

                EventBus.getDefault().post(LogoutEvent())

            }

            loginInvokeID -> {
                if (isPassKeyLogin) {
                    handlePassKeyLoginResult(result)
                } else {
                    handleLoginResult(result)
                }
            }

            unreadCntInvokeID -> {
                // The ID is cleared first, so this result is handled once.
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

    override fun onError(api: API, errorResult: APIResult): Boolean {

        when (api.invokeID) {

            loginInvokeID -> {
                // This check has to run before reset(), because reset() sets loginStatus to null
                // and isLogin() would then always be false.
                if (isLogin()) {
                    EventBus.getDefault().post(LogoutEvent())
                }

                getInstance().reset()

                // With the login dialog open, the failure goes to the dialog. Otherwise a message
                // is shown, and dismissing it opens the login view.
                if (isLoginDialogShow) {
                    EventBus.getDefault().post(LoginFailedEvent(errorResult.errorMessage()))
                } else {
                    showErrorMessage(context, errorResult.errorMessage()) {
                        Commander.runCommand("open ${NGFXViews.login}")
                    }
                }
            }

            symbolListInvokeID -> {
                showMultiButtonMessage("", getLocalized("MSG_1211"), getLocalized("Retry"), getLocalized("Cancel")) {
                    // Button index 1 is Retry. Any other index ends the boot.
                    if (1 == it) {
                        (context as? MainActivity)?.bootRetry()
                    } else {
                        (context as? MainActivity)?.bootFailed()
                    }
                }
            }
            else -> {}

        }

        // Full progress is dismissed for every error, including ones that match no branch.
        App.dismissFullProgress()

        return true
    }

    // Part of the login process
    fun handleLoginResult(result: APIResult) {
        loginAccount = result.rows.first() as? APILogin.Row
        loginResultProcess()
    }

    /**
     * A pass-key login result is handled like a failure. Any session is logged out and all state
     * is reset.
     */
    fun handlePassKeyLoginResult(result: APIResult) {

        App.dismissFullProgress()

        if (isLogin()) {
            EventBus.getDefault().post(LogoutEvent())
        }

        getInstance().reset()

    }

    fun setLoginAccount(row: APITFAResultPolling.Row) {
        // Copies the polled fields into the pending account and promotes it to loginAccount.
        // Because the temporary is then cleared, a second call does nothing.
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
            // Inside run, a bare loginID is the row's own property, so the App.loginID prefix is
            // needed. The app-wide ID is only filled when it is still empty.
            if (App.loginID.isEmpty()) {
                App.loginID = row.loginID
                App.loginTempID = row.loginID
            }
            passwordChangePrompt = row.passwordChangePrompt
            bankAccountFlag = row.bankAccountFlag
            autoAuthFlag = row.autoAuthFlag
            premiumUserFlag = row.premiumUserFlag
        }

        loginAccount = temporaryLoginAccount
        temporaryLoginAccount = null
    }

    fun loginResultProcess() {

        // A customer code starting with 'D' means demo. A null account or empty code counts as
        // live.
        if (loginAccount?.customerCode?.firstOrNull() == 'D') {
            loginStatus = LoginStatus.DEMO
            preferences.lastLoginService = "RakutenFXDemo"
        } else {
            loginStatus = LoginStatus.LIVE
            preferences.lastLoginService = "RakutenFX"
        }

        // A pass-key login turns off app lock and auto-login and keeps the pass-key button
        // visible.
        if (isPassKeyLogin) {
            preferences.appLock = AppLock.NONE
            preferences.autoLogin = ""

            hasPassKey = true
            preferences.shouldShowPassKeyLoginButton = true
            getGlobalStore().set(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, true)
        } else {
            // hasPassKey is true only when passKeyFlag is exactly 1. A null account gives false.
            hasPassKey = loginAccount?.passKeyFlag == 1
            preferences.shouldShowPassKeyLoginButton = false
            getGlobalStore().set(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, false)
        }

        // Preferences are saved before the session requests start.
        preferences.save(false)


        startupLoginSession()

    }

    fun startupLoginSession() {
        requestCustParameter()
        requestAccountInfo()
        requestBaseDate()
        updateUnreadCount()
        requestSubAccountInfo()
        requestSymbolList()

        // Zeroed after the session requests start, so no later result is treated as a login
        // result.
        loginInvokeID = 0

        // Push is registered only for live, non-village logins. A null token skips device
        // registration, and that call's result is ignored.
        if (isMemberLogin() && !isVillage) {
            Push.register(this) {
                pushToken: String? ->
                    if (pushToken != null) {
                        APISetDevice(pushToken).invoke { _, _, _ -> }
                    }
            }
        }

        // An empty autoLogin is tracked as a manual login.
        if (preferences.autoLogin.isEmpty()) {
            SiteCatalyst.shared.track("login:success", "login")
        } else {
            SiteCatalyst.shared.track("login:success:auto", "login")
        }
    }

    private fun handleSymbolListResult(result: APIResult) {
        Symbols.updateSymbols(result.rows as List<APIGetSymbolList.Row>)
        // Cleared so a repeated result with this ID is no longer routed here.
        symbolListInvokeID = 0

        checkCompleteLoginAPI()
    }

    private fun handleCustParameterResult(result: APIResult) {
        Symbols.updateCustomer(result.rows as List<APIGetCustParameter.Row>)
        custParameterInvokeID = 0

        checkCompleteLoginAPI()
    }

    private fun checkCompleteLoginAPI() {
        // Both result handlers call here. Nothing below runs while isLogining() reports true.
        if (isLogining()) return

        var mode = APIInvokerMode.PL

        if (loginStatus == LoginStatus.LIVE) {
            APIInvoker.shared.interval = preferences.updateInterval
            // Only live logins can switch to SOCKET. Demo and visitor sessions always use PL, each
            // with its own interval.
            if (preferences.updateInterval >= preferences.highSpeedIntervalValueBorder) {
                mode = APIInvokerMode.SOCKET
            }
        } else if (loginStatus == LoginStatus.DEMO) {
            APIInvoker.shared.interval = preferences.demoUpdateInterval
        } else {
            APIInvoker.shared.interval = preferences.visitorUpdateInterval
        }

        APIInvoker.shared.setMode(mode, Symbols.symbolOrders)
        if (mode == APIInvokerMode.SOCKET) {
            loginWebSocket()
        }

        EventBus.getDefault().post(LoginEvent())
    }

    fun setEmergencyInfo(row: NGAPIGetEmergencyInfo.Row) {
        emergencyInfoRow = row
    }

    fun setSystemInfo(row: NGAPIGetSystemInfo.Row) {
        systemInfoRow = row
    }

}
