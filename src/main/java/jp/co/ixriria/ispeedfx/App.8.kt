package jp.co.ixriria.ispeedfx

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.dialogs.TransactionLineInfoDialog
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.ReviewFlag
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetMemberXML
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVisitorXML
import jp.co.ixriria.ispeedfx.ng.MenuXML
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import org.greenrobot.eventbus.EventBus

@HiltAndroidApp
class App: Hilt_App(), APIInvokerListener {

    companion object {

        private var correctionLeaveOrderRate: Double?= null
        private var correctionIFDNewRate: Double?= null
        private var correctionIFDSettlementRate: Double?= null
        private var correctionOCORate1: Double?= null
        private var correctionOCORate2: Double?= null
        private var correctionIFONewRate: Double?= null
        private var correctionIFOSettlementRate1: Double?= null
        private var correctionIFOSettlementRate2: Double?= null
        /**
         * Reading this property hands the value over once and clears it, so a second read returns
         * null until it is set again.
         */
        val CorrectionIFDNewRate: Double? get() {
            val result = correctionIFDNewRate
            correctionIFDNewRate = null
            return result
        }
        fun setCorrectionIFDSettlementRate(value: Double) {
            correctionIFDSettlementRate = value
        }
        val CorrectionIFDSettlementRate: Double? get() {
            val result = correctionIFDSettlementRate
            correctionIFDSettlementRate = null
            return result
        }
        fun setCorrectionOCORate1(value: Double) {
            correctionOCORate1 = value
        }
        val CorrectionOCORate1: Double? get() {
            val result = correctionOCORate1
            correctionOCORate1 = null
            return result
        }
        fun setCorrectionOCORate2(value: Double) {
            correctionOCORate2 = value
        }
        val CorrectionOCORate2: Double? get() {
            val result = correctionOCORate2
            correctionOCORate2 = null
            return result
        }
        fun setCorrectionIFONewRate(value: Double) {
            correctionIFONewRate = value
        }
        val CorrectionIFONewRate: Double? get() {
            val result = correctionIFONewRate
            correctionIFONewRate = null
            return result
        }
        fun setCorrectionIFOSettlementRate1(value: Double) {
            correctionIFOSettlementRate1 = value
        }
        val CorrectionIFOSettlementRate1: Double? get() {
            val result = correctionIFOSettlementRate1
            correctionIFOSettlementRate1 = null
            return result
        }
        fun setCorrectionIFOSettlementRate2(value: Double) {
            correctionIFOSettlementRate2 = value
        }
        val CorrectionIFOSettlementRate2: Double? get() {
            val result = correctionIFOSettlementRate2
            correctionIFOSettlementRate2 = null
            return result
        }
        /**
         * Clears every pending correction rate, including ones not yet read, so a later order
         * screen does not pick up a stale value.
         */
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
         * Read-and-clear, like the correction rates: only the first caller after
         * setTransactionLineInfoDialog gets the dialog.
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
         * Clears the stored order by default; pass isClear = false to look at it without consuming
         * it.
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
            // A null context falls back to the application context.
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
            // A null launch intent means the package could not be resolved, so the user is offered
            // the store URL instead of the app.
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
            return AppLifecycleHandler.isApplicationForeground()
        }

        val BOOT_APPLOCK_REQUEST_CODE: Int
        fun updateMemberDynamicMenu(data: NGAPIGetMemberXML.Row) {
            val menuXML = MenuXML()
            // The menu is replaced only when the XML loads; a failed load keeps the previous menu.
            if (menuXML.load(data.xml)) {
                liveMenu = menuXML
            }
        }

        fun updateVisitorDynamicMenu(data: NGAPIGetVisitorXML.Row) {
            val menuXML = MenuXML()
            if (menuXML.load(data.xml)) {
                    // Visitor and demo menus share this one MenuXML instance.
                    visitorMenu = menuXML
                    demoMenu = menuXML
            }
        }

        val isExistsSystemInformation: Boolean get() {
            return systemInfoRow?.informationBody?.isNotEmpty() == true
        }

        fun shouldShowSystemInformation(): Boolean {
            val informationBody = systemInfoRow?.informationBody
            if (informationBody.isNullOrEmpty())
                return false
            // During maintenance the notice is shown even if this body was already seen.
            if (isUnderMaintenance)
                return true
            val data = informationBody.toByteArray()
            // This encoding must match the one saved in showSystemInformation, or a seen notice
            // compares as new. For example, the body "abc" is stored as "YWJj".
            val bodyBase64 = Base64.encodeToString(data, Base64.URL_SAFE or ((Base64.NO_WRAP)))
            return bodyBase64 != globalStore.string(StoreKeys.SYSTEM_NOTIFICATION, "")
        }

