package jp.co.ixriria.ispeedfx

import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ProcessLifecycleOwner
import dagger.hilt.android.HiltAndroidApp
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import jp.co.ixriria.ispeedfx.applock.AppLockActivity
import jp.co.ixriria.ispeedfx.applock.LockFragmentMode
import jp.co.ixriria.ispeedfx.auth.RiskBasedAuthHelper
import jp.co.ixriria.ispeedfx.db.DatabaseViewModel
import jp.co.ixriria.ispeedfx.def.MyPageDef
import jp.co.ixriria.ispeedfx.dialogs.TransactionLineInfoDialog
import jp.co.ixriria.ispeedfx.foundation.Pixel
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetSubAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckDemoPromotionFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckRAT
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckReviewFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckWeekendFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetEmergencyInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPassKeyAppealSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemConnectFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode
import jp.co.ixriria.ispeedfx.mypage.MyPageOnePageFragment
import jp.co.ixriria.ispeedfx.ng.AppLock
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MenuXML
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.v2.V2Upgrade
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.util.EmojiAuthHelper
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart
import jp.co.ixriria.ispeedfx.webview.EmojiAuthActivityReferences
import jp.co.ixriria.ispeedfx.webview.RiskBasedActivityReferences

@HiltAndroidApp
class App() : Hilt_App(), APIInvokerListener {

    private var accountInfoInvokeID = 0
    private var logoutInvokeID = 0
    private var baseDateInvokeID = 0
    private var loginInvokeID = 0
    private var custParameterInvokeID = 0
    private var symbolListInvokeID = 0
    private var unreadCntInvokeID = 0
    private var subAccountInfoInvokeID = 0

    private var importantNoticeDialogInstance: Dialog? = null
    private var isFraudAlertSDKInitializeWithSucceed = false
    private var isImportantNoticeDialogShow = false
    private var isUnlocking = false
    private var listenerID = 0
    private var soundID = 0
    private var soundPool: SoundPool? = null

    private val riskBasedAuthHelper = RiskBasedAuthHelper()
    private val riskBasedActivityReferences = RiskBasedActivityReferences()

    private val emojiAuthHelper = EmojiAuthHelper() // 絵文字認証ヘルパーラッパークラス
    private val emojiAuthActivityReferences = EmojiAuthActivityReferences()

    private var fromScreenForTradingChart : FromScreenForTradingChart = FromScreenForTradingChart.NONE

    //region 絵文字認証WebView用メソッド
    /**
     * 絵文字認証のWebView表示値書き換え
     */
    fun setEmojiAuthWebViewFinished() {
        emojiAuthHelper.setIsShowEmojiAuth(false)
    }
    //endregion 絵文字認証WebView用メソッド

    override fun onCreate(){
        super.onCreate()

        // MARK: [ライフサイクル] App起動、アプリがフォアグラウンドかバックグランドかを判別
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleHandler())

        // This must be set before preparePreference(), because V2Upgrade.run reads the lateinit
        // instance and would throw if it were unset.
        instance = this

        // The literal "release" contains neither "amazon" nor "village", so both flags are false
        // after these lines, and showApplicationLock takes the normal lock path.
        isAmazonDevice =  "release"
            .contains("amazon")
        isVillage = "release"
            .contains("village")

        "amazon=$isAmazonDevice village=$isVillage".log()

        //pref

        preferences.liveAccount.serviceName = liveServiceName
        preferences.demoAccount.serviceName = demoServiceName
        preferences.patternLock.serviceName = patternLockServiceName

        Pixel.density = resources.displayMetrics.density

        // Store.init has to run before Store.shared is read and before globalStore is used for the
        // sound setting.
        Store.init(this, "NGFX")
        globalStore = Store.shared
        Logic.initLanguage(this)

        // preparePreference() runs before restore(), so the upgrade and template saving happen
        // before preferences are restored.
        preparePreference()
        preferences.restore()

        // Every new process starts logged out, whatever was restored above.
        loginStatus = LoginStatus.VISITOR

        setup()

        //Cookie

        val cookieManager = CookieManager()
        // Only the host that set a cookie may receive it back; making this the default applies it
        // to the whole process.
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
        // A stored "none" leaves soundPool null, so playSound() does nothing.
        setSoundFile(soundFile)

        //Database

