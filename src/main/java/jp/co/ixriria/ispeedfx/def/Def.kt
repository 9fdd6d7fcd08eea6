/*
 * Collects app-wide defaults: language codes, book types, decimal scales, chart bar counts, the
 * tab table, chart screens, default multichart symbols, price colors and menu item lists. Menu
 * items are pairs of a key string and a lambda. The lambdas run only when invoked, so App.URLs is
 * read when an item is chosen, not when Def is first loaded. BOOK_CCY_NAME likewise reads the
 * preferences on each access rather than caching a value.
 */
package jp.co.ixriria.ispeedfx.def

import android.net.Uri
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.SSODef
import jp.co.ixriria.ispeedfx.foundation.TabDef
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.ng.NGFXViews

/**
 * アプリケーション全体で使用するデフォルト値を定義します。
 *
 */
object Def {
    /**
     * These codes are paired with their display names in LANGUAGES.
     */
    const val ENGLISH = "EN"
    const val TRADITIONAL_CHINESE = "zh-TW"
    const val SIMPLIFIED_CHINESE = "zh-CN"

    // BookType
    const val BOOK_TYPE_USD = "USD"
    /**
     * Addresses.SOCKET_APIURL compares the stored book type with this value to choose the HKD
     * socket key.
     */
    const val BOOK_TYPE_HKD = "HKD"
    // 換算通貨の小数桁数
    const val CONV_CCY_SCALE = 2

    // 口座通貨の小数桁数
    const val BOOK_CCY_SCALE = 2

    // 基本足の初期取得本数
    const val NUMBER_OF_BASIC_PERIODS_INITIAL_BARS = 600
    // ティックチャートの初期取得本数
    const val NUMBER_OF_TICK_INITIAL_BARS = 50

    // 証拠金情報の更新間隔
    const val MARGIN_INFO_UPDATE_INTERVAL = 5

    // レバレッジの単位
    const val LEVERAGE_UNIT = " :1"

    const val MYAPP_STORE_URL = "market://details?id=example.fxapp"

    /**
     * Evaluates to 1800.
     */
    const val APP_LOCK_INTERVAL = 30 * 60

    // トレンドライン新機能ON/OFFフラグ
    const val TREND_LINE_V2_ENABLE = true

    /** SSO対象の遷移先を設定 */
    val SSO_MAP = mapOf(
        "MarginHistory" to SSODef.NewFX(false),
        "MarginList" to SSODef.NewFX(false),
        "ASStreamingSetting" to SSODef.NewFX(false),
        "SlippageSetting" to SSODef.NewFX(false),
        "LeverageSetting" to SSODef.NewFX(false),
        "PasswordSetting" to SSODef.NewFX(false),
        "DemoEmailPhoneSetting" to SSODef.NewFX(false),

        "eDDAFastDeposit" to SSODef.RSHKClientPortal(false),
        "FundDeposit" to SSODef.NewFX(false),
        "WithdrawalFundTransfer" to SSODef.NewFX(false),
        "ChangeOfClientInfo" to SSODef.NewFX(false),
        "AccountReport" to SSODef.NewFX(false),
        "SessionTimeoutSetting" to SSODef.NewFX(false))

    /** タブの定義 */
    val TABS = mapOf(
            "102" to TabDef(R.drawable.btn_tab_multichart,	R.string.tab_chart, "chart"),
            "105" to TabDef(R.drawable.btn_tab_account,R.string.tab_account, "account", true),
            "199" to TabDef(R.drawable.btn_tab_menu,R.string.tab_menu, "menu"),
            "101" to TabDef(R.drawable.btn_tab_market, R.string.tab_market, "market"),
            "104" to TabDef(R.drawable.btn_tab_inquiry,R.string.tab_inquiry, "inquiry", true),
            "100" to TabDef(R.drawable.btn_tab_mypage, R.string.tab_mypage, "myPage"),
            "103" to TabDef(R.drawable.btn_tab_as,R.string.tab_order, "order"),
            "106" to TabDef(R.drawable.btn_tab_trchart, R.string.tab_tr_chart, "trChart")
    )

