/*
 * Holds the fixed string keys under which the app's settings and flags are stored and read back,
 * all gathered in one singleton object so every caller uses the same text. Most entries are
 * read-only properties whose getter returns a literal, and a few are compile-time constants. No
 * entry holds any state, so none depends on call order. An entry is identified by its string
 * value, not by its Kotlin name, so two properties with different names but the same string would
 * read and write the same entry.
 */
package jp.co.ixriria.ispeedfx.ng

object StoreKeys {
    /**
     * Each getter-backed key returns the same literal on every access. Changing the string, case
     * included, makes code look up a different entry, so values already saved under the old text
     * are no longer found.
     */
    val UUID: String get() = "uuid"
    /**
     * Entries marked const are compile-time constants, inlined at each use site, and are usable
     * where Kotlin needs a constant expression, such as annotation arguments or const
     * initialisers. The getter-backed entries cannot be used there.
     */
    const val SSO_TOKEN: String = "ssoToken"
    val PUSH_REGISTERATION_ID: String get() = "pushRegiserationID"
    val MENU_ACCOUNT_INFO_OPENED: String get() = "menuAccountInfoOpened"
    val CURRENCY_PAIR_CODE: String get() = "currencyPairCode"
    val LAST_LOGIN_SERVICE: String get() = "lastLoginService"
    val CLOSED_MENU_ACCOUNT: String get() = "closedMenuAccount"
    val RATE_SELECTION: String get() = "rateSelection"
    val UPDATE_INTERVAL: String get() = "updateInterval"
    /**
     * The property name and the stored text differ here. Lookups go by the text, so renaming the
     * property alone leaves the key unchanged.
     */
    val DEMO_UPDATE_INTERVAL: String get() = "noMemberUpdateInterval"
    val VISITOR_UPDATE_INTERVAL: String get() = "visitorUpdateInterval"
    val SOUND: String get() = "sound"
    val THEME: String get() = "theme"
    val COLOR: String get() = "color"
    val ORDER_PARAM: String get() = "orderParam"
    val LIVE_LOGIN_COUNT: String get() = "liveLoginCount"
    val IS_HK_LIVE_LOGIN_FLAG_FOR_HK_DEMO_PROMOTION: String get() = "isHKLiveLoginFlagForHKDemoPromotion"

    val NOTIFICATION: String get() = "Notification"
    val NOTIFICATION_STYLE: String get() = "NotificationStyle"
    val NOTIFICATION_VIBRATION: String get() = "NotificationVibration"
    val NOTIFICATION_SOUND: String get() = "NotificationSound"
    val NOTIFICATION_MINIAPP: String get() = "NotificationMiniApp"
    val EXECUTION_NOTIFICATION: String get() = "ExecutionNotification"
    val EXECUTION_NOTIFICATION_STYLE: String get() = "ExecutionNotificationStyle"
    val EXECUTION_NOTIFICATION_VIBRATION: String get() = "ExecutionNotificationVibration"
    val EXECUTION_NOTIFICATION_SOUND: String get() = "ExecutionNotificationSound"
    /**
     * Unlike its neighbours this key starts with a lowercase letter and carries an "IdNumber"
     * suffix. It is still a separate entry from the capitalised execution notification keys above.
     */
    val EXECUTION_NOTIFICATION_NUMBER: String get() = "executionNotificationIdNumber"

    val GLOBAL: String get() = "global"
    val PRICE_LIST: String get() = "priceList"
    val RATE_DELTA: String get() = "rateDelta"
    val SLIPPAGE_DELTA: String get() = "slippageDelta"
    val RATE_QUICK_INPUTS: String get() = "rateQuickInputs"
    val QUANTITY_QUICK_INPUTS: String get() = "quantityQuickInputs"
    val SLIPPAGE_QUICK_INPUTS: String get() = "slippageQuickInputs"
    val PL_WIDTH_QUICK_INPUTS: String get() = "plWidthQuickInputs"

    val VISIBLE: String get() = "visible"
    val CURRENCY_PAIR_DISPLAY: String get() = "currencyPairDisplay"
    val BID_ASK: String get() = "bidAsk"
    val PERIOD: String get() = "period"
    val BAR_TYPE: String get() = "barType"
    val TECHNICAL_TYPE: String get() = "technicalType"
    val TECHNICAL_PARAMETER: String get() = "technicalParameter"

    val MODE: String get() = "mode"
    val SYMBOLS: String get() = "symbols"
    val CHART_SYMBOLS: String get() = "chartSymbols"
    /**
     * The key text is "indexCode", not "index", so code that searches stored entries by text must
     * use the longer form.
     */
    val INDEX: String get() = "indexCode"
    const val BOOK_TYPE: String = "bookType"
    const val LANGUAGE: String = "language"
    val ORDER_INQUIRY_INITIAL: String get() = "orderInquiryInitial"
    val APP_LOCK: String get() = "appLock"
    /**
     * This and the next key are format templates rather than finished keys, and must be filled
     * before use. For example, String.format(MY_PAGE_NAME, 3) yields "myPageName_3", so each page
     * number maps to its own entry. Looking up the raw template reads a single entry literally
     * named "myPageName_%d".
     */
    val MY_PAGE_NAME: String get() = "myPageName_%d"
    val MY_PAGE_ITEM: String get() = "myPageItem_%d"

    val MINI_APP: String get() = "miniApp"

