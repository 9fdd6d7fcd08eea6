/*
 * Holds the string identifiers that tell screens, panels and web pages apart, as one process-wide
 * singleton whose properties are read directly by name. Most values spell their property name
 * exactly, but a few differ in letter case, and Kotlin string equality is case-sensitive. Four
 * chart identifiers are var rather than val, so any code can reassign them at runtime and every
 * later reader sees the new value. As declared, no two properties share a value.
 */
package jp.co.ixriria.ispeedfx.ng

object NGFXViews {
    // market
    val market : String = "market"

    /**
     * "market" and "marketSimple" are distinct values even though one is a prefix of the other, so
     * only exact equality tells such identifiers apart.
     */
    val chart : String = "chart"
    val order : String = "order"
    val inquiry : String = "inquiry"
    val myPage : String = "myPage"
    val trChart : String = "trChart"


    val priceSimple :String = "priceSimple"
    val priceDetail : String = "priceDetail"
    val priceSwap : String = "priceSwap"


    val newsList : String = "newsList"


    val marketSimple : String = "marketSimple"
    val marketDetail : String = "marketDetail"
    val marketSwapMargin : String = "marketSwapMargin"
    val marketNews : String = "marketNews"
    val economicIndicators : String = "economicIndicators"
    val buySellRatio : String = "buySellRatio"
    val priceDistribution : String = "priceDistribution"

    val positionSummary : String = "positionSummary"
    val positionInquiry : String = "positionInquiry"
    val orderInquiry : String = "orderInquiry"
    val contractInquiry : String = "contractInquiry"
    /**
     * These four are var, so reassigning one changes the identifier for every reader in the
     * process and could make two identifiers equal, which the declared values never are.
     */
    var multiChartPager : String = "multiChartPager"
    var multiChartList : String = "multiChartList"
    var chartForm : String = "chartForm"
    var singleChart : String = "singleChart"

    // newlo
    val newLO : String = "newLO"
    val newOrder : String = "newOrder"
    val newStreaming : String = "newStreaming"
    val newIFD : String = "newIFD"
    val newOCO : String = "newOCO"
    val newIFO : String = "newIFO"
    val settlementOrder : String = "settlementOrder"
    val allSettlementOrder : String = "allSettlementOrder"
    val selectAllSettlementOrder : String = "selectAllSettlementOrder"
    val selectSettlementOrder : String = "selectSettlementOrder"
    val correctCancelOrder : String = "correctCancelOrder"

    val asSpeed : String = "asSpeed"
    val asStreaming : String = "asStreaming"
    val circleMeter : String = "circleMeter"


    /**
     * Alert screens come as setting/status pairs for plain, economic and pl alerts, plus one list
     * screen.
     */
    val alertSetting : String = "alertSetting"
    val alertList : String = "alertList"
    val alertStatus : String = "alertStatus"
    val economicAlertSetting : String = "economicAlertSetting"
    val economicAlertStatus : String = "economicAlertStatus"

    val plAlertSetting : String = "plAlertSetting"
    val plAlertStatus : String = "plAlertStatus"


    val account : String = "account"
    val plInfo : String = "plInfo"

    val preferences : String = "preferences"
    val login : String = "login"
    val policy : String = "policy"
    val withdrawalTransfer: String = "withdrawalTransfer"
    val notice : String = "notice"
    val asStreamingSetting : String = "asStreamingSetting"
    val mailNotifySetting : String = "mailNotifySetting"
    val quantitySlippageSetting: String = "quantitySlippageSetting"
    val leverageSetting: String = "leverageSetting"
    val transfer: String = "transfer"
    val binaryOptions: String = "binaryOptions"
    val howToUse: String = "howToUse"
    val aboutUs: String = "aboutUs"
    val risk: String = "risk"
    val marginTransfer: String = "marginTransfer"
    val marginHistory: String = "marginHistory"
    val depositToFX: String = "depositToFX"
    val withdrawalToRakutenBank: String = "withdrawalToRakutenBank"
    val withdrawalToMizuhoBank: String = "withdrawalToMizuhoBank"
    val withdrawalToOtherBank: String = "withdrawalToOtherBank"
    val conversionSetting: String = "conversionSetting"
    val demoAccountChange: String = "demoAccountChange"

    val termsAndConditions: String = "termsAndConditions"

    /**
     * Snake-case identifiers; each value equals its property name, underscores included.
     */
    val edda_fast_deposit_hk: String = "edda_fast_deposit_hk"
    val deposit_hk: String = "deposit_hk"
    val withdrawal_hk: String = "withdrawal_hk"
    val info_change_hk: String = "info_change_hk"
    val report_hk: String = "report_hk"

    /**
     * From here the values start with a capital letter while the properties do not; for example,
     * privacyPolicy holds "PrivacyPolicy", so a retyped lowercase string would not match.
     */
    val privacyPolicy: String = "PrivacyPolicy"
    val privacyPolicyWeb: String = "PrivacyPolicyWeb"
    val youtubePolicyWeb: String = "YoutubePolicyWeb"

    val closeAccount: String = "CloseAccount"
    val closeAccountAboutWeb: String = "CloseAccountAboutWeb"
    val closeAccountWeb: String = "CloseAccountWeb"
    val closeFXAccountWeb: String = "CloseFXAccountWeb"
    /**
     * The value's first three letters are uppercase, unlike the property name mt4PasswordIssue.
     */
    val mt4PasswordIssue: String = "MT4PasswordIssue"

    val pcWeb: String = "pcWeb"

    val smartphoneWeb : String = "smartphoneWeb"
    /**
     * These values are all lowercase, so "ispeedkabu" does not equal the camel-case property name
     * ispeedKabu.
     */
    val ispeedKabu : String      = "ispeedkabu"
    val ispeedFop : String      = "ispeedfop"
    val igrow : String      = "igrow"
    val myNumber: String = "myNumber"

    val bankAccount : String = "bankAccount"

    val webView : String = "webView"

    // メニュー内のバナー
    val menuBanner : String = "menuBanner"

    // デモプロモーション(バナー)
    val demoPromotion : String = "demoPromotion"

    // Passkey
    val passKeyAppeal: String = "passKeyAppeal"

    // おすすめ
    val recommendBanner : String = "recommendBanner"

    //タブカスタマイズ画面
    val customizeTab : String = "customizeTab"

    //トレーダーズチャートユーザーガイドWebView
    val trChartUserGuideWeb : String = "trChartUserGuideWeb"
}
