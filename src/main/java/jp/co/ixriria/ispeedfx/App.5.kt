package jp.co.ixriria.ispeedfx

import android.content.ContentResolver
import android.content.Context
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.db.DatabaseViewModel
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.ReviewFlag
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetSubAccountInfo
import jp.co.ixriria.ispeedfx.fxapi.APIGetUnreadCnt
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
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MenuXML
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart

/**
 * Application class. The companion holds process-wide state that every screen reads and writes,
 * and it is cleared only when the process ends.
 */
@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {

    var fromScreenForTradingChart: FromScreenForTradingChart = FromScreenForTradingChart.NONE

    companion object {
        /**
         * lateinit, so it must be assigned before its first read. Reading it earlier throws
         * UninitializedPropertyAccessException. The same applies to database, instance,
         * biometricLockServiceName and globalStore.
         */
        lateinit var context: Context

        lateinit var database: DatabaseViewModel
        var loginAccount: APILogin.Row? = null
        var temporaryLoginAccount : APILogin.Row? = null
        var apiGetAccountInfo : APIGetAccountInfo? = null
        var subAccountInfo: APIGetSubAccountInfo.Row? = null
        var unreadCountRow: APIGetUnreadCnt.Row? = null
        var contentResolver: ContentResolver? = null
        var liveMenu: MenuXML? = null
        var demoMenu: MenuXML? = null
        var visitorMenu: MenuXML? = null
        lateinit var instance: App
        var loginStatus: LoginStatus = LoginStatus.LOGOUT
            set(value) {
                field = value
                when (value) {
                    LoginStatus.LIVE -> API.setApiURLs(Addresses.LIVE_URLS.toMutableMap())
                    LoginStatus.DEMO -> API.setApiURLs(Addresses.DEMO_URLS.toMutableMap())
                    LoginStatus.VISITOR -> API.setApiURLs(Addresses.VISITOR_URLS.toMutableMap())
                    LoginStatus.LOGOUT -> API.setApiURLs(mutableMapOf())
                }
            }

        /**
         * A logged-out user sees the visitor menu. The result stays null until the menu for the
         * current status has been assigned.
         */
        val activeMenu: MenuXML?
            get() = when (loginStatus) {
                LoginStatus.LIVE -> liveMenu
                LoginStatus.DEMO -> demoMenu
                LoginStatus.VISITOR -> visitorMenu
                LoginStatus.LOGOUT -> visitorMenu
            }

        var currentTab: Int? = null

        val skinName: String = ""

        var preferences: Preferences = Preferences()

        // レビュー完了フラグ
        var reviewFlag: Int = 0

        /**
         * Reads are always recomputed from reviewFlag, and a value assigned here is never read
         * back. The result is true only when reviewFlag equals ReviewFlag.ALL's raw value.
         */
        var shouldShowReviewPopup: Boolean = false
            get() = reviewFlag == ReviewFlag.ALL.rawValue

        var displaySize = listOf<Int>()

        var newsReadDeleteDateYMD: Long = 0

        //数値事前通知のデータ保持用
        var now: Long = 0
        var baseDate: Long = 0 // base date

        /**
         * Requires both an account and a LIVE or DEMO status. A VISITOR or LOGOUT status counts as
         * not logged in even if loginAccount is still set.
         */
        val isLogin: Boolean
            get() = loginAccount != null && (loginStatus == LoginStatus.LIVE || loginStatus == LoginStatus.DEMO)

        /**
         * LIVE only. A demo session is excluded here, although isLogin accepts it.
         */
        val isMemberLogin: Boolean
            get() = loginAccount != null && loginStatus == LoginStatus.LIVE

        val isDemoLogin: Boolean
            get() = loginAccount != null && loginStatus == LoginStatus.DEMO

        // 法人口座ログイン中ならtrue
        val isCorporate: Boolean
            get() = loginAccount != null && loginAccount?.accountType == AccountTypeCode.CORPORATION

        // システム接続フラグ
        var systemConnectFlagRow: NGAPIGetSystemConnectFlag.Row? = null


        // マルチバンド表示リストの設定
        var multiBandSettingRows = listOf<BaseRow>()

        // 全通貨残高リスト
        var accountCurrencyBalanceInfo: Map<CurrencyCode, APIGetAccountInfo.CurrencyBalanceRow> = emptyMap()

        // バージョン情報
        var versionInfoRow: NGAPIGetVersionInfo.Row? = null


        var isBootCheckOnly : Boolean = false
        var isBootComplete : Boolean = false
        // 緊急お知らせ情報
        var emergencyInfoRow: NGAPIGetEmergencyInfo.Row? = null


        // 口座情報
        var accountMarginInfo: APIGetAccountInfo.MarginRow? = null
        // 取得時刻
        var accountMarginInfoTime: Long = 0
        //  各種お知らせ未読数情報
        var commonAlertBadgeNumber: Int = 0 // 全未読数
        var rateAlertBadgeNumber: Int = 0 // 為替のお知らせ未読数
        var economicAlertBadgeNumber: Int = 0 // 新発経済指標のお知らせ未読数
        var plAlertBadgeNumber: Int = 0 // 当月顧客損益のお知らせ未読数
        var alertCount: Int = 0 // その他（ヘッダーバッジ用）

        var ratRow : NGAPICheckRAT.Row? = null

        var siteCatalystRow : NGAPICheckSiteCatalyst.Row? = null

        // 平日フラグ
        var weekendFlagRow : NGAPICheckWeekendFlag.Row? = null

        //デモ開始促進
        var checkDemoPromotionFlagRow : NGAPICheckDemoPromotionFlag.Row? = null

        //ストアレビュー表示有無
        var checkReviewFlagRow: NGAPICheckReviewFlag.Row? = null

        // ダウンロード予定用URL
        var downloadRow : NGAPIGetDownloadURL.Row? = null

        // システム情報
        var systemInfoRow : NGAPIGetSystemInfo.Row? = null

        // パスキーあっぴ～る設定
        var passkeyAppealSetting: NGAPIGetPassKeyAppealSetting.Row? = null

        // ログイン情報
        var loginID: String = ""
        var loginTempID: String = ""
        var password: String = ""

        // パスキーログイン状態
        var isPassKeyLogin = false

        var lastUnlockedTime: Long = 0

        var keptPin: String? = null

        var hasPassKey  = false

        var villageOperatorID: String = ""
        var villageOperatorPassword: String = ""

        var TAG: String = App::class.java.simpleName

        // アプリロック処理中フラグ
        var processingAppLock = false
        // 生体認証サービス名
        lateinit var biometricLockServiceName: String

        // Global Variables
        lateinit var globalStore: Store

    }

    override fun onError(api: API, error: String) {
    }

    /**
     * パスキーログイン
     */
    fun passKeyLogin(context: Context, user: String) {
    }

}
