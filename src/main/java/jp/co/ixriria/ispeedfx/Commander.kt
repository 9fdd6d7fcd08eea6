/*
 * Parses short text commands and carries them out across the app, mostly by turning an "open
 * <view> [args]" command into navigation. runCommand splits the string and picks a handler.
 * runOpen first records the view name on App, then, depending on the view, does one of these:
 * posts an OpenEvent on the default EventBus and switches a tab, fills an activity-scoped
 * ViewModel, launches RelayActivity for a RelayTarget, or hands a URL key to App's SSO or browser
 * helpers. App is the shared state holder throughout, so handlers talk to screens through
 * App.viewName, App.viewParameter and App.newOrderType. The relogin handler and the
 * recommend-banner branch feed new commands back into runCommand.
 */
package jp.co.ixriria.ispeedfx

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIResetDemoAccount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.OrderInquiryMode
import jp.co.ixriria.ispeedfx.ng.RELAY_POP_TO_TOP
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart
import org.greenrobot.eventbus.EventBus

/**
 * Stateless singleton: every handler reads and writes App's static state, so calls are expected on
 * the main thread where App.context and the tab UI live.
 */
object Commander {

    // Commands are whitespace-separated: the first word is the command, the rest are its arguments
    fun runCommand(commandString: String, sourceContext: Context? = null) {
        // Splitting on a run of whitespace still leaves empty strings when the input has leading
        // or trailing spaces, hence the filter; for example "  open foo 12 " becomes ["open",
        // "foo", "12"], so the command is "open" and the args are ["foo", "12"].
        val components: List<String> = commandString.split(Regex("\\s+")).filter { it != "" }
        if (components.isEmpty()) return
        val command = components[0]
        // subList is a view over components, not a copy; for a one-word command it is empty, which
        // runOpen treats as nothing to do.
        val args: List<String> = components.subList(1, components.size)
        // Unknown command words match no branch and are ignored silently, since this when has no
        // else.
        when (command) {
            "open" -> {
                runOpen(args, sourceContext)
            }
            "relogin" -> {
                runRelogin()
            }
            "die" -> {
                runDie()
            }
            "showVersion" -> {
                runShowVersion()
            }
            "resetDemoAccount" -> {
                runResetDemoAccount(sourceContext)
            }
        }
    }

    /**
     * Falls back to App.context when no caller context is given, so SSO pages can be requested
     * from code that has no Activity at hand.
     */
    private fun requestSSO(context: Context? = null, urlName: String, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
        App.requestSSO(context ?: App.context, urlName, siteCatalyst, showBrowserMessage, isWebView)
    }

    private fun openURL(urlName: String, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
        App.openURL(urlName, siteCatalyst, showBrowserMessage, isWebView)
    }

    /**
     * Overload used for banner targets whose link arrives as a raw string argument rather than a
     * named URL key.
     */
    private fun openURL(uri: Uri, siteCatalyst: SiteCatalystParameter? = null, showBrowserMessage: Boolean = true, isWebView: Boolean = false) {
        App.openURL(uri, siteCatalyst, showBrowserMessage, isWebView)
    }

