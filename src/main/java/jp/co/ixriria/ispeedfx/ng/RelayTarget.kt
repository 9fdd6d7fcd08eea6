/*
 * Holds the fixed string keys for the app's targets as read-only properties on one object, so code
 * can refer to a key by property instead of repeating the literal.
 */
package jp.co.ixriria.ispeedfx.ng

/**
 * Each target is identified by its string value, not its property name. Some values differ from
 * their names (LOGIN_SETTING is "loginStting"), so match on the value. A new entry needs a value
 * not already listed, or two targets could not be told apart.
 */
object RelayTarget {
    /**
     * These are plain vals, not const vals, so they cannot be used in annotation arguments or
     * anywhere else that needs a compile-time constant.
     */
    val LIST_SELECTOR = "listSelector"
    val TFA_SETTING = "tfaSetting"
    val PRICE_LIST_CONFIG = "priceListConfig"
    val NEWS_SOURCE = "newsSource"
    val ECONOMIC_CALENDAR_CONFIG = "economicCalendarConfig"
    val PRICE_DISTRIBUTION = "priceDistribution"
    val CHART_LIST_CONFIG = "chartListConfig"
    val INQUIRY_FILTER = "inquiryFilter"
    val MYPAGE_NEW_ITEM = "mypageNewItem"
    val ALERT = "alert"
    val ALERT_EDIT = "alertEdit"
    val NOTIFY_SETTING = "notifySetting"
    val EXECUTION_NOTIFY_SETTING = "executionNotifySetting"
    val NOTICE = "notice"
    val NOTICE_BODY = "noticeBody"
    val NEWS_BODY = "newsBody"
    val CHART_ITEM_CONFIG = "chartItemConfig"
    val ORDER_CONFIRM = "orderConfirm"
    val ORDER_DETAIL = "orderDetail"
    val POSITION_DETAIL = "positionDetail"
    val CONTRACT_DETAIL = "contractDetail"
    val INDEX_SELETOR = "indexSelector"
    val THOMSON_REUTERS = "thomsonReuters"
    val ALL_SETTLEMENT = "allSettlement"
    val SELECT_ALL_SETTLEMENT = "selectAllSettlement"
    val SELECT_SETTLEMENT = "selectSettlement"
    val ORDER = "order"
    /**
     * ACCOUNT and ACCOUNT_V2 are separate keys with distinct values, so code that handles one does
     * not also handle the other.
     */
    val ACCOUNT = "account"
    val ACCOUNT_V2 = "accountV2"
    val WITHDRAW_TRANSFER = "withdrawTransfer"
    val APP_LOCK_SELECTOR = "appLockSelector"
    val DEFAULT_ORDER_PARAMETER = "defaultOrderParameter"
    val CURRENCY_PAIR_DISPLAY = "currencyPairDisplay"
    val QUICK_INPUT_NUMBER = "quickInputNumber"
    val COLOR_SETTING = "colorSetting"
    val INTERVAL = "interval"
    val SOUND = "sound"
    val CUSTOMIZE_TAB = "customizeTab"
    val LICENSE = "license"
    val VERSION_INFO = "versionInfo"
    val POLICY = "policy"
    /**
     * This is the only property in camelCase instead of upper snake case, so references must use
     * this exact spelling.
     */
    val closeAccount = "closeAccount"
    val LOGIN_SETTING = "loginStting"
    val MY_NUMBER = "myNumber"
    val WEB_VIEW = "webView"
    val PL_ALERT_UNIT_SETTING = "plAlertUnitSetting"
    /**
     * The notification-setting keys below each have their own value, separate from NOTIFY_SETTING
     * and EXECUTION_NOTIFY_SETTING above.
     */
    val ECONOMIC_CALENDAR_NOTIFY_SETTING = "economicCalendarNotifySetting"
    val PROFIT_AND_LOSS_NOTIFY_SETTING = "profitAndLossNotifySetting"
    val MEMBER_NOTIFY_INFO_PUSH_SETTING = "memberNotifyInfoPushSetting"
    val NEWS_NOTIFY_PUSH_SETTING = "newsNotifyPushSetting"

}