        fun showSystemInformation(context: Context, completionHandler: (() -> Unit)? = null) {
            val informationBody = systemInfoRow?.informationBody
            // With no body nothing is shown and completionHandler is never called.
            informationBody?.let {
                val data = it.toByteArray()
                val bodyBase64 = Base64.encodeToString(data, Base64.URL_SAFE or ((Base64.NO_WRAP)))
                // The body is recorded as seen before the message is shown, so dismissing it still
                // counts.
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
            // Without a connect-flag row this returns without calling completionHandler.
            val connectFlagRow = systemConnectFlagRow?: return
            showMessage(activity,
                title = getLocalized("MaintenanceMode"),
                message = connectFlagRow.maintenanceBody) {completionHandler.invoke()}
        }

        fun showVersionInvalid(activity: MainActivity) {
            showMessage(activity, getLocalized("VersionCheckTitle"), getLocalized("MSG_1209")) {
                // The download URL is posted only after the message is dismissed, and only if one
                // exists.
                downloadRow?.url?.let {
                    val parameters = mapOf(MainEventParameter.URL to it)
                    val openURLEvent = OpenURLEvent(parameters)
                    EventBus.getDefault().post(openURLEvent)
                }
            }
        }

        fun refreshReviewFlag() {
            val SAVE_VERSION = "2.23.3"

            // save new version to application data
            val lastVersion = globalStore.string(StoreKeys.SAVE_VERSION, SAVE_VERSION)
            // On first run the stored value defaults to SAVE_VERSION, so nothing is reset. After a
            // version change the review state and counters start over. The resets are written by
            // the saveRootStore call below.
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
                // isWeekEnd is evaluated only when the popup is selectable, so the WEEKEND bit is
                // set only in that case. The counts are checked only when both hold.
                checkReviewFlag()
            }
        }

        private val isWeekEnd: Boolean
            get() {
                // This getter also sets the WEEKEND bit in reviewFlag. With no weekend row it
                // returns false and sets nothing.
                val weekendFlagRow = weekendFlagRow ?: return false

                if (weekendFlagRow.weekendFlag) reviewFlag = reviewFlag or ReviewFlag.WEEKEND.rawValue
                return reviewFlag and ReviewFlag.WEEKEND.rawValue != 0
            }

        fun countLogin() {
            if (isMemberLogin) {
                val countLogin = globalStore.int(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, 0)
                // Counts stop at 100, and the store is saved only when a count changes.
                if (countLogin < 100) {
                    globalStore.set(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, countLogin + 1)
                    saveRootStore()
                }
            }

            if (isDemoLogin) {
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
            // Only sets the value; saving is left to a later saveRootStore call.
            globalStore.set(StoreKeys.REVIEW_POPUP_LOGIN_COUNT, 0)
        }

        fun resetCountLoginForDemoPromotion() {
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
            // The review order count grows for any login; the demo promotion count grows only
            // under a demo login.
            val countOrder = globalStore.int(StoreKeys.REVIEW_POPUP_ORDER_COUNT, 0)
            if (countOrder < 100) {
                globalStore.set(StoreKeys.REVIEW_POPUP_ORDER_COUNT, countOrder + 1)
                saveRootStore()
            }

            if (isDemoLogin) {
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
            val reviewTime: Long? = globalStore.long(StoreKeys.REVIEW_AFTER_TIME)

            val reviewInterval = Env.int("ReviewInterval")
            if (reviewTime != null) {
                // 1000L makes the product a Long, so a large ReviewInterval cannot overflow Int.
                // For example, 86400 becomes 86,400,000.
                if ((NGDate.now() - reviewTime) > (reviewInterval * 1000L)) {
                    reviewFlag = reviewFlag or ReviewFlag.REVIEW_POPUP_TIME.rawValue
                }
            } else {
                // With no stored review time, the time condition counts as met.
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

            // With no row no bits are added. Since the counts stop at 100, a threshold above 100
            // is never met.
            checkReviewFlagRow?.let { row ->
                if (row.isLatestVersion) {
                    reviewFlag = reviewFlag or ReviewFlag.LATEST_VERSION.rawValue
                }
                if (row.orderCount <= orderCount) {
                    reviewFlag = reviewFlag or ReviewFlag.ORDER_COUNT.rawValue
                }
                if (row.loginCount <= loginCount) {
                    reviewFlag = reviewFlag or ReviewFlag.LOGIN_COUNT.rawValue
                }
            }
        }
}
}