    /**
     * Only acts for a demo login with a non-null context; otherwise it returns before any dialog
     * is shown. On confirmation it calls the reset API behind a full-screen progress indicator,
     * then on success logs out and afterwards shows a completion message.
     */
    private fun runResetDemoAccount(context: Context? = null) {
        if (!App.isDemoLogin()) {
            return
        }
        context ?: return
        val title = getLocalized("Confirm")
        val message = getLocalized("MSG_9010")
        // The callback's Boolean is true only when the user confirms; a cancel leaves the account
        // untouched.
        App.showOkCancelMessage(context, title, message) { result ->
            if (result) {
                val api = APIResetDemoAccount()
                App.showFullProgress(context)
                // APIResetDemoAccount is invoked as a function with a three-parameter callback;
                // only the third, an error, decides the outcome, and a null error means success.
                api {
                    _, _, error->
                    error?.let {
                        // The progress overlay is dismissed before the error dialog so the message
                        // is not hidden behind it.
                        App.dismissFullProgress()
                        App.showErrorMessage(context, it)
                    } ?: run {
                        // The message is shown inside the logout callback, so it appears only
                        // after logout has finished.
                        App.instance.logout {
                            App.showMessage(context, "", getLocalized("MSG_1305"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Kills the app's own process immediately; no lifecycle callbacks or pending saves run
     * afterwards.
     */
    private fun runDie() {
        val pid = android.os.Process.myPid()
        android.os.Process.killProcess(pid)
    }

    private fun runShowVersion() {
        run {
            throw NotImplementedError()
        }
    }

    /**
     * Opening the login view is deferred to logout's completion callback, so the login screen
     * never appears while the old session is still being torn down.
     */
    private fun runRelogin() {
        App.instance.logout {
            runCommand("open ${NGFXViews.login}")
        }
    }

    /**
     * Up to three optional words after the view name are read as arg1..arg3; getOrNull yields null
     * for any that are absent, so "open foo" leaves all three null.
     */
    private fun runOpen(args: List<String>, sourceContext: Context?) {
        if (args.isEmpty()) return
        val viewName = args[0]
        val arg1 = args.getOrNull(1)
        val arg2 = args.getOrNull(2)
        val arg3 = args.getOrNull(3)

        // These three lines run before the view is recognised, so even an unknown view name
        // dismisses the menu and overwrites App.viewName; branches that return early later keep
        // these side effects.
        App.dismissMenu()
        App.viewName = viewName
        App.isChartTapMenuDialogOpen = false

        // Market sub-views share the market tab: the OpenEvent tells the subscriber which sub-view
        // to show, then the tab is selected.
        if (viewName == NGFXViews.marketSimple ||
            viewName == NGFXViews.marketDetail ||
            viewName == NGFXViews.marketSwapMargin ||
            viewName == NGFXViews.marketNews ||
            viewName == NGFXViews.economicIndicators ||
            viewName == NGFXViews.buySellRatio ){
                EventBus.getDefault().post(OpenEvent(viewName))
                App.selectTab(NGFXViews.market)
        } else if (viewName == NGFXViews.priceDistribution) {
            // A non-numeric or missing arg1 stores null, which overwrites any earlier
            // App.viewParameter rather than keeping it.
            App.viewParameter = arg1?.toIntOrNull()
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.PRICE_DISTRIBUTION)
            EventBus.getDefault().post(OpenEvent(viewName))
            // The relay screen is launched only from an Activity context; with any other context
            // the OpenEvent is still posted but nothing opens.
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.multiChartList || viewName == NGFXViews.multiChartPager || viewName == NGFXViews.chartForm) {
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.chart)
        } else if (viewName == NGFXViews.singleChart) {
            // The ViewModel is scoped to the activity held in App.context, so the chart screen
            // inside it receives the same instance. If App.context is not a FragmentActivity the
            // command stops here, after the menu and view name were already changed.
            val activity = App.context as? FragmentActivity ?: return
            val model = ViewModelProviders.of(activity).get(SingleChartModel::class.java)
            // Each argument is applied only when it parses: "open X 5 foo" sets currencyPairCode
            // to 5 and changes period only if Period.init("foo") returns non-null, leaving bidAsk
            // unchanged. The model is updated before the tab switch and the event, so observers of
            // either already see the new values.
            arg1?.toIntOrNull()?.let { model.currencyPairCode = it }
            Period.init(arg2)?.let { model.period = it }
            BidAsk.init(arg3)?.let { model.bidAsk = it }
            App.selectTab(NGFXViews.chart)
            EventBus.getDefault().post(OpenEvent(viewName))
        } else if (viewName == NGFXViews.asSpeed) {
            val activity = App.context as? FragmentActivity ?: return
            val model = ViewModelProviders.of(activity).get(ASSpeedModel::class.java)
            arg1?.toIntOrNull()?.let { model.currencyPairCode = it }
            Period.init(arg2)?.let { model.period = it }
            BidAsk.init(arg3)?.let { model.bidAsk = it }
            App.selectTab(NGFXViews.order)
            EventBus.getDefault().post(OpenEvent(viewName))
        } else if (viewName == NGFXViews.circleMeter) {
            val activity = App.context as? FragmentActivity ?: return
            val model = ViewModelProviders.of(activity).get(ASSpeedModel::class.java)
            arg1?.toIntOrNull()?.let { model.currencyPairCode = it }
            Period.init(arg2)?.let { model.period = it }
            BidAsk.init(arg3)?.let { model.bidAsk = it }
            App.selectTab(NGFXViews.order)
            EventBus.getDefault().post(OpenEvent(viewName))
        } else if (viewName == NGFXViews.trChart) {
            val activity = App.context as? FragmentActivity ?: return
            // Which model receives the arguments depends on the screen the trading chart was
            // opened from. The when must yield a common type that declares currencyPairCode,
            // period and bidAsk for the assignments below to compile.
            val model = when (App.instance.fromScreenForTradingChart) {
                FromScreenForTradingChart.AS_SPEED -> ViewModelProviders.of(activity).get(ASSpeedModel::class.java)
                else -> ViewModelProviders.of(activity).get(SingleChartModel::class.java)
            }
            arg1?.toIntOrNull()?.let { model.currencyPairCode = it }
            Period.init(arg2)?.let { model.period = it }
            BidAsk.init(arg3)?.let { model.bidAsk = it }
            App.selectTab(NGFXViews.trChart)
            EventBus.getDefault().post(OpenEvent(viewName))
        } else if (viewName == NGFXViews.newOrder || viewName == NGFXViews.newStreaming) {
            // For plain new orders and streaming, the parameter is just the optional numeric arg1.
            App.viewParameter = arg1?.toIntOrNull()
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.order)
        } else if (viewName == NGFXViews.asStreaming || viewName == NGFXViews.newLO || viewName == NGFXViews.newIFD || viewName == NGFXViews.newOCO || viewName == NGFXViews.newIFO){
            // App.newOrderType keeps the requested order view name so the order tab knows which
            // order form to show; arg1 still goes to App.viewParameter.
            App.viewParameter = arg1?.toIntOrNull()
            App.newOrderType = viewName
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.order)
        } else if (viewName == NGFXViews.positionSummary || viewName == NGFXViews.positionInquiry || viewName == NGFXViews.orderInquiry || viewName == NGFXViews.contractInquiry) {
            // Inquiry views get a two-element array, [arg1 as Int or null,
            // BuySellCode.fromCodeString(arg2)]. Receivers must unpack that shape rather than a
            // bare Int.
            App.viewParameter = arrayOf(arg1?.toIntOrNull(), BuySellCode.fromCodeString(arg2))
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.inquiry)
        } else if (viewName == NGFXViews.correctCancelOrder) {
            // Correct/cancel is not its own screen: the order inquiry is opened in EDITABLE mode,
            // and both App.viewName and the posted event name the order inquiry instead of the
            // requested view.
            App.viewName = NGFXViews.orderInquiry
            App.viewParameter = arrayOf(OrderInquiryMode.EDITABLE)
            EventBus.getDefault().post(OpenEvent(NGFXViews.orderInquiry))
            App.selectTab(NGFXViews.inquiry)
        } else if (viewName == NGFXViews.settlementOrder) {
            // App.viewName points at the position inquiry, while the event still carries the
            // settlement-order name so its subscriber can tell the two apart.
            App.viewName = NGFXViews.positionInquiry
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.inquiry)
        } else if (viewName == NGFXViews.allSettlementOrder) {
            App.viewParameter = arg1?.toIntOrNull()
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.ALL_SETTLEMENT)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.selectAllSettlementOrder) {
            App.viewParameter = arg1?.toIntOrNull()
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.SELECT_ALL_SETTLEMENT)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.selectSettlementOrder) {
            App.viewParameter = arg1?.toIntOrNull()
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.SELECT_SETTLEMENT)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.account || viewName == NGFXViews.plInfo) {
            EventBus.getDefault().post(OpenEvent(viewName))
            App.selectTab(NGFXViews.account)
        } else if (viewName == NGFXViews.withdrawalTransfer) {
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.WITHDRAW_TRANSFER)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.myNumber) {
            // Checks run in order: a device flagged by App.isAmazonDevice is refused first, then
            // one without a camera, and only then is login considered.
            if (App.isAmazonDevice){
                App.showErrorMessage(App.context, getLocalized("myNumberAmazonAppErrorMessage"))
                return
            }
            // android.hardware.Camera reports how many cameras the device has, so zero means the
            // registration flow cannot proceed.
            if (Camera.getNumberOfCameras() <= 0) {
                App.showErrorMessage(App.context, getLocalized("myNumberCameraNoDeviceErrorMessage"))
                return
            }
            // Logged-in users go straight to the SSO page with the browser notice suppressed;
            // anyone else is asked to log in first.
            if (App.isLogin()) {
                requestSSO(sourceContext ?: App.context, "MyNumberRegistration", SiteCatalystParameter("mynumber", "mynumber"), showBrowserMessage = false)
            } else {
                App.showLoginDialog()
            }
        } else if (viewName == NGFXViews.bankAccount) {
            requestSSO(sourceContext ?: App.context, "BankAccount")
        } else if (viewName == NGFXViews.login) {
            EventBus.getDefault().post(OpenEvent(viewName))
            val activity = App.context as? MainActivity
            activity?.showLogin()
        } else if (viewName == NGFXViews.alertSetting || viewName == NGFXViews.alertStatus || viewName == NGFXViews.alertList) {
            val context = sourceContext ?: App.context
            // The alert branches need an AppCompatActivity for its supportFragmentManager; with
            // any other context they return before posting the event.
            if (context !is AppCompatActivity) return
            EventBus.getDefault().post(OpenEvent(viewName))
            // checkPromotionPopup is passed the fragment manager and gates the launch: when it
            // returns false the event has already been posted but no screen is started.
            if (App.instance.checkPromotionPopup(context.supportFragmentManager)) {
                val intent = RelayActivity.createIntent(context, RelayTarget.ALERT)
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.economicAlertSetting || viewName == NGFXViews.economicAlertStatus) {
            val context = sourceContext ?: App.context
            if (context !is AppCompatActivity) return
            EventBus.getDefault().post(OpenEvent(viewName))
            if (App.instance.checkPromotionPopup(context.supportFragmentManager)) {
                val intent = RelayActivity.createIntent(context, RelayTarget.ECONOMIC_CALENDAR_NOTIFY_SETTING)
                // These two alert-setting relays use RELAY_POP_TO_TOP as the request code instead
                // of 0, which lets the caller's result handler treat their return differently.
                context.startActivityForResult(intent, RELAY_POP_TO_TOP)
            }
        } else if (viewName == NGFXViews.plAlertSetting || viewName == NGFXViews.plAlertStatus) {
            val context = sourceContext ?: App.context
            if (context !is AppCompatActivity) return
            EventBus.getDefault().post(OpenEvent(viewName))
            if (App.instance.checkPromotionPopup(context.supportFragmentManager)) {
                val intent = RelayActivity.createIntent(context, RelayTarget.PROFIT_AND_LOSS_NOTIFY_SETTING)
                context.startActivityForResult(intent, RELAY_POP_TO_TOP)
            }
        } else if (viewName == NGFXViews.notice) {
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.NOTICE)
            EventBus.getDefault().post(OpenEvent(viewName))
            // The notice relay is started with startActivity and no Activity check, so no result
            // is delivered back to the caller.
            context.startActivity(intent)
        } else if (viewName == NGFXViews.asStreamingSetting) {
            requestSSO(sourceContext ?: App.context, "ASStreamingSetting", isWebView = true)
        } else if (viewName == NGFXViews.mailNotifySetting) {
            requestSSO(sourceContext ?: App.context, "MailNotifySetting", isWebView = true)
        } else if (viewName == NGFXViews.quantitySlippageSetting) {
            requestSSO(sourceContext ?: App.context, "SlippageSetting", isWebView = true)
        } else if (viewName == NGFXViews.leverageSetting) {
            requestSSO(sourceContext ?: App.context, "LeverageSetting", isWebView = true)
        } else if (viewName == NGFXViews.demoAccountChange) {
            requestSSO(sourceContext ?: App.context, "AccountChange", isWebView = true)
        } else if (viewName == NGFXViews.transfer) {
            requestSSO(sourceContext ?: App.context, "MarginTransfer", isWebView = true)
        } else if (viewName == NGFXViews.binaryOptions) {
            // Members get an SSO session; demo users and visitors get plain URLs under different
            // keys, chosen in that order of checks.
            if (App.isMemberLogin()){
                requestSSO(sourceContext ?: App.context, "BinaryOptions", showBrowserMessage = false)
            } else if (App.isDemoLogin()) {
                openURL("BinaryOptionsDemo", showBrowserMessage = false)
            } else {
                openURL("BinaryOptionsVisitor", showBrowserMessage = false)
            }
        } else if (viewName == NGFXViews.howToUse) {
            openURL("HowToUse", showBrowserMessage = false)
        } else if (viewName == NGFXViews.aboutUs) {
            openURL("CompanyOutline", showBrowserMessage = false)
        } else if (viewName == NGFXViews.risk) {
            openURL("Risk", showBrowserMessage = false)
        } else if (viewName == NGFXViews.marginHistory) {
            requestSSO(sourceContext ?: App.context, "MarginHistory")
        } else if (viewName == NGFXViews.depositToFX) {
            requestSSO(sourceContext ?: App.context, "DepositToFX", SiteCatalystParameter("menu:settlement:fx_deposit", "menu"))
        } else if (viewName == NGFXViews.withdrawalToRakutenBank) {
            requestSSO(sourceContext ?: App.context, "WithdrawalToRakutenBank", SiteCatalystParameter("menu:settlement:fx_rakuraku_withdraw", "menu"))
        } else if (viewName == NGFXViews.withdrawalToMizuhoBank) {
            requestSSO(sourceContext ?: App.context, "WithdrawalToMizuhoBank", SiteCatalystParameter("menu:settlement:fx_mizuho_rakuraku_withdraw", "menu"))
        } else if (viewName == NGFXViews.withdrawalToOtherBank) {
            requestSSO(sourceContext ?: App.context, "WithdrawalToOtherBank", SiteCatalystParameter("menu:settlement:fx_normal_withdraw", "menu"))
        } else if (viewName == NGFXViews.conversionSetting) {
            requestSSO(sourceContext ?: App.context, "ConversionSetting")
        } else if (viewName == NGFXViews.pcWeb) {
            requestSSO(sourceContext ?: App.context, "PCSite", showBrowserMessage = false)
        } else if (viewName == NGFXViews.smartphoneWeb) {
            // Either a real or a demo login selects the logged-in URL key; only users with neither
            // get the visitor key.
            if (App.isLogin() || App.isDemoLogin()) {
                openURL("SmartphoneURL", showBrowserMessage = false)
            } else {
                openURL("SmartphoneURLVisitor", showBrowserMessage = false)
            }
        } else if (viewName == NGFXViews.ispeedKabu) {
            // The device check only selects which URL keys are looked up; the dialog text and
            // title are the same on both paths.
            if (App.isAmazonDevice) {
                val message = getLocalized("MSG_1604")
                val title = getLocalized("MSG_1601")
                val uri = App.instance.getURL("iSPEEDKabuAppURLAmazon")!!
                val storeUri = App.instance.getURL("iSPEEDKabuStoreAmazon")!!
                // openExternalApp receives both the app's own URI and a store URI alongside the
                // dialog text.
                App.openExternalApp(message, title, uri, storeUri)
            } else {
                val message = getLocalized("MSG_1604")
                val title = getLocalized("MSG_1601")
                val uri = App.instance.getURL("iSPEEDKabuAppURLAndroid")!!
                val storeUri = App.instance.getURL("iSPEEDKabuStoreAndroid")!!
                App.openExternalApp(message, title, uri, storeUri)
            }
        } else if (viewName == NGFXViews.ispeedFop) {
            if (App.isAmazonDevice) {
                val message = getLocalized("MSG_1605")
                val title = getLocalized("MSG_1602")
                val uri = App.instance.getURL("iSPEEDFopAppURLAmazon")!!
                val storeUri = App.instance.getURL("iSPEEDFopStoreAmazon")!!
                App.openExternalApp(message, title, uri, storeUri)
            } else {
                val message = getLocalized("MSG_1605")
                val title = getLocalized("MSG_1602")
                val uri = App.instance.getURL("iSPEEDFopAppURLAndroid")!!
                val storeUri = App.instance.getURL("iSPEEDFopStoreAndroid")!!
                App.openExternalApp(message, title, uri, storeUri)
            }
        } else if (viewName == NGFXViews.igrow) {
            // Unlike the two apps above, this one has a single set of keys for every device.
            val message = getLocalized("MSG_1607")
            val title = getLocalized("MSG_1606")
            val uri = App.instance.getURL("iGrowAppURLAndroid")!!
            val storeUri = App.instance.getURL("iGrowStoreAndroid")!!
            App.openExternalApp(message, title, uri, storeUri)
        } else if (viewName == NGFXViews.privacyPolicy) {
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.POLICY)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.privacyPolicyWeb) {
            openURL("PrivacyPolicy", showBrowserMessage = false)
        } else if (viewName == NGFXViews.youtubePolicyWeb) {
            openURL("YoutubePolicy", showBrowserMessage = false)
        } else if (viewName == NGFXViews.termsAndConditions) {
            openURL("TermsAndConditions", showBrowserMessage = false)
        } else if (viewName == NGFXViews.closeAccount) {
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.closeAccount)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.closeAccountAboutWeb) {
            openURL("CloseAccountAbout", showBrowserMessage = false)
        } else if (viewName == NGFXViews.closeAccountWeb) {
            requestSSO(sourceContext ?: App.context, "CloseAccount", SiteCatalystParameter("menubutton:web:account.cancel", "menubutton"), showBrowserMessage = false)
        } else if (viewName == NGFXViews.closeFXAccountWeb) {
            requestSSO(sourceContext ?: App.context, "CloseFXAccount", SiteCatalystParameter("menubutton:web:fxaccount.cancel", "menubutton"), showBrowserMessage = false)
        } else if (viewName == NGFXViews.edda_fast_deposit_hk) {
            requestSSO(sourceContext ?: App.context, "eDDAFastDeposit")
        } else if (viewName == NGFXViews.deposit_hk) {
            requestSSO(sourceContext ?: App.context, "FundDeposit")
        } else if (viewName == NGFXViews.withdrawal_hk) {
            requestSSO(sourceContext ?: App.context, "WithdrawalFundTransfer")
        } else if (viewName == NGFXViews.info_change_hk) {
            requestSSO(sourceContext ?: App.context, "ChangeOfClientInfo")
        } else if (viewName == NGFXViews.report_hk) {
            requestSSO(sourceContext ?: App.context, "AccountReport")
        } else if (viewName == NGFXViews.menuBanner) {
            // The banner's link comes from arg1 and is parsed as given, then opened with the
            // default browser-message behaviour.
            val uri = Uri.parse(arg1)
            openURL(uri)
        } else if (viewName == NGFXViews.demoPromotion) {
            val uri = Uri.parse(arg1)
            openURL(uri)
        } else if (viewName == NGFXViews.passKeyAppeal) {
            val uri = Uri.parse(arg1)
            openURL(uri)
        } else if (viewName == NGFXViews.recommendBanner) {
            // Only the "show_orderchart" action is recognised; any other arg1 does nothing beyond
            // the view-name bookkeeping done at the top.
            if (arg1 == "show_orderchart") {
                // Re-enters runCommand, so the trading-chart open runs in full, including the menu
                // dismissal and App.viewName update. The tracking call below therefore fires after
                // the chart has been requested.
                runCommand("open ${NGFXViews.trChart}")
                SiteCatalyst.shared.track("menu:trchart_banner", "menu")
            }

        } else if (viewName == NGFXViews.customizeTab) {
            val context = sourceContext ?: App.context
            val intent = RelayActivity.createIntent(context, RelayTarget.CUSTOMIZE_TAB)
            EventBus.getDefault().post(OpenEvent(viewName))
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            }
        } else if (viewName == NGFXViews.trChartUserGuideWeb) {
            // The only named-URL open here that keeps the default showBrowserMessage.
            openURL("TrChartUserGuide")
        } else if (viewName == NGFXViews.mt4PasswordIssue) {
            requestSSO(sourceContext ?: App.context, "MT4PasswordIssue", showBrowserMessage = false)
        }
    }
}
