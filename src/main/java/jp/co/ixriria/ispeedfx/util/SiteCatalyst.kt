/*
 * Builds analytics tracking calls for page views and order and chart events, and starts the tasks
 * that send them. The track overloads drop calls that lack a page name or channel and read the
 * send and dump switches from SiteCatalystData.shared. They prefix page and channel with an
 * account tag chosen from App.loginStatus, then log the call, hand it to request, or both. request
 * reads the server flags in App.siteCatalystRow and App.ratRow and, using a fixed application ID,
 * decides whether a SiteCatalystTask, a RATTask or both are started. The create helpers build
 * option maps of the kind track accepts, keyed events/r4/r5 for orders and v16/c16/v17/c17/r2 for
 * charts.
 */
package jp.co.ixriria.ispeedfx.util

import android.graphics.Point

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.RATTask
import jp.co.ixriria.ispeedfx.SiteCatalystTask
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckRAT.RATFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst.SiteCatalystFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst.SiteCatalystFlagRS
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

class SiteCatalyst {

    /**
     * Event codes sent under the "events" key; value is the exact string put into the option map.
     */
    enum class EventsType(val value: String) {
        EVENT5("event5"),
        EVENT6("event6"),
        EVENT7("event7"),
        EVENT8("event8");

        companion object {
            /**
             * Exhaustive when over OrderKind with no else. New orders give EVENT5, settlements
             * give EVENT6, corrections and CANCEL_ORDER give EVENT7, and AS_STREAMING_ORDER gives
             * EVENT8. A new OrderKind constant stops this compiling until it is placed in a group.
             */
            fun convertEventsType(orderKind: OrderKind): EventsType {
                return when (orderKind) {
                    OrderKind.NEW_STREAMING_ORDER,
                    OrderKind.NEW_LEAVE_ORDER,
                    OrderKind.NEW_IFD,
                    OrderKind.NEW_OCO,
                    OrderKind.NEW_IFO -> {
                        EVENT5
                    }
                    OrderKind.SETTLEMENT_STREAMING_ORDER,
                    OrderKind.SETTLEMENT_LEAVE_ORDER,
                    OrderKind.SETTLEMENT_OCO,
                    OrderKind.SELECT_SETTLEMENT_ORDER,
                    OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
                    OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
                    OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                        EVENT6
                    }
                    OrderKind.CORRECT_NEW_LEAVE_ORDER,
                    OrderKind.CORRECT_NEW_IFD,
                    OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
                    OrderKind.CORRECT_NEW_OCO,
                    OrderKind.CORRECT_NEW_IFO,
                    OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
                    OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER,
                    OrderKind.CORRECT_SETTLEMENT_OCO,
                    OrderKind.CANCEL_ORDER -> {
                        EVENT7
                    }
                    OrderKind.AS_STREAMING_ORDER -> {
                        EVENT8
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Declared var, so the instance callers reach through shared can be replaced at runtime.
         */
        var shared = SiteCatalyst()
        private const val KEY_EVENTS = "events"
        private const val KEY_R2 = "r2"
        private const val KEY_R4 = "r4"
        private const val KEY_R5 = "r5"
        private const val KEY_V16 = "v16"
        private const val KEY_C16 = "c16"
        private const val KEY_V17 = "v17"
        private const val KEY_C17 = "c17"

        /**
         * Account tags are prepended to page name and channel in track and lead the c16 and c17
         * values. ACCOUNT_ELSE is used for logged-out and visitor states.
         */
        private const val ACCOUNT_LIVE = "[member]"
        private const val ACCOUNT_DEMO = "[demo]"
        private const val ACCOUNT_ELSE = ""
        private const val COLON = ":"
        private const val NONE = "none"
    }

    val displaySize = Point()

    /**
     * A null parameter turns into a null page name and channel, so the other overload returns
     * without doing anything.
     */
    fun track(param: SiteCatalystParameter?) {
        track(param?.pageName, param?.channel, param?.option)
    }

    fun track(pageName: String?, channel: String?, option: Map<String, String>? = null) {
        if (pageName == null || channel == null) {
            // Required parameter is not set.
            return
        }

        // Sending and debug dumping are independent switches, so either one can run alone; only
        // when both are off is nothing done.
        val signalEnable = SiteCatalystData.shared.isEnabled
        val dumpEnable = SiteCatalystData.shared.isEnabledDump
        if (!signalEnable && !dumpEnable) {
            return
        }

        // The joined option text is built only for the debug line; request still gets the original
        // map. For example, events=event5 and r4=3 become "events:event5,r4:3", in the map's
        // iteration order.
        var option_str = ""
        if (dumpEnable && option != null) {
            for (key in option.keys) {
                val value = option[key]
                if (option_str.isNotEmpty()) {
                    option_str += ","
                }
                option_str += "$key:$value"
            }
        }

        // For example, DEMO with page name "chart" sends "[demo]chart". LOGOUT and VISITOR fall
        // into the else branch and send the names unchanged.
        when (App.loginStatus) {
            LoginStatus.LIVE -> {
                if (signalEnable) {
                    request("$ACCOUNT_LIVE$pageName", "$ACCOUNT_LIVE$channel", option)
                }
                if (dumpEnable) {
                    App.debug("@@@ siteCatalyst: pageName: $ACCOUNT_LIVE$pageName, channel: $ACCOUNT_LIVE$channel, option: $option_str")
                }
            }
            LoginStatus.DEMO -> {
                if (signalEnable) {
                    request("$ACCOUNT_DEMO$pageName", "$ACCOUNT_DEMO$channel", option)
                }
                if (dumpEnable) {
                    App.debug("@@@ siteCatalyst: pageName: $ACCOUNT_DEMO$pageName, channel: $ACCOUNT_DEMO$channel, option: $option_str")
                }
            }
            else -> {
                if (signalEnable) {
                    request(pageName, channel, option)
                }
                if (dumpEnable) {
                    App.debug("@@@ siteCatalyst: pageName: $pageName, channel: $channel, option: $option_str")
                }
            }
        }
    }

    /**
     * With no site flag row, nothing is sent, not even RAT, whatever the RAT flag holds.
     */
    private fun request(pageName: String, channel: String, option: Map<String, String>? = null) {
        val sFlag = App.siteCatalystRow?.siteCatalystFlag
        val rFlag = App.ratRow?.ratFlag
        if (sFlag == null) {
            return
        }
        // Application type of this build
        val Application_ID = "hk"

        // With the ID fixed at "hk", this when always takes the first branch and casts the flag to
        // SiteCatalystFlag.
        when (Application_ID) {
            "hk", "sb" -> {
                requestSiteCatalyst(pageName, channel, option, sFlag as SiteCatalystFlag)
            }
            "rb" -> {
                requestSiteCatalystAndRAT(pageName, channel, option, sFlag as SiteCatalystFlag)
            }
            "rs" -> {
                requestSiteCatalystAndRAT_RS(pageName, channel, option, sFlag as SiteCatalystFlagRS, rFlag as RATFlag)
            }
        }
    }

    /**
     * Every flag value except INACTIVE, RAT values included, starts only a SiteCatalystTask.
     */
    fun requestSiteCatalyst(pageName: String, channel: String, option: Map<String, String>? = null, flag: SiteCatalystFlag) {
        when (flag) {
            SiteCatalystFlag.INACTIVE -> {
                App.debug("siteCatalyst INACTIVE")
            }
            else -> {
                App.debug("siteCatalyst ACTIVE")

                // データ送信処理
                SiteCatalystTask(pageName, channel, option).execute()
            }
        }

    }

    /**
     * ACTIVE_RAT starts only a RATTask, while ACTIVE_SITECATALYST_RAT starts both tasks with the
     * same arguments.
     */
    fun requestSiteCatalystAndRAT(pageName: String, channel: String, option: Map<String, String>? = null, flag: SiteCatalystFlag) {
        when (flag) {
            SiteCatalystFlag.INACTIVE -> {
                App.debug("siteCatalyst INACTIVE")
            }
            SiteCatalystFlag.ACTIVE_SITECATALYST -> {
                App.debug("siteCatalyst ACTIVE_SITECATALYST")

                // データ送信処理
                SiteCatalystTask(pageName, channel, option).execute()
            }
            SiteCatalystFlag.ACTIVE_RAT -> {
                App.debug("siteCatalyst ACTIVE_RAT")

                // データ送信処理
                RATTask(pageName, channel, option).execute()
            }
            SiteCatalystFlag.ACTIVE_SITECATALYST_RAT -> {
                App.debug("siteCatalyst ACTIVE_SITECATALYST_RAT")

                // データ送信処理
                SiteCatalystTask(pageName, channel, option).execute()
                RATTask( pageName, channel, option).execute()
            }
        }
    }

    /**
     * The two flags are checked one after the other and independently, so either sender can run
     * alone or both together; any other values only write an empty debug line.
     */
    fun requestSiteCatalystAndRAT_RS(pageName: String, channel: String, option: Map<String, String>? = null, sFlag: SiteCatalystFlagRS, rFlag: RATFlag) {
        when (sFlag) {
            SiteCatalystFlagRS.INACTIVE -> {
                App.debug("siteCatalyst INACTIVE")
            }
            SiteCatalystFlagRS.ACTIVE -> {
                App.debug("siteCatalyst ACTIVE")

                // データ送信処理
                SiteCatalystTask(pageName, channel, option).execute()
            }
            else -> {
                App.debug("")
            }
        }

        when (rFlag) {
            RATFlag.INACTIVE -> {
                App.debug("RAT INACTIVE")
            }
            RATFlag.ACTIVE -> {
                App.debug("RAT ACTIVE")

                // データ送信処理
                RATTask(pageName, channel, option).execute()
            }
            else -> {
                App.debug("")
            }
        }
    }

    /**
     * r4 is the currency pair code in decimal and r5 is the buy/sell code string. For example,
     * EVENT6 with pair 3 gives events=event6, r4=3 and r5 set to that code's codeString.
     */
    fun createOrderParameter(eventsType: EventsType, currencyPairCode: Int, buySellCode: BuySellCode): Map<String, String> {
        val r4Value = createR4Value(currencyPairCode)
        val r5Value = createR5Value(buySellCode)

        return mapOf(
            KEY_EVENTS to eventsType.value,
            KEY_R4 to r4Value,
            KEY_R5 to r5Value
        )
    }

    /**
     * v16 and c16 carry the same value, as do v17 and c17; r2 depends on whether the period is
     * TICK.
     */
    fun createTickerSymbolChartTrendOscillatorParameter(currencyPairCode: Int, period: Period, bidAsk: BidAsk, chartType: ChartType, trendList: List<ChartSettingsType>, oscillatorList: List<ChartSettingsType>): Map<String, String> {
        val isTick = period == Period.TICK
        val r2Value = createR2Value(isTick, chartType)
        val c16Value = createC16Value(currencyPairCode, period, bidAsk)
        val c17Value = createC17Value(trendList, oscillatorList)

        return mapOf(
            KEY_V16 to c16Value,
            KEY_C16 to c16Value,
            KEY_C17 to c17Value,
            KEY_V17 to c17Value,
            KEY_R2 to r2Value
        )
    }

    /**
     * Exhaustive over the four login states, so a new LoginStatus value must be given a tag here
     * before this compiles.
     */
    private fun createAccountValue(): String {
        return when (App.loginStatus) {
            LoginStatus.LIVE -> ACCOUNT_LIVE
            LoginStatus.DEMO -> ACCOUNT_DEMO
            LoginStatus.LOGOUT, LoginStatus.VISITOR -> ACCOUNT_ELSE
        }
    }

    /**
     * Same grouping as convertEventsType, but the order kind read from the order is nullable, and
     * null throws IllegalArgumentException with no message.
     */
    fun createEventsValue(orderWithMessage: TrChartOrderWithMessage): EventsType {
        return when (orderWithMessage.order.orderKind) {
            OrderKind.NEW_STREAMING_ORDER,
            OrderKind.NEW_LEAVE_ORDER,
            OrderKind.NEW_IFD,
            OrderKind.NEW_OCO,
            OrderKind.NEW_IFO -> {
                EventsType.EVENT5
            }
            OrderKind.SETTLEMENT_STREAMING_ORDER,
            OrderKind.SETTLEMENT_LEAVE_ORDER,
            OrderKind.SETTLEMENT_OCO,
            OrderKind.SELECT_SETTLEMENT_ORDER,
            OrderKind.SELECT_SETTLEMENT_STREAMING_ORDER,
            OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                EventsType.EVENT6
            }
            OrderKind.CORRECT_NEW_LEAVE_ORDER,
            OrderKind.CORRECT_NEW_IFD,
            OrderKind.CORRECT_NEW_IFD_OF_FIRST_EXECUTION,
            OrderKind.CORRECT_NEW_OCO,
            OrderKind.CORRECT_NEW_IFO,
            OrderKind.CORRECT_NEW_IFO_OF_FIRST_EXECUTION,
            OrderKind.CORRECT_SETTLEMENT_LEAVE_ORDER,
            OrderKind.CORRECT_SETTLEMENT_OCO,
            OrderKind.CANCEL_ORDER -> {
                EventsType.EVENT7
            }
            OrderKind.AS_STREAMING_ORDER -> {
                EventsType.EVENT8
            }
            null -> throw IllegalArgumentException()
        }
    }

    fun createR2Value(isTick: Boolean, chartType: ChartType): String {
        // For tick periods the chart type is ignored and ChartKeys.TICK is sent instead.
        return if (isTick) { ChartKeys.TICK } else { chartType.siteCatalystId }
    }

    fun createR4Value(currencyPairCode: Int): String {
        return "$currencyPairCode"
    }

    fun createR5Value(buySellCode: BuySellCode): String {
        return buySellCode.codeString
    }

    fun createC16Value(currencyPairCode: Int, period: Period, bidAsk: BidAsk): String {
        // Format is account, pair code, colon, period, then bid/ask in parentheses, using the
        // toString of Period and BidAsk. For example, LIVE with pair 3 gives "[member]3:" followed
        // by that period and bid/ask text.
        return "" + createAccountValue() + "$currencyPairCode" + COLON + period + "(" + bidAsk + ")"
    }

    /**
     * Output always has exactly three trend slots and three oscillator slots after the account
     * tag. Missing entries become "none" and entries past the third are dropped.
     */
    fun createC17Value(trendList: List<ChartSettingsType>, oscillatorList: List<ChartSettingsType>): String {
        var result = createAccountValue()
        // The colon after each trend slot, including the third, separates the last trend from the
        // first oscillator.
        for (i in 0 until 3) {
            val chartType = trendList.getOrNull(i)
            result += chartType?.getSiteCatalystId() ?: NONE
            result += COLON
        }
        for (i in 0 until 3) {
            val chartType = oscillatorList.getOrNull(i)
            result += chartType?.getSiteCatalystId() ?: NONE
            // No colon after the last oscillator slot. For example, DEMO with trend ids ["a"] and
            // no oscillators gives "[demo]a:none:none:none:none:none".
            if (i < 2) {
                result += COLON
            }
        }
        return result
    }
}