    /**
     * Each key from here to the end of the group has a paired asspeed counterpart, so the two
     * chart views keep separate values for the same option. The texts are all lowercase apart from
     * the two 1Tick keys.
     */
    val CHART_1TICK: String get() = "chart1Tick"
    val ASSPEED_CHART_1TICK: String get() = "asspeedChart1Tick"
    val CHART_LEGEND_VIEW: String get() = "chartlegendview"
    val ASSPEED_LEGEND_VIEW: String get() = "asspeedlegendview"
    val CHART_PRICE_AXIS_AUTO_ADJUST: String get() = "chartpriceaxisautoadjust"
    val ASSPEED_PRICE_AXIS_AUTO_ADJUST: String get() = "asspeedpriceaxisautoadjust"
    val CHART_ORDER_LINE_VIEW: String get() = "chartorderlineview"
    val ASSPEED_ORDER_LINE_VIEW: String get() = "asspeedorderlineview"
    val CHART_SUMMARY_LINE_VIEW: String get() = "chartsummarylineview"
    val ASSPEED_SUMMARY_LINE_VIEW: String get() = "asspeedsummarylineview"
    val CHART_LIST_LINE_VIEW: String get() = "chartlistlineview"
    val ASSPEED_LIST_LINE_VIEW: String get() = "asspeedlistlineview"

    val IS_DISPLAY_COUNTRY_FLAGS: String get() = "isDisplayCountryFlags"
    val DEFAULT_BUY_SELL: String get() = "defaultBuySell"
    val DEFAULT_EXPIRATION: String get() = "defaultExpiration"
    val TABS: String get() = "tabs"
    val FLASH_STREAMING_PANEL: String get() = "flashStreamingPanel"
    val CONFIRM_SETTLEMENT_ORDER: String get() = "confirmSettlementOrder"
    val NEWS_SOURCE: String get() = "newsSource"
    /**
     * These streaming keys are const, like SSO_TOKEN, BOOK_TYPE and LANGUAGE. Changing one back to
     * a getter would break any use that needs a constant expression.
     */
    const val STREAMING_ADVANCED_MODE: String = "streamingAdvancedMode"
    /**
     * The stored text is used exactly as written, mixed case included. Correcting its spelling
     * would point lookups at a new, empty entry.
     */
    const val STREAMING_INPUT_TYPE: String = "streamingInputTYpe"
    const val STREAMING_CONFIRM_MODE: String = "streamingConfirmMode"
    const val STREAMING_STOP_PIPS: String = "streamingStopPips"
    const val STREAMING_LIMIT_PIPS: String = "streamingLimitPips"
    const val STREAMING_TRAIL_PIPS: String = "streamingTrailPips"
    val AUTO_LOGIN: String get() = "autoLogin"
    val MARKET_FONT_SIZE_TABLE: String get() = "marketFontSizeTable"
    val INQUIRY_FONT_SIZE_TABLE: String get() = "inquiryFontSizeTable"

    val SYSTEM_NOTIFICATION: String get() = "systemNotification"
    val SYSTEM_READ_FLAG: String get() = "systemReadFlag"

    val PROMOTION_PUSH_ACTIVE: String get() = "promotionPushActive"
    val PROMOTION_POPUP_TAPPED: String get() = "promotionPopupTapped"

    val DISCLAIMER_FLAG: String get() = "disclaimerFlag"
    val NOTIFICATION_FLAG: String get() = "notificationFlag"
    val REVIEW_POPUP_TIME: String get() = "reviewPopupTime"
    val REVIEW_POPUP_LOGIN_COUNT: String get() = "reviewPopupLoginCount"
    val REVIEW_POPUP_ORDER_COUNT: String get() = "reviewPopupOrderCount"
    val DEMO_PROMOTION_LOGIN_COUNT: String get() = "demoPromotionLoginCount"
    val DEMO_PROMOTION_HK_LOGIN_COUNT: String get() = "demoPromotionHKLoginCount"
    val DEMO_PROMOTION_ORDER_COUNT: String get() = "demoPromotionOrderCount"
    val DEMO_PROMOTION_SHOW_TIME: String get() = "demoPromotionShowTime"
    val IS_REVIEWED: String get() = "isReviewed"
    val REVIEW_AFTER_TIME: String get() = "reviewAfterTime"
    val IS_REVIEW_HIDDEN: String get() = "isReviewHidden"

    val SAVE_VERSION: String get() = "saveVersion"
    val MULTICHART_PAGE: String get() = "multiChartPage"
    val MULTICHART_LIST: String get() = "multiChartList"
    val MY_CHART_DATA: String get() = "MyChartData"


    // notification permission
    val POST_NOTIFICATIONS_STATUS: String get() = "postNotificationsStatus"

    /**
     * Unlike most keys these two are snake_case. The store matches the exact text, so the spelling
     * style must be kept as is.
     */
    val BUY_SELL_RATIO_TARGET_SEGMENT: String get() = "buy_sell_ratio_target_segment"
    val BUY_SELL_RATIO_UNIT_SEGMENT: String get() = "buy_sell_ratio_unit_segment"

    val ATTENTION_AS_SPEED_ORDER: String get() = "AttentionASSpeedOrder"

    val ATTENTION_AS_STREAMING_ORDER: String get() = "AttentionASStreamingOrder"

    val IS_SHOW_ORDER_DISPLAY_MINI_CHART: String get() = "IsShowOrderDisplayMiniChart"
    val ORDER_DISPLAY_MINI_CHART_CONFIG: String get() = "OrderDisplayMiniChartConfig"

    val OLD_SESSION_ID: String get() = "OldSessionId"

    /**
     * The property name describes a button, but the stored text is "HasPassKey". Any other reader
     * of that entry must use the text, not a name derived from the property.
     */
    val SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON: String get() = "HasPassKey"
    val SHOULD_SHOW_PASS_KEY_APPEAL: String get() = "ShouldShowPassKeyAppeal"
    val PASS_KEY_APPEAL_RESET_DATE: String get() = "PassKeyAppealResetDate"
}
