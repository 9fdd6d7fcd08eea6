package jp.co.ixriria.ispeedfx

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentManager
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.auth.RiskBasedAuthHelper
import jp.co.ixriria.ispeedfx.auth.passkey.PassKeyBrowserActivity
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.dialogs.AlertPromotionDialog
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerMode
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckRAT
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemConnectFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.service.SymbolListJobService
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivityReferences
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivityReferences
import org.greenrobot.eventbus.EventBus

/*
 * This file holds one section of the App class: shared state kept in its companion,
 * the important-notice and app-review prompts, logout and reset handling, and URL opening.
 * Members used here but declared in other sections:
 * fun open(urlString: String, siteCatalyst: SiteCatalystParameter?, showBrowserMessage: Boolean, isWebView: Boolean)
 * fun getInstance(): App
 * fun getShouldShowReviewPopup(): Boolean
 * fun setLoginStatus(value: LoginStatus)
 * val globalStore: Store
 * fun showFullProgress(context: Context? = null, timeout: Long? = null, function: (() -> Unit)? = null)
 * fun dismissFullProgress()
 * fun showMultiButtonMessage(title: String, message: String, button1: String, button2: String, button3: String? = null, completionHandler: ((Int) -> Unit)?)
 * fun showMultiButtonMessage(context: Context, title: String, message: String, button1: String, button2: String, button3: String?, completionHandler: ((Int) -> Unit)?): Dialog
 * fun dismissMenu()
 * fun dismissPassKeyAppealDialog()
 * fun resetCountLoginForReviewPopup()
 * fun resetCountOrderForReviewPopup()
 */
