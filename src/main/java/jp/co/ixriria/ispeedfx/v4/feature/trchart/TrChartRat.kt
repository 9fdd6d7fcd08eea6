/*
 * Holds the page-name and channel strings that the trade chart screens report through
 * SiteCatalyst, and turns an order plus a TrChartRatSituation into the three tracking parameters
 * of one order flow. getTrChartRatParameters first builds an order parameter from the order kind,
 * currency pair and buy/sell side. It then picks a triple of page names by situation and, where
 * the situation needs it, by order kind or execution condition. The triple is wrapped as
 * SiteCatalystParameter values on CHANNEL_TRCHART, and the order parameter is attached only to the
 * last, complete, step. The object keeps no state, so calls may come in any order.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

object TrChartRat {
    /**
     * Channel strings that are paired with page names in SiteCatalystParameter;
     * getTrChartRatParameters uses only CHANNEL_TRCHART.
     */
    const val CHANNEL_MENU = "menu"
    const val CHANNEL_TRCHART = "trchart"

    //バナー
    const val PAGE_NAME_MENU_TRCHART_BANNER = "menu:trchart_banner"
    //タブ
    const val PAGE_NAME_MENU_SETUP_TAB_TRCHART = "menu:setup:tab:trchart"

    /** トレードチャート画面 */
    const val PAGE_NAME_TRCHART_HEIGHT = "trchart:height"

    // 新規注文
    const val PAGE_NAME_CHART_TRCHART_BUTTON = "chart:trchart_button"
    const val PAGE_NAME_CHART_LIST_TRCHART_BUTTON = "chart:list:trchart_button"
    const val PAGE_NAME_CHART_SINGLE_HEIGHT_TRCHART_BUTTON = "chart:single:height:trchart_button"
    const val PAGE_NAME_CHART_CHARTFOLIO_TRCHART_BUTTON = "chart:chartfolio:trchart_button"
    // 追加建て注文
    const val PAGE_NAME_ORDER_AS_CHART_HEIGHT_CHART_ORDER_BUTTON = "order:as-chart:height:trchart_button"
    // 決済
    const val PAGE_NAME_ORDER_OTHER_TRCHART_BUTTON = "order:other:trchart_button"
    // 即時決済
    const val PAGE_NAME_ORDER_STREAMING_TRCHART_BUTTON = "order:streaming:trchart_button"

    // 建玉ライン上オプションメニュー
    const val PAGE_NAME_TRCHART_PLINE_OMENU_DETAIL = "trchart:pline:omenu:detail"
    // 注文ラインを移動
    const val PAGE_NAME_TRCHART_OLINE_MOVE = "trchart:oline:move"
    // 価格線を追加 タッチ操作
    const val PAGE_NAME_TRCHART_OPEN_CCURSOR = "trchart:open_ccursor"

    // 水平線 メニューを表示
    const val PAGE_NAME_TRCHART_HLINE_MENU = "trchart:hline:menu"
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_BUTTON = "trchart:hline:menu:open:button"
    // 指値
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_INPUT = "trchart:hline:menu:open:leave:input"
    /**
     * Page names in a group share a prefix and differ only in the last segment (input, confirm,
     * complete); getTrChartRatParameters passes such a triple, in that order, as the three slots
     * of one TrChartRatOrderParameter.
     */
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_CONFIRM = "trchart:hline:menu:open:leave:confirm"
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_COMPLETE = "trchart:hline:menu:open:leave:complete"
    // IFD
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_INPUT = "trchart:hline:menu:open:ifd:input"
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_CONFIRM = "trchart:hline:menu:open:ifd:confirm"
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_COMPLETE = "trchart:hline:menu:open:ifd:complete"
    // IFDOCO
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_INPUT = "trchart:hline:menu:open:ifdoco:input"
    /**
     * Chosen under RM_NEW_ORDER for OrderKind.NEW_IFO, so NEW_IFO is the kind reported under the
     * ifdoco names.
     */
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_CONFIRM = "trchart:hline:menu:open:ifdoco:confirm"
    const val PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_COMPLETE = "trchart:hline:menu:open:ifdoco:complete"

    // 水平線 指値 ボタン
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_BUTTON = "trchart:hline:button:open:leave_limit:button"
    /**
     * In this group the first slot ends in button rather than input. RM_NEW_LIMIT_STOP_LOSS_ORDER
     * picks this triple when the first execution condition is LIMIT, and the leave_stop triple
     * below for every other condition.
     */
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_CONFIRM = "trchart:hline:button:open:leave_limit:confirm"
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_COMPLETE = "trchart:hline:button:open:leave_limit:complete"
    // 水平線 逆指値 ボタン
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_BUTTON = "trchart:hline:button:open:leave_stop:button"
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_CONFIRM = "trchart:hline:button:open:leave_stop:confirm"
    const val PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_COMPLETE = "trchart:hline:button:open:leave_stop:complete"

    // 単一建玉ライン
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_LINE = "trchart:pline:close:leave_limit:line"
    /**
     * Used under OM_POSITION for settlement leave orders whose first execution condition is LIMIT;
     * the line-level name just above is not one of the three slots.
     */
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_BUTTON = "trchart:pline:close:leave_limit:button"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_CONFIRM = "trchart:pline:close:leave_limit:confirm"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_COMPLETE = "trchart:pline:close:leave_limit:complete"

    // 単一建玉ライン
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_LINE = "trchart:pline:close:leave_stop:line"
    /**
     * Shared by STOP and TRAIL under OM_POSITION: a trailing settlement order is reported under
     * the same leave_stop names as a plain stop, and there is no trail-specific page name.
     */
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_BUTTON = "trchart:pline:close:leave_stop:button"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_CONFIRM = "trchart:pline:close:leave_stop:confirm"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_COMPLETE = "trchart:pline:close:leave_stop:complete"

    // 複数建玉ラインOCO
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_BUTTON = "trchart:pline:close:oco:button"
    /**
     * Chosen for SETTLEMENT_OCO and CORRECT_SETTLEMENT_OCO under OM_POSITION, whatever the
     * execution condition is.
     */
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_CONFIRM = "trchart:pline:close:oco:confirm"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_COMPLETE = "trchart:pline:close:oco:complete"

    // 複数建玉ライン即時決済
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_BUTTON = "trchart:pline:close:streaming:button"
    /**
     * Unlike the order-line and single-position groups, the complete step of this group and of the
     * settle-all group below is built without the order parameter.
     */
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_CONFIRM = "trchart:pline:close:streaming:confirm"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_COMPLETE = "trchart:pline:close:streaming:complete"

    // 複数建玉ライン全決済
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_BUTTON = "trchart:pline:close:all:button"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_CONFIRM = "trchart:pline:close:all:confirm"
    const val PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_COMPLETE = "trchart:pline:close:all:complete"

    // 注文ライン オプションメニュー取消
    const val PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_BUTTON = "trchart:oline:omenu:cancel:button"
    /**
     * OM_ORDER picks this triple when shouldCancel is true. The oline cancel triple below belongs
     * to CHART_ORDER_CANCEL, so a cancel from the option menu and one from the chart line report
     * different names.
     */
    const val PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_CONFIRM = "trchart:oline:omenu:cancel:confirm"
    const val PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_COMPLETE = "trchart:oline:omenu:cancel:complete"

    // 注文ライン取消
    const val PAGE_NAME_TRCHART_OLINE_CANCEL_BUTTON = "trchart:oline:cancel:button"
    /**
     * Chosen for CHART_ORDER_CANCEL regardless of order kind, shouldCancel or execution condition.
     */
    const val PAGE_NAME_TRCHART_OLINE_CANCEL_CONFIRM = "trchart:oline:cancel:confirm"
    const val PAGE_NAME_TRCHART_OLINE_CANCEL_COMPLETE = "trchart:oline:cancel:complete"

    // 注文ライン訂正
    const val PAGE_NAME_TRCHART_OLINE_CHANGE_BUTTON = "trchart:oline:change:button"
    /**
     * The correction triple that OM_ORDER uses when shouldCancel is false.
     */
    const val PAGE_NAME_TRCHART_OLINE_CHANGE_CONFIRM = "trchart:oline:change:confirm"
    const val PAGE_NAME_TRCHART_OLINE_CHANGE_COMPLETE = "trchart:oline:change:complete"

    // 横軸拡大縮小
    const val PAGE_NAME_TRCHART_CHANGE_HSCALE = "trchart:change_hscale"
    // 縦軸拡大縮小
    const val PAGE_NAME_TRCHART_CHANGE_VSCALE = "trchart:change_vscale"

    /**
     * Returns the button or input, confirm and complete tracking parameters for one order flow. It
     * returns null when the situation has to branch on an order kind or condition that has no page
     * names. currencyPairCode and buySellCode, when passed, take priority over the values on the
     * order; shouldCancel is read only for OM_ORDER.
     */
    fun getTrChartRatParameters(
        order: Order,
        shouldCancel: Boolean,
        situation: TrChartRatSituation,
        currencyPairCode: Int? = null,
        buySellCode: BuySellCode? = null,
    ): TrChartRatOrderParameter? {
        val orderKind = order.orderKind
        // The order parameter is built once, before the situation is looked at, and is null when
        // the order has no kind.
        val params = orderKind?.let {
            // A passed pair wins over the order's pair. If both are null, the let block yields
            // null, and a page triple is still chosen: an IFD order with no pair on the order and
            // none passed still yields the ifd triple, with a null order parameter on complete.
            val pair = currencyPairCode ?: order.currencyPairCode ?: return@let null
            // Same fallback for the side: buySellCode first, then the order's buySellValue, and
            // null for the whole parameter if both are missing.
            val side = buySellCode ?: order.buySellValue ?: return@let null
            // The event type is derived from the order kind through convertEventsType and sent
            // together with the resolved pair and side.
            SiteCatalyst.shared.createOrderParameter(
                SiteCatalyst.EventsType.convertEventsType(it),
                pair,
                side
            )
        }
        // This when lists every situation with no else branch, so a new TrChartRatSituation value
        // does not compile until it gets a case here.
        return when (situation) {
            // 指値・逆指値の新規注文
            TrChartRatSituation.RM_NEW_LIMIT_STOP_LOSS_ORDER -> {
                // Every condition value other than LIMIT falls into the stop branch; a STOP or
                // TRAIL condition both yield the leave_stop button, confirm and complete names.
                if (order.executionCondition1Value == ExecutionConditionCode.LIMIT) {
                    // 指値注文
                    TrChartRatOrderParameter(
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_BUTTON, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_CONFIRM, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_LIMIT_COMPLETE, CHANNEL_TRCHART, params)
                    )
                } else {
                    // 逆指値注文
                    TrChartRatOrderParameter(
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_BUTTON, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_CONFIRM, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_BUTTON_OPEN_LEAVE_STOP_COMPLETE, CHANNEL_TRCHART, params)
                    )
                }
            }
            // 新規注文
            TrChartRatSituation.RM_NEW_ORDER -> {
                // This local shadows the outer orderKind; both read order.orderKind.
                val orderKind = order.orderKind
                // Only the three new-order kinds opened from the horizontal-line menu have page
                // names. Any other kind, including correction kinds and null, makes the whole call
                // return null.
                when (orderKind) {
                    // 指値
                    OrderKind.NEW_LEAVE_ORDER -> {
                        TrChartRatOrderParameter(
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_INPUT, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_CONFIRM, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_LEAVE_COMPLETE, CHANNEL_TRCHART, params)
                        )
                    }
                    // IFD
                    OrderKind.NEW_IFD -> {
                        TrChartRatOrderParameter(
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_INPUT, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_CONFIRM, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFD_COMPLETE, CHANNEL_TRCHART, params)
                        )
                    }
                    // IFD-OCO
                    OrderKind.NEW_IFO -> {
                        TrChartRatOrderParameter(
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_INPUT, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_CONFIRM, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_HLINE_MENU_OPEN_IFDOCO_COMPLETE, CHANNEL_TRCHART, params)
                        )
                    }
                    else -> null
                }
            }
            // チャートからの取消確認・完了
            TrChartRatSituation.CHART_ORDER_CANCEL -> {
                // Built for any order, even one whose kind is null; in that case only the order
                // parameter on the complete step is null.
                TrChartRatOrderParameter(
                    SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CANCEL_BUTTON, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CANCEL_CONFIRM, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CANCEL_COMPLETE, CHANNEL_TRCHART, params)
                )
            }
            // 注文オプションメニュー
            TrChartRatSituation.OM_ORDER -> {
                // shouldCancel chooses between the cancel triple and the change (correction)
                // triple; no other situation reads it.
                if(shouldCancel) {
                    // 取消確認・完了
                    TrChartRatOrderParameter(
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_BUTTON, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_CONFIRM, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_OMENU_CANCEL_COMPLETE, CHANNEL_TRCHART, params)
                    )
                } else {
                    // 訂正注文
                    TrChartRatOrderParameter(
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CHANGE_BUTTON, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CHANGE_CONFIRM, CHANNEL_TRCHART),
                        SiteCatalystParameter(PAGE_NAME_TRCHART_OLINE_CHANGE_COMPLETE, CHANNEL_TRCHART, params)
                    )
                }
            }
            // Position-line flows are chosen by order kind, and single settlement leave orders are
            // further split by execution condition.
            TrChartRatSituation.OM_POSITION -> {
                when(order.orderKind) {
                    // 単一建玉ライン 決済指値、逆指値
                    OrderKind.SETTLEMENT_LEAVE_ORDER,
                    OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER -> {
                        // LIMIT maps to leave_limit, STOP and TRAIL both map to leave_stop, and
                        // any other condition returns null for the whole call. For example,
                        // CORRECT_SETTLEMENT_LEAVE_ORDER with TRAIL gives
                        // trchart:pline:close:leave_stop:button, :confirm and :complete.
                        when(order.executionCondition1Value) {
                            ExecutionConditionCode.LIMIT -> {
                                TrChartRatOrderParameter(
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_BUTTON, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_CONFIRM, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_LIMIT_COMPLETE, CHANNEL_TRCHART, params)
                                )
                            }
                            ExecutionConditionCode.STOP -> {
                                TrChartRatOrderParameter(
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_BUTTON, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_CONFIRM, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_COMPLETE, CHANNEL_TRCHART, params)
                                )
                            }
                            ExecutionConditionCode.TRAIL -> {
                                TrChartRatOrderParameter(
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_BUTTON, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_CONFIRM, CHANNEL_TRCHART),
                                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_LEAVE_STOP_COMPLETE, CHANNEL_TRCHART, params)
                                )
                            }
                            else -> null
                        }
                    }
                    // 建玉ライン OCO注文
                    OrderKind.SETTLEMENT_OCO,
                    OrderKind.CORRECT_SETTLEMENT_OCO -> {
                        TrChartRatOrderParameter(
                            SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_BUTTON, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_CONFIRM, CHANNEL_TRCHART),
                            SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_OCO_COMPLETE, CHANNEL_TRCHART, params)
                        )
                    }
                    // Every other order kind and null are listed one by one instead of using else.
                    // Because this when supplies the branch value, the compiler rejects it once a
                    // new OrderKind value exists, until that value is placed in one of these
                    // cases.
                    OrderKind.NEW_LEAVE_ORDER,
                    OrderKind.NEW_IFD,
                    OrderKind.NEW_IFO,
                    OrderKind.AS_STREAMING_ORDER,
                    OrderKind.NEW_STREAMING_ORDER,
                    OrderKind.NEW_OCO,
                    OrderKind.SETTLEMENT_STREAMING_ORDER,
                    OrderKind.SELECT_SETTLEMENT_ORDER,
                    OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
                    OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
                    OrderKind.SELECT_SETTLEMENT_OCO_ORDER,
                    OrderKind.CORRECT_NEW_LEAVE_ORDER,
                    OrderKind.CORRECT_NEW_IFD,
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
                    OrderKind.CORRECT_NEW_OCO,
                    OrderKind.CORRECT_NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
                    OrderKind.CANCEL_ORDER,
                    null -> null
                }
            }
            // 即時決済
            TrChartRatSituation.OM_STREAMING_SETTLEMENT -> {
                // 複数建玉ライン即時決済
                TrChartRatOrderParameter(
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_BUTTON, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_CONFIRM, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_STREAMING_COMPLETE, CHANNEL_TRCHART)
                )
            }
            // 全決済
            TrChartRatSituation.OM_ALL_SETTLEMENT -> {
                // As with streaming settlement, the complete step omits the order parameter, so
                // the params built above are not passed on for settle-all.
                TrChartRatOrderParameter(
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_BUTTON, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_CONFIRM, CHANNEL_TRCHART),
                    SiteCatalystParameter(PAGE_NAME_TRCHART_PLINE_CLOSE_ALL_COMPLETE, CHANNEL_TRCHART)
                )
            }
        }
    }
}