    /**
     * The entries are Ints, while the TABS keys are Strings, so a lookup needs a conversion, for
     * example 100 to "100", which gives the myPage tab.
     */
    val DEFAULT_TABS = listOf(100, 101, 102, 103, 104, 199)
    /**
     * Compared with DEFAULT_TABS, it drops 100 (myPage), adds 105 (account) and starts with 101
     * (market).
     */
    val DEFAULT_TABS_V2 = listOf(101, 102, 104, 103, 105, 199)

    /**
     * Each pair links a view identifier from NGFXViews to the drawable of its segment button.
     */
    val CHART_SCREENS: List<Pair<String, Int>> = listOf(
        NGFXViews.multiChartPager to R.drawable.btn_seg_multichart_page,
        NGFXViews.multiChartList to R.drawable.btn_seg_multichart_list,
        NGFXViews.singleChart to R.drawable.btn_seg_multichart_one)

    /** multichart 初回に表示される商品 */
    val MULTICHART_DEFAULT_SYMBOLS = listOf(
        "1,Bid,m5", "11,Bid,m5", "12,Bid,m5",
        "13,Bid,m5", "14,Bid,m5", "26,Bid,m5",
        "15,Bid,m5", "36,Bid,m5", "25,Bid,m5",
        "4,Bid,m5", "3,Bid,m5", "2,Bid,m5")

    /**
     * Holds a single entry, the code string of NewsSourceCode.UNKNOWN.
     */
    val NEWS_SOURCES = arrayOf(NewsSourceCode.UNKNOWN.codeString)

    /** 出金・振替の選択肢 */
    val WITHDRAW_TRANSFER_CORPORATION_ITEMS = listOf<Pair<String, () -> Unit>>("" to {})

    val WITHDRAW_TRANSFER_RETAIL_ITEMS = listOf<Pair<String, () -> Unit>>("" to {})

    val WITHDRAW_TRANSFER_DEMO_ITEMS = listOf<Pair<String, () -> Unit>>("" to {})

    /**
     * Each lambda parses its address from App.URLs when called and opens it with isWebView = true.
     */
    val POLICY_ITEMS = listOf(
        "PrivacyPolicyItem" to {
            val url = Uri.parse(App.URLs["PRIVACYPOLICY"])
            App.openURL(url, isWebView = true)
        },
        "YoutubePolicyItem" to {
            val url = Uri.parse(App.URLs["GOOGLE_PRIVACYPOLICY"])
            App.openURL(url, isWebView = true)
        }
    )

    /**
     * CLOSE_FX_ACCOUNT_ITEMS below has the same key and the same action.
     */
    val CLOSE_ACCOUNT_ITEMS = listOf(
        "CloseAccountWebItem" to {
            val url = Uri.parse(App.URLs["CLOSE_ACCOUNT"])
            App.openURL(url, isWebView = true)
        }
    )

    val CLOSE_FX_ACCOUNT_ITEMS = listOf(
        "CloseAccountWebItem" to {
            val url = Uri.parse(App.URLs["CLOSE_ACCOUNT"])
            App.openURL(url, isWebView = true)
        }
    )

    /**
     * Four pairs, each of two colors built from six-digit hex strings.
     */
    val PRICE_COLORS = listOf(
          ColorFactory.fromString("88befe") to ColorFactory.fromString("fc82c0")
        , ColorFactory.fromString("18c1ff") to ColorFactory.fromString("fa00ff")
        , ColorFactory.fromString("22ff08") to ColorFactory.fromString("fb0006")
        , ColorFactory.fromString("2b8a53") to ColorFactory.fromString("fb0e69")
    )

    val LANGUAGES = listOf(
            ENGLISH to "English",
            SIMPLIFIED_CHINESE to "中文(简体)",
            TRADITIONAL_CHINESE to "中文(繁體)")

    /**
     * Returns the current book type string, for example "USD", read afresh from the preferences on
     * each access.
     */
    val BOOK_CCY_NAME: String
        get() = App.preferences.bookType
}
