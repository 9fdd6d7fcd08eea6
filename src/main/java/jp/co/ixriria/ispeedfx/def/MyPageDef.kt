/*
 * Defines the catalogue of My Page panels and a default page built from them. ITEMS binds each
 * string key to one MyPageItem. ITEM_ROWS puts those keys in order, with '@'-prefixed entries
 * between them that are not ITEMS keys. TEMPLATES describes a page whose entries name ITEMS keys
 * under 'name', place them with 'gx' and 'gy', and pass a 'param' map. The string keys are the
 * only link among the three, so a key renamed in ITEMS must also be renamed in ITEM_ROWS and in
 * the template entries.
 */
package jp.co.ixriria.ispeedfx.def

import android.net.Uri
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageAlertView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageChartLargeView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageChartSmallView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageContractInquiryView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageCurrencyPairView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageNewsView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageOrderInquiryView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPagePositionInquiryView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPagePositionSummaryView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageRateBoxView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageRateMiniView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageRateRowView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageShortcutV2View
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageShortcutView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageStreamingPanelView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageSwapView
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageVideoView

/**
 * Kotlin initialises the object on first access, so ITEMS and ITEM_ROWS are built once and shared.
 * TEMPLATES is a getter, so it also evaluates the localized page name again on every read. In the
 * default page the two chartSmall entries share every param except currencyPairCode. Each rateMini
 * below them reuses its column's code: gx 0 pairs with 1 and gx 1 with 4. gx is only 0 or 1
 * throughout, while gy takes 0, 3, 4, 7, 8 and 12.
 */
object MyPageDef {
    /**
     * mapOf keeps insertion order and, for a repeated key, keeps only the last pair, so each key
     * must be unique. Every value is one Item instance created at initialisation and handed back
     * on each lookup. Plain panels take no arguments. Each shortcut entry passes its own key as
     * its only argument. pcWeb and mobileWeb pass the full argument list shown below.
     */
    val ITEMS: Map<String, MyPageItem> = mapOf(
        "currencyPairSelector" to MyPageCurrencyPairView.Item(),

        "rateMini" to MyPageRateMiniView.Item(),
        "rateRow" to MyPageRateRowView.Item(),
        "rateBox" to MyPageRateBoxView.Item(),
        "swap" to MyPageSwapView.Item(),

        "news" to MyPageNewsView.Item(),
        "video" to MyPageVideoView.Item(),

        "chartSmall" to MyPageChartSmallView.Item(),
        "chartLarge" to MyPageChartLargeView.Item(),

        "positionSummary" to MyPagePositionSummaryView.Item(),
        "positionInquiry" to MyPagePositionInquiryView.Item(),
        "orderInquiry" to MyPageOrderInquiryView.Item(),
        "contractInquiry" to MyPageContractInquiryView.Item(),

        "streamingPanel" to MyPageStreamingPanelView.Item(),

        "alert" to MyPageAlertView.Item(),

        "pcWeb" to MyPageShortcutV2View.Item("", R.drawable.mypage_pcweb, {
            // The lambda is only stored here, so App.URLs is read and parsed each time the lambda
            // is invoked, not when ITEMS is built. The 'as String' cast throws if the lookup
            // yields null or a value of another type.
            App.openURL(Uri.parse(App.URLs["PCSITE"] as String))
        }, "", R.string.pcweb, true),
        "mobileWeb" to MyPageShortcutV2View.Item("", R.drawable.mypage_mobileweb, {
            // Same shape as pcWeb, but with the SMARTPHONEURL key, its own icon and label, and
            // false instead of true as the last argument.
            App.openURL(Uri.parse(App.URLs["SMARTPHONEURL"] as String))
        }, "", R.string.mobileweb, false),

        "shortcutPriceSimple" to MyPageShortcutView.Item("shortcutPriceSimple"),
        "shortcutPriceDetail" to MyPageShortcutView.Item("shortcutPriceDetail"),
        "shortcutSwap" to MyPageShortcutView.Item("shortcutSwap"),
        "shortcutNews" to MyPageShortcutView.Item("shortcutNews"),
        "shortcutMultiChartPager" to MyPageShortcutView.Item("shortcutMultiChartPager"),
        "shortcutMultiChartList" to MyPageShortcutView.Item("shortcutMultiChartList"),
        "shortcutNewOrder" to MyPageShortcutView.Item("shortcutNewOrder"),
        "shortcutSettlementOrder" to MyPageShortcutView.Item("shortcutSettlementOrder"),
        "shortcutPositionSummary" to MyPageShortcutView.Item("shortcutPositionSummary"),
        "shortcutPositionInquiry" to MyPageShortcutView.Item("shortcutPositionInquiry"),
        "shortcutOrderInquiry" to MyPageShortcutView.Item("shortcutOrderInquiry"),
        "shortcutContractInquiry" to MyPageShortcutView.Item("shortcutContractInquiry"),
        "shortcutNotice" to MyPageShortcutView.Item("shortcutNotice"),
        "shortcutAlertStatus" to MyPageShortcutView.Item("shortcutAlertStatus"),
        "shortcutAlertSetting" to MyPageShortcutView.Item("shortcutAlertSetting"),
        "shortcutAccountInfo" to MyPageShortcutView.Item("shortcutAccountInfo"),
        "shortcutWithdraw" to MyPageShortcutView.Item("shortcutWithdraw"),
    )