        database = DatabaseViewModel(this)
    }

    /**
     * Android does not call onTerminate on production devices, so this release is not a reliable
     * cleanup point.
     */
    override fun onTerminate() {
        super.onTerminate()

        soundPool?.release()
        soundPool = null
    }

    fun setRiskBasedWebViewFinished(memberSessionId: String?, isLoginRB: Boolean? = null) {
        riskBasedAuthHelper.clearWebViewInfo(memberSessionId, isLoginRB)
    }

    // ブートチェック開始
    fun boot(isBootCheckOnly: Boolean = false) {

        (Companion.context as? MainActivity)?.boot()

        Companion.isBootCheckOnly = isBootCheckOnly
    }

    fun preparePreference() {
        // Mode 0 is Context.MODE_PRIVATE.
        val shared = (getSharedPreferences("id", 0)
            )
        // This block runs whenever "uuid" is missing from the "id" file; nothing shown here writes
        // that key.
        if (!shared.contains("uuid")) {

            V2Upgrade.run(instance)
            for (pair in MyPageDef.TEMPLATES)
                MyPageOnePageFragment.save(pair)

        }

    }

    private fun setup(){
        if(API.isOffline()){
            Symbols.setupDummy()
        }

        // The guard keeps a second setup() call from registering this listener twice with
        // APIInvoker.
        if(listenerID <= 0)
            listenerID = APIInvoker.shared.addListener(this)

        Skin.updateSkin()
    }

    fun setSoundFile(fileName:String){
        // Only one pool exists at a time; the old one is released before a new sound is chosen.
        if(soundPool != null){
            soundPool?.release()
            soundPool = null
        }

        if(fileName == "none") return
        // Only the base name is kept, e.g. "chime.mp3" becomes "chime".
        val sp = fileName.split(".")

        // Because the name carries a "raw/" type prefix, the lookup searches raw resources and the
        // "string" default type is ignored.
        val soundRedID = resources.getIdentifier("raw/" + sp[0], "string", packageName)

        // The pool is built before the missing-resource check, so an unknown name leaves an empty
        // pool rather than null.
        soundPool = SoundPool.Builder().build()

        if(soundRedID == 0){
            "resource file not found: ${fileName}".log()
            return
        }

        // The returned sample ID is not stored; playSound relies on this being the pool's only
        // load.
        soundPool?.load(applicationContext, soundRedID, 0)
    }

    fun playSound(){
        // soundID is never assigned here, so this plays sample ID 1, the first sample loaded into
        // a fresh pool. It plays once (loop 0) at full volume and normal rate.
        soundPool?.play(soundID + 1, 1.0f, 1.0f, 0, 0, 1f)
    }

    fun applicationLock() {
        showApplicationLock(true)
    }

    fun showApplicationLock(isBoot:Boolean){
        // lastUnlockedTime starts at 0, so on first use passed is the whole epoch time and always
        // exceeds span.
        val passed = System.currentTimeMillis() - lastUnlockedTime
        // 1000 × 60 × 30 = 1,800,000 ms.
        val span = 1000 * 60 * 30 // 30分

        val lockMode = if(isVillage) AppLock.NONE else preferences.appLock

        // Village builds never show an app lock. They show the operator login on boot only and
        // skip the review-flag refresh.
        if(isVillage){
            if(isBoot) showVillageOperatorLogin()
            return
        }

        if(lockMode == AppLock.BIOMETRICS || lockMode == AppLock.PATTERN){

            // The lock appears only after 30 minutes without an unlock. For example, an unlock 29
            // minutes ago skips it.
            if(span <= passed) {
                val intent =
                    Intent(
                        context,
                        AppLockActivity::class.java
                    )
                // The lock screen opens in input mode.
                intent.putExtra("mode", LockFragmentMode.INPUT.code)
                intent.putExtra("needNotification", true)
                (Companion.context as? MainActivity)?.startActivityForResult(
                    intent,
                    BOOT_APPLOCK_REQUEST_CODE
                )
                // Returning here skips refreshReviewFlag while the lock screen is launched.
                return
            }
        }

        // The review flag is refreshed only on boot, and only when no lock screen was launched.
        if(isBoot) {
            refreshReviewFlag()
        }
    }

    private fun showVillageOperatorLogin(){
        val fragment = VillageLoginFragment()
        // The operator cannot dismiss the login with back or an outside tap.
        fragment.isCancelable = false

        val rootView = (Companion.context as? MainActivity)?.rootView

        rootView?.let {
            rootView.showDialog(fragment, "village")
        }
    }

    companion object {
        const val ACCOUNT_INFO_1 = 0
        const val ACCOUNT_INFO_2 = 1
        const val BANNER_OR_MARKET_ROW = 2

        lateinit var instance: App
        lateinit var context: Context
        lateinit var database: DatabaseViewModel
        lateinit var globalStore: Store

        const val isLogging = false

        var isBootComplete = false
        var isBootCheckOnly = false
        var isVillage = false
        var isAmazonDevice = false
        const val liveServiceName = "RakutenFX"
        const val demoServiceName = "RakutenFXDemo"
        const val patternLockServiceName = "iSPEEDFX_PatternLock"
        lateinit var biometricLockServiceName: String

        lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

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
        var correctionIFDNewRate: Double? = null
        var correctionIFDSettlementRate: Double? = null
        var correctionIFONewRate: Double? = null
        var correctionIFOSettlementRate1: Double? = null
        var correctionIFOSettlementRate2: Double? = null
        var correctionLeaveOrderRate: Double? = null
        var correctionOCORate1: Double? = null
        var correctionOCORate2: Double? = null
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
        var isLoginDialogShow = false
        var isPassKeyLogin = false
        var isViewedASSpeedAttentionDialog = false
        var isViewedASStreamingAttentionDialog = false
        var keptPin: String? = null
        var lastUnlockedTime = 0L
        var liveMenu: MenuXML? = null
        var loginAccount: APILogin.Row? = null
        var multiChartListPosition: Int? = null
        var multiChartListPositionTemp: Int? = null
        var multiChartPagePosition: Int? = null
        var multiChartPagePositionTemp: Int? = null
        var newsReadDeleteDateYMD = 0L
        var orderData: Order? = null
        var passkeyAppealSetting: NGAPIGetPassKeyAppealSetting.Row? = null
        var plAlertBadgeNumber = 0
        var processingAppLock = false
        var progressDialog: Dialog? = null
        var ratRow: NGAPICheckRAT.Row? = null
        var rateAlertBadgeNumber = 0
        var reviewFlag = 0
        var rowNetAssetsLabel: TextView? = null
        var rowOrderLevelColor: LinearLayout? = null
        var rowOrderLevelColorText: TextView? = null
        var rowOrderLevelLabel: TextView? = null
        var rowOrderPowerLabel: TextView? = null
        var rowPlTotalTheDayLabel: TextView? = null
        var rowSwapPLTotalTheDayLabel: TextView? = null
        var rowValuationPLTotalLabel: TextView? = null
        var selectSettlementSegmentedIndex = 0
        var selectSettlementTempData: Map<Int, Any>? = null
        var shouldShowReviewPopup = false
        var showLoginStart = false
        var singleChartHoldY0 = 0.0
        var singleChartHoldY1 = 0.0
        var siteCatalystRow: NGAPICheckSiteCatalyst.Row? = null
        var subAccountInfo: APIGetSubAccountInfo.Row? = null
        var systemConnectFlagRow: NGAPIGetSystemConnectFlag.Row? = null
        var systemInfoRow: NGAPIGetSystemInfo.Row? = null
        var temporaryLoginAccount: APILogin.Row? = null
        var transactionLineInfoDialog: TransactionLineInfoDialog? = null
        var unreadCountRow: APIGetUnreadCnt.Row? = null
        var v2MarketData: List<Pair<Int, Boolean>>? = null
        var versionInfoRow: NGAPIGetVersionInfo.Row? = null
        var viewParameter: Any? = null
        var visitorMenu: MenuXML? = null
        var weekendFlagRow: NGAPICheckWeekendFlag.Row? = null

        var displaySize: MutableList<Int> = mutableListOf()
        var now: Long = NGDate.now()
        var baseDate: Long = NGDate.now()
        var preferences = Preferences()
        var multiBandSettingRows: List<BaseRow> = mutableListOf()
        var accountCurrencyBalanceInfo: MutableMap<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow> = mutableMapOf()
        var loginID = ""
        var loginTempID = ""
        var password = ""
        var villageOperatorID = ""
        var villageOperatorPassword = ""
        var TAG = "App"
        var loginStatus: LoginStatus = LoginStatus.VISITOR
        private val skinName = "Classic"
        var viewName = ""
        var webViewParameter = ""
        var riskBasedWebViewParameter = ""
        var emojiAuthWebViewParameter = ""
        var isOrderLocked = true
        var isMemberMenuBannerExists = true
        var isDemoMenuBannerExists = true
        var isVisitorMenuBannerExists = true
        var isRecommendBannerExists = true
        var orderParams: MutableMap<String, OrderParam> = mutableMapOf()
        var savedOrderForm = OrderForm()
        var newOrderType = ""
        var URLs: Map<String, String> = emptyMap()
        var singleChartPriceAxisAutoAdjust = true
        var asSpeedPriceAxisAutoAdjust = true
        var myPageFragments: MutableMap<Int, MyPageOnePageFragment> = mutableMapOf()
        /**
         * Passed to startActivityForResult for the boot app-lock screen.
         */
        private val BOOT_APPLOCK_REQUEST_CODE = 9
        var my_number_row = 5
        var account_row = 8
        var banner_or_campaign_row = 6
        var bo_open_account = 9
    }

}
