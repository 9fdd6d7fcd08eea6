/*
 * Keeps process-wide state and helpers in the companion of the application class: the app
 * instance, API invoker, preferences, store and commander, login and emergency state, and the
 * biometric result callback. The UI helpers look up the current MainActivity through
 * NGAppController and do nothing when there is none or it has another type. To open the login
 * dialog, showLoginDialog first passes its guards and sets showLoginStart. It then fetches
 * emergency info over HTTP and builds the LoginFragment arguments in the callback, which also
 * clears the flag. Failed orders are sent, by error code, to confirmation prompts that open SSO
 * screens, or to a plain error message.
 */
package jp.co.ixriria.ispeedfx

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.applock.AppLockActivity
import jp.co.ixriria.ispeedfx.applock.LockFragmentMode
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIGetSSOKey
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetEmergencyInfo
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.http.GetEmergencyInfo
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * Hilt application root; all shared state lives in the companion so callers reach it without a
 * reference to the app.
 */
@HiltAndroidApp
class App: Hilt_App(), APIInvokerListener {

    companion object {
        /**
         * The order of the values matters because biometricAuthRusultNumber derives its numbers
         * from their ordinals.
         */
        enum class BiometricAuthResult {
            OK,
            NG,
            SMS,
            ForcedSMS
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

        /**
         * These lateinit fields throw if read before they are assigned, so startup must set them
         * before any helper below runs.
         */
        lateinit var instance: App
        lateinit var apiInvoker: APIInvoker
        lateinit var preferences: Preferences
        /**
         * Read through instance on every access, so it works only after instance has been
         * assigned.
         */
        val context: Context get() =  instance.applicationContext
        /**
         * The lazy delegate reads instance.globalStore on first access and caches it, so instance
         * must already be set by then; commander below works the same way.
         */
        val globalStore: Store by lazy { instance.globalStore }
        val commander: Commander by lazy { instance.commander }

        var deviceID: String = ""

        // restore from globalStore
        // 起動時に読込
        val isClient: Boolean get() = globalStore.boolean(StoreKeys.CLIENT, false)

        // restore from globalStore
        // 起動時に読込
        var isVillage: Boolean //VILLAGE
            get() = globalStore.boolean(StoreKeys.VILLAGE, false)
            set(value) {
                globalStore.set(StoreKeys.VILLAGE, value)
            }


        // login
        var loginAccount: APILogin.Row? = null
        /**
         * Empty string while no account is logged in.
         */
        val accountID: String get() = loginAccount?.accountIDUnsigned ?: ""
        /**
         * Each of these getters fetches from Security on every access, so there is no stale cached
         * value.
         */
        val keptLoginID: String get() = Security.get(Security.Key.Login)
        val keptPIN: String get() = Security.get(Security.Key.PIN)
        val loginID: String get() = Security.get(Security.Key.LoginID)
        val password: String get() = Security.get(Security.Key.Password)
        val keptPin: String get() = Security.get(Security.Key.PIN)

        var calledCloseAPI = false

        /**
         * In debug builds with isPoleToPole set, this reports logged in even when loginAccount is
         * null.
         */
        fun isLogin(): Boolean {
            if (BuildConfig.DEBUG && isPoleToPole) {
                return true
            }
            return loginAccount != null
        }

        /** IDaaS NXでログインしていればtrue
         */
        fun isMemberLogin(): Boolean {
            // Returns false when there is no current activity or no root view, before the login
            // check runs.
            val ssoWebViewPresentCount = NGAppController.currentActivity?.findViewById<RootView>(R.id.rv_root)?.ssoWebViewPresentCount ?: return false
            // The user must be logged in and the SSO web view must have been presented at least
            // twice; for example, a count of 1 gives false.
            return isLogin() && ssoWebViewPresentCount >= 2
        }

        var emergencyInfoRow: NGAPIGetEmergencyInfo.Row? = null
            private set
        /**
         * True only when a row exists and its flag is exactly 1; a null row or a flag of 0 gives
         * false.
         */
        val isEmergencyMode: Boolean
            get() {
                val row = emergencyInfoRow
                return row != null && row.emergencyFlag == 1
            }

        val isNotificationEnabled: Boolean
            get() {
                return preferences.notification
            }

        /**
         * Always stores the argument, so passing null clears the emergency state; a log line is
         * written only for a non-null row.
         */
        fun setEmergencyInfo(emergencyInfoRow: NGAPIGetEmergencyInfo.Row?) {
            Companion.emergencyInfoRow = emergencyInfoRow
            if (emergencyInfoRow != null) {
                if (emergencyInfoRow.emergencyFlag == 1) {
                    logI("IFX", "緊急情報: 緊急モード")
                } else {
                    logI("IFX", "緊急情報: 通常モード")
                }
            }
        }

        // VILLAGEの場合はOK
        val isAlertPromotionConfirmed: Boolean
            get() = (globalStore.boolean(StoreKeys.PROMOTION_POPUP_TAPPED, false)
                    || isVillage)

        /**
         * Without a context, the activity is taken from the current main fragment; a given context
         * that is not a MainActivity makes this a no-op.
         */
        fun showFullProgress(context: Context? = null, delayTime: Long? = null, completionHandler: (() -> Unit)? = null) {
            var activity: MainActivity? = null
            if (context == null) {
                activity = NGAppController.currentActivity?.mainFragment?.activity
            } else {
                activity = (context as? MainActivity)
            }

            activity?.let {
                it.showFullProgress(delayTime, completionHandler)
            }
        }

        fun dismissFullProgress() {
             (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.dismissFullProgress()
        }

        fun showOkCancelMessage(title: String?, message: String, onOk: ((Boolean) -> Unit)) {
            (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.showOkCancelMessage(title, message, onOk)
        }

        fun showOkCancelMessage(activity: Context, title: String?, message: String, onOk: ((Boolean) -> Unit)) {
            (activity as? MainActivity)?.showOkCancelMessage(title, message, onOk)
        }

        fun showTickerDialog(account: APILogin.Row) {
            val args = Bundle()
            args.putParcelable(ArgumentKeys.ACCOUNT, account)

            val fragment = TickerDialogFragment()
            fragment.arguments = args
            (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.run {
                fragment.show(supportFragmentManager, "TickerDialogFragment")
            }
        }

        /**
         * Hides the full-screen progress view before showing the error, so the message is not left
         * under the overlay.
         */
        fun showErrorMessage(message: String?, function: (() -> Unit)? = null) {
            (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.run {
                fullProgressView?.visibility = View.GONE
                showErrorMessage(message, function)
            }
        }

        fun showErrorMessage(activity:Context, message: String?, function: (() -> Unit)? = null) {
            (activity as? MainActivity)?.run {
                fullProgressView?.visibility = View.GONE
                showErrorMessage(message, function)
            }
        }

        /**
         * Code 1000 offers the streaming settings screen, and its last SSO argument is false only
         * in "hk" builds. Code 1222 offers a margin transfer only outside "hk" and only for a
         * member login. Every other code, including 1222 in an "hk" build, gives a plain error
         * message.
         */
        fun handleOrderFailed(context: Context, result: APIResult) {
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

        var showLoginStart: Boolean = false
        var isLoginDialogShow: Boolean = false


        /**
         * The result comes back to MainActivity under BOOT_APPLOCK_REQUEST_CODE, and nothing is
         * started if no MainActivity is current.
         */
        fun showBiometricsAuth() {
            val i = Intent(context, AppLockActivity::class.java)
            i.putExtra("mode", LockFragmentMode.INPUT.code)
            i.putExtra("needNotification", true)
            (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.startActivityForResult(i, BOOT_APPLOCK_REQUEST_CODE)
        }

        /**
         * Does nothing when already logged in or when the current activity is not a MainActivity.
         */
        fun showLoginDialog(enableAutoLogin: Boolean = false) {

            if (isLogin()) return

            (NGAppController.currentActivity?.mainFragment?.activity as? MainActivity)?.let {
                showLoginDialog(it, enableAutoLogin)
            }
        }

        lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

        /**
         * Three guards stop duplicate dialogs: an existing "LoginFragment" tag, an existing login,
         * and showLoginStart, which covers the window while emergency info is still being fetched.
         */
        fun showLoginDialog(activity: FragmentActivity, enableAutoLogin: Boolean = false) {

            if (isLogin()) return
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
            // Set before the asynchronous HTTP call so that a second tap during the request
            // returns early.
            showLoginStart = true

            SiteCatalyst.shared.track("login", "login")

            HttpGetClient.call(GetEmergencyInfo()) { result ->
                instance.emergencyInfo = result.row

                // Defaults of flag 0 and empty title and message are used when no emergency row is
                // stored.
                val emergencyFlag = Companion.emergencyInfoRow?.emergencyFlag ?: 0
                val emergencyTitle = Companion.emergencyInfoRow?.emergencyTitle ?: ""
                val emergencyMessage = Companion.emergencyInfoRow?.emergencyMessage?:""

                val bundle = Bundle()
                bundle.putBoolean(ArgumentKeys.AUTO_LOGIN, enableAutoLogin)
                bundle.putInt(ArgumentKeys.EMERGENCY_FLAG, emergencyFlag)
                bundle.putString(ArgumentKeys.EMERGENCY_TITLE, emergencyTitle)
                bundle.putString(ArgumentKeys.EMERGENCY_MESSAGE, emergencyMessage)

                val dialog = LoginFragment()
                dialog.arguments = bundle
                (activity as MainActivity).rootView.showDialog(dialog)

                // Cleared only inside the callback, so a response that never arrives keeps later
                // calls blocked.
                showLoginStart = false

            }

        }

        // 緊急情報APIの結果を渡してログインダイアログを表示する
        private fun showLoginDialogResult(forceAutoLogin: Boolean = false, fragmentManager: FragmentManager, api: API, result: APIResult?, errorMessage: String?) {

            val row = result?.let { it.rows.first() as? NGAPIGetEmergencyInfo.Row }
            val emergencyFlag = if (row != null) row.emergencyFlag!! else 0
            val emergencyTitle = if (row != null) row.emergencyTitle else ""
            val emergencyMessage = if (row != null) row.emergencyMessage else ""

            val dialog = LoginFragment()
            val bundle = Bundle()
            bundle.putBoolean(ArgumentKeys.AUTO_LOGIN, forceAutoLogin)
            bundle.putInt(ArgumentKeys.EMERGENCY_FLAG, emergencyFlag)
            bundle.putString(ArgumentKeys.EMERGENCY_TITLE, emergencyTitle)
            bundle.putString(ArgumentKeys.EMERGENCY_MESSAGE, emergencyMessage)
            dialog.arguments = bundle

            dialog.show(fragmentManager, "LoginFragment")

            showLoginStart = false
        }

        var isPoleToPole = false
        var nxAccessCount = 0

        /**
         * Requires Android M (API 23) or later, plus both preference flags.
         */
        val isShowFingerPrintLogin: Boolean
            get() = (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT
                    && preferences.isAugsburg
                    && preferences.isLastLoginAugsburg)

        /**
         * False when nobody is logged in; otherwise depends only on the account's notification
         * flag.
         */
        fun shouldShowImportantNotice(): Boolean {
            val loginAccount = loginAccount
            return (loginAccount != null
                    && loginAccount.importantNotificationFlag == ImportantNotificationFlagCode.EXISTS_IMPORTANT_NOTIFICATION)
        }


        // if exist id & password,socktet login
        fun loginWebSocket() {
            // With a stored login ID and password the socket connects directly and also sends the
            // kept PIN; otherwise it first fetches an SSO key for NEW_FX.
            if(loginID.isNotEmpty() && password.isNotEmpty()) {
                SocketConnector.shared.connect(loginID, password, keptPin)
            } else {
                // When no SSO key API can be created, this returns before any progress is shown,
                // so nothing needs dismissing.
                val api = Logic.createAPIGetSSOKey(SSOSystemCode.NEW_FX) ?: return
                App.showFullProgress()

                api.invoke{ _: API, result: APIResult?, errorMessage: String? ->
                    App.dismissFullProgress()
                    // On success, only the first row is used; on failure, a message is shown only
                    // when one was supplied.
                    if (result?.resultCode == APIResultCode.SUCCESS) {

                        val row = result.rows.first() as? APIGetSSOKey.Row
                        row?.let {
                            SocketConnector.shared.connectSSO(row.ssoKey)
                        }

                    } else {
                        errorMessage?.let {
                            App.showErrorMessage(errorMessage)
                        }
                    }
                }
            }
        }

        /**
         * Request codes: 0 for socket inquiries and 1 for socket orders.
         */
        enum class RequestCode(val value: Int) {
            WEB_SOCKET_INQUIRY(0), WEB_SOCKET_ORDER(1)
        }

        // 生態認証の処理後にこれを代入する
        var bioProcess: ((BiometricAuthResult) -> Unit)? = null

        var my_number_row = 0 //マイナンバー登録の確認状態
        var account_row = 0 //開設状態区分
        var banner_or_campaign_row = 0 //バナー、キャンペーン表示フラグ
        var bo_open_account = 0  //同一名義口座の状態

        var isCheckedElseAction = false

        /**
         * 決済リスト存在チェック
         */
        fun checkSettlementList(selectCurrencyPairCode: Int? = null) {
            // Always dismisses the full progress first, then returns silently on a null result.
            APIGetPositionSummary().invoke { api, result, errorMessage ->
                dismissFullProgress()
                result ?: return@invoke
                // With no rows, localized MSG_1004 is shown; otherwise the settlement view opens
                // with the code appended. For example, code 3 gives "open <view> 3", and a null
                // code is appended as the text "null".
                if (result.rows.size <= 0) {
                    showErrorMessage("MSG_1004".getLocalized())
                } else {
                    Commander.runCommand("open " + NGFXViews.selectAllSettlementOrder + " " + selectCurrencyPairCode)
                }
            }
        }

        /**
         * The constructor parameter only initializes the mutable quantity property; it is not kept
         * as a property itself.
         */
        class OrderParam(
            quantiy: Int,
            var is1000: Boolean,
            var slippage: Double
        ) {
            var quantity: Int = quantiy
        }

        /**
         * Every field is nullable and defaults to null, so callers set only the parts of the form
         * they use.
         */
        class OrderForm(
            var profitEnabled: Boolean? = null,
            var profitWidth: Double? = null,

            var lossEnabled: Boolean? = null,
            var lossExecutionCondition: ExecutionConditionCode? = null,
            var lossWidth: Double? = null,
            var lossTrail: Double? = null,

            var expiration: ExpirationCode? = null
        )

        /**
         * Adds 1 to the ordinal, giving OK=1, NG=2, SMS=3 and ForcedSMS=4; reordering the enum
         * changes these numbers.
         */
        fun biometricAuthRusultNumber(result: BiometricAuthResult): Int {
            return result.ordinal + 1
        }
    }

}
