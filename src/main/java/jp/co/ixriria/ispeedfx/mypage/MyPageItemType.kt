/*
 * String keys for each kind of my-page item, set out in groups: content panels first, then the
 * shortcut entries, then five web and app entries, then a lone alert key. Being const vals, they
 * are inlined where used and can serve as when branches or in other constant expressions. Every
 * value is distinct, so a value can be matched back to one constant.
 */
package jp.co.ixriria.ispeedfx.mypage

object MyPageItemType {
    const val INDEX_MINI = "indexMini"
    const val INDEX_ROW = "indexRow"
    const val RATE_BOX = "rateBox"
    const val RATE_MINI = "rateMini"
    const val RATE_ROW = "rateRow"
    const val CHART_LARGE = "chartLarge"
    const val CHART_SMALL = "chartSmall"
    const val NEWS = "news"
    const val STREAMING_PANEL = "streamingPanel"
    const val CURRENCY_PAIR_SELECTOR = "currencyPairSelector"
    const val VIDEO = "video"
    const val ORDER_INQUIRY = "orderInquiry"
    const val CONTRACT_INQUIRY = "contractInquiry"
    const val POSITION_INQUIRY = "positionInquiry"
    const val POSITION_SUMMARY = "positionSummary"
    const val SWAP = "swap"

    /**
     * Every key in this group starts with the shortcut prefix in both constant name and value.
     */
    const val SHORTCUT_NEW_ORDER = "shortcutNewOrder"
    const val SHORTCUT_ORDER_INQUIRY = "shortcutOrderInquiry"
    const val SHORTCUT_CONTRACT_INQUIRY = "shortcutContractInquiry"
    const val SHORTCUT_POSITION_INQUIRY = "shortcutPositionInquiry"
    const val SHORTCUT_POSITION_SUMMARY = "shortcutPositionSummary"
    const val SHORTCUT_WITHDRAW = "shortcutWithdraw"
    const val SHORTCUT_SWAP = "shortcutSwap"
    const val SHORTCUT_PRICE_DETAIL = "shortcutPriceDetail"
    const val SHORTCUT_CHART_FORM = "shortcutChartForm"
    const val SHORTCUT_MULTI_CHART_PAGER = "shortcutMultiChartPager"
    const val SHORTCUT_MULTI_CHART_LIST = "shortcutMultiChartList"
    const val SHORTCUT_NOTICE = "shortcutNotice"
    const val SHORTCUT_ALERT_STATUS = "shortcutAlertStatus"
    const val SHORTCUT_ALERT_SETTING = "shortcutAlertSetting"
    const val SHORTCUT_NEWS = "shortcutNews"
    const val SHORTCUT_ACCOUNT_INFO = "shortcutAccountInfo"
    const val SHORTCUT_PRICE_SIMPLE = "shortcutPriceSimple"
    const val SHORTCUT_SETTLEMENT_ORDER = "shortcutSettlementOrder"

    /**
     * These five keys carry no shortcut prefix.
     */
    const val MOBILE_WEB = "mobileWeb"
    const val PC_WEB = "pcWeb"
    const val ISPEED_APP = "ispeedApp"
    const val IGROW_APP = "igrowApp"
    const val ISPEEDOP_APP = "ispeedopApp"

    /**
     * Alert key, kept apart from the other groups.
     */
    const val ALERT = "alert"
}