    /**
     * Entries without '@' are all keys of ITEMS, given in the order this list shows them. '@'
     * entries have no ITEMS value, so looking one up in ITEMS returns null. A key appears here
     * only when listed explicitly: 28 of the 34 ITEMS keys do, while six shortcut keys such as
     * shortcutWithdraw do not. Adding a panel to ITEMS alone therefore leaves it out of this
     * sequence.
     */
    val ITEM_ROWS: List<String> = listOf(
        "@MyPageSectionCommon",
        "currencyPairSelector",
        "@MyPageSectionMarket",
        "rateMini",
        "rateRow",
        "rateBox",
        "swap",
        "news",
        "video",
        "@MyPageSectionChart",
        "chartSmall",
        "chartLarge",
        "@MyPageSectionOrder",
        "streamingPanel",
        "@MyPageSectionInquiry",
        "positionSummary",
        "positionInquiry",
        "orderInquiry",
        "contractInquiry",
        "@MyPageSectionAlert",
        "alert",
        "@MyPageSectionShortcut",
        "shortcutPriceSimple",
        "shortcutPriceDetail",
        "shortcutSwap",
        "shortcutNews",
        "shortcutMultiChartPager",
        "shortcutMultiChartList",
        "shortcutNewOrder",
        "shortcutSettlementOrder",
        "shortcutNotice",
        "shortcutAlertSetting",
        "shortcutAccountInfo",
        "@MyPageSectionWebApp",
        "pcWeb",
        "mobileWeb",
    )

    // Default page layout, built anew on each access
    val TEMPLATES: List<Map<String, Any>> get() = listOf(
            mapOf(
                "page" to 0,
                "name" to "MyPageDefault".localized,
                "items" to listOf(
                    mapOf(
                        "gx" to 0,
                        "gy" to 0,
                        "param" to mapOf(
                            "currencyPairCode" to 1,
                            "bidAsk" to 1,
                            "period" to 201,
                            "@sma_termShort" to 5,
                            "@sma_termMiddle" to 25,
                            "@sma_termLong" to 75,
                            "@bollinger_term" to 25,
                        ),
                        "name" to "chartSmall",
                    ),
                    mapOf(
                        "gx" to 1,
                        "gy" to 0,
                        "param" to mapOf(
                            "currencyPairCode" to 4,
                            "bidAsk" to 1,
                            "period" to 201,
                            "@sma_termShort" to 5,
                            "@sma_termMiddle" to 25,
                            "@sma_termLong" to 75,
                            "@bollinger_term" to 25,
                        ),
                        "name" to "chartSmall",
                    ),
                    mapOf(
                        "gx" to 0,
                        "gy" to 3,
                        "param" to mapOf(
                            "currencyPairCode" to 1,
                        ),
                        "name" to "rateMini",
                    ),
                    mapOf(
                        "gx" to 1,
                        "gy" to 3,
                        "param" to mapOf(
                            "currencyPairCode" to 4,
                        ),
                        "name" to "rateMini",
                    ),
                    mapOf(
                        "gx" to 0,
                        "gy" to 4,
                        "param" to emptyMap<String, Any>(),
                        "name" to "news",
                    ),
                    mapOf(
                        "gx" to 0,
                        "gy" to 7,
                        "param" to emptyMap<String, Any>(),
                        "name" to "shortcutNewOrder",
                    ),
                    mapOf(
                        "gx" to 1,
                        "gy" to 7,
                        "param" to emptyMap<String, Any>(),
                        "name" to "shortcutSettlementOrder",
                    ),
                    mapOf(
                        "gx" to 0,
                        "gy" to 8,
                        "param" to mapOf(
                            "currencyPairCode" to 4,
                        ),
                        "name" to "orderInquiry",
                    ),
                    mapOf(
                        "gx" to 0,
                        "gy" to 12,
                        "param" to emptyMap<String, Any>(),
                        "name" to "alert",
                    ),
                ),
            ),
        )
}