@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {
    /**
     * Companion state is process-wide and outlives any single Activity. context must be assigned
     * before first use or access throws.
     */
    companion object {
        lateinit var context: Context

        private var loginStatus: LoginStatus? = null
        private var loginAccount: APILogin.Row? = null
        private var temporaryLoginAccount: APILogin.Row? = null
        private var unreadCountRow: APIGetUnreadCnt.Row? = null
        var reviewFlag = 0
        var isVillage = false
        var isAmazonDevice = false

        private var loginID: String = ""
        private var password: String = ""
        private var isPassKeyLogin: Boolean = false
        private var keptPin: String? = null

        private var versionInfoRow: NGAPIGetVersionInfo.Row? = null
        private var downloadRow: NGAPIGetDownloadURL.Row? = null
        private var siteCatalystRow: NGAPICheckSiteCatalyst.Row? = null
        private var systemConnectFlagRow: NGAPIGetSystemConnectFlag.Row? = null
        private var ratRow: NGAPICheckRAT.Row? = null

        var rateAlertBadgeNumber = 0
        var economicAlertBadgeNumber = 0
        var plAlertBadgeNumber = 0
        var now: Long = 0
        var isBootComplete = false
    }

    private var accountInfoInvokeID = 0
    private var baseDateInvokeID = 0
    private var custParameterInvokeID = 0
    private var listenerID = 0
    private var loginInvokeID = 0
    private var logoutInvokeID = 0
    private var symbolListInvokeID = 0
    private var unreadCntInvokeID = 0

    private val riskBasedAuthHelper = RiskBasedAuthHelper()
    private val riskBasedActivityReferences = RiskBasedActivityReferences()
    private val emojiAuthActivityReferences = EmojiAuthActivityReferences()

    var importantNoticeDialogInstance: Dialog? = null
    var isImportantNoticeDialogShow: Boolean = false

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

    fun bootMain() {
        SiteCatalyst.shared.track("splash", "splash")
        isBootComplete = true
        val prefs = getSharedPreferences("onboarding_view_flag", MODE_PRIVATE)
        val flag = prefs.getBoolean("splashOnboardingBool", false)

        // The preference defaults to false, so onboarding shows until that key is stored as true.
        if(flag){
            EventBus.getDefault().post(BootCompleteEvent())
        }
        else{
            splashOnboardingMain()
        }
    }

    fun splashOnboardingMain(){
        EventBus.getDefault().post(SplashOnboardingEvent())
    }

    fun tradingChartOnboardingClose(){
        EventBus.getDefault().post(TradingChartOnboardingCloseEvent())
    }

    fun imageOnboardingClose(){
        EventBus.getDefault().post(ImageOnboardingCloseEvent())
    }

    /**
     * An unset key counts as an active disclaimer.
     */
    val isActiveDisclaimer: Boolean
        get() = globalStore.boolean__2(StoreKeys.DISCLAIMER_FLAG, defaultValue = true)

    fun checkPromotionPopup(fragmentManager: FragmentManager?): Boolean {
        // Returns false only when the promotion dialog was requested. With a null fragmentManager
        // it still returns false but shows nothing. isVillage always returns true.
        if (!isNotificationEnabled() && !isVillage) {
            fragmentManager?.let { AlertPromotionDialog.show(it, 0) }
            return false
        }
        return true
    }

    fun checkImportantNotice(context: Context, handler: (() -> Unit)? = null) {
        // With no logged-in account this returns without calling handler, so a caller chaining
        // work on handler gets nothing.
        val account = loginAccount ?: return

        if (account.importantNotificationFlag == ImportantNotificationFlagCode.EXISTS_IMPORTANT_NOTIFICATION) {
            // A notice already on screen is dismissed first so two copies never stack. Errors from
            // dismissing a window that may already be gone are ignored.
            if (isImportantNoticeDialogShow) {
                try {
                    importantNoticeDialogInstance?.dismiss()
                } catch (e: Exception) {
                    // ignore
                }
            }
            importantNoticeDialogInstance = showMultiButtonMessage(
                context, "",
                getLocalized("MSG_1300"),
                getLocalized("ConfirmDocument"),
                getLocalized("Close"),
                null
            ) { index ->
                if (index == 1) {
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
            // The flag is set after the dialog is created and cleared only when a button is
            // pressed.
            isImportantNoticeDialogShow = true
        } else {
            this.startInAppReviewFlow(handler)
        }
    }

    private fun showReviewPopup(context: Context, handler: (() -> Unit)? = null) {
        if (getShouldShowReviewPopup() && !isVillage) {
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
                    // 1 = review, 2 = later, 3 = don't show again. Only 1 and 3 reset the login
                    // and order counters. "Later" just stamps the current time.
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
                    2 -> {
                        SiteCatalyst.shared.track(
                            "apprate:later", "apprate",
                            mapOf("eVar30" to "2", "prop30" to "2")
                        )
                        val value1 = NGDate.now()
                        globalStore.set(StoreKeys.REVIEW_AFTER_TIME, value1)
                        reviewComplete()
                    }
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
                // Runs after any button, including indexes not matched above.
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
        // On these devices the app's own three-button dialog with a market link is used instead of
        // the Play in-app review API.
        if (isAmazonDevice) {
            showReviewPopup(context, handler)
        } else {
            // Review state is recorded as done before the Play flow is even requested. A failed
            // request or a flow the user skips still counts, so the prompt is not repeated.
            if (!getShouldShowReviewPopup() || isVillage) {
                handler?.invoke()
                return
            }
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
            // handler runs on both the success and failure branches, so the caller always
            // continues.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    // App.context must be a MainActivity when this runs, otherwise the cast
                    // throws.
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

    fun logout(handler: (() -> Unit)? = null) {
        // Local session state and UI are cleared, and running APIs are stopped, before the logout
        // request. This keeps responses still in flight from acting on the old account. The
        // progress shown here is dismissed in the callback.
        resetToVisitorBeforeAPILogout()
        APIInvoker.shared.logout {
            resetToVisitorAfterAPILogout()

            EventBus.getDefault().post(UpdateAlertEvent())
            EventBus.getDefault().post(LogoutEvent())

            handler?.invoke()
        }
    }

    /**
     * fromLogoutButton only controls the analytics event. Pass false when logging out for other
     * reasons.
     */
    fun resetToVisitorBeforeAPILogout(fromLogoutButton: Boolean = true) {
        loginAccount = null
        loginID = ""
        unreadCountRow = null
        riskBasedActivityReferences.finishAndClear()
        emojiAuthActivityReferences.finishAndClear()
        riskBasedAuthHelper.reset()
        dismissMenu()
        dismissPassKeyAppealDialog()
        PassKeyBrowserActivity.dismiss(applicationContext)
        showFullProgress()
        if (fromLogoutButton) {
            SiteCatalyst.shared.track("menubutton:logout", "menubutton")
        }
        APIInvoker.shared.stopAllAPIs()
    }

    /**
     * Must follow resetToVisitorBeforeAPILogout, which showed the progress this dismisses.
     */
    fun resetToVisitorAfterAPILogout() {
        dismissFullProgress()
        destroyInvokeIDs()

        rateAlertBadgeNumber = 0
        economicAlertBadgeNumber = 0
        plAlertBadgeNumber = 0

        setLoginStatus(LoginStatus.VISITOR)
        APIInvoker.shared.setMode(APIInvokerMode.PL, emptyList())
    }

    /**
     * Zero means no outstanding request for that ID. This also clears loginID, so
     * updateUnreadCount becomes a no-op.
     */
    private fun destroyInvokeIDs() {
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
     * True while the symbol list or customer parameter request is still outstanding.
     */
    private val isLogining: Boolean get() = symbolListInvokeID != 0 || custParameterInvokeID != 0

    fun updateUnreadCount() {
        if (loginID.isEmpty()) {
            return
        }
        unreadCntInvokeID = APIGetUnreadCnt(loginID).invoke(listenerID)
    }

    /**
     * True while loginInvokeID is nonzero. destroyInvokeIDs sets it back to zero.
     */
    val isLoginFailed: Boolean get() = loginInvokeID != 0

    /**
     * && binds tighter than ||, so relogin is allowed in three cases: DEMO with ID and password
     * and no passkey, LIVE with passkey and ID (no password needed), or LIVE with ID and password
     * and no passkey. VISITOR never qualifies.
     */
    fun canRelogin(): Boolean = loginStatus == LoginStatus.DEMO && loginID.isNotEmpty() && password.isNotEmpty() && !isPassKeyLogin || loginStatus == LoginStatus.LIVE && isPassKeyLogin && loginID.isNotEmpty() || loginStatus == LoginStatus.LIVE && loginID.isNotEmpty() && password.isNotEmpty() && !isPassKeyLogin

    /**
     * A fuller wipe than the logout path: it also drops the password, kept PIN and temporary
     * account, so canRelogin is false afterwards. It does not stop running APIs or touch dialogs.
     */
    fun reset() {
        setLoginStatus(LoginStatus.VISITOR)
        loginAccount = null
        temporaryLoginAccount = null
        loginID = ""
        password = ""
        keptPin = null
        destroyInvokeIDs()
        APIInvoker.shared.setMode(APIInvokerMode.PL, emptyList())
    }

    fun bootMiniApp() {
        API.isOffline()

        // Without overlay permission the user is sent to settings and the service is not started.
        // Nothing retries after they return.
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
            val intent = Intent(getInstance().baseContext, SymbolListJobService::class.java)
            getInstance().baseContext.startForegroundService(intent)
        }
    }

    fun getURL(urlName: String): String? {
        // Entries must be strings or absent. A non-string value makes this cast throw.
        return Addresses.getURLs()[urlName] as String?
    }

    fun openURL(
        urlName: String,
        siteCatalyst: SiteCatalystParameter? = null,
        showBrowserMessage: Boolean = true,
        isWebView: Boolean = false
    ) {
        val urlString = getURL(urlName)
        // An unknown URL name is silently ignored.
        if (urlString == null) {
            return
        }
        open(urlString, siteCatalyst, showBrowserMessage, isWebView)
    }
}
