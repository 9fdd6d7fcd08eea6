/*
 * Keeps the last-chosen screen for each section, per-screen chart settings (currency pair code,
 * bid/ask, period) and several check flags in one singleton. The init block loads every field from
 * the private "view_state" preferences, and save writes the same keys back. Enum fields are stored
 * as their rawValue ints and turned back into enums through init.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.SharedPreferences

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period

/**
 * App-wide view state. The init block reads the "view_state" preferences on first access, so
 * App.instance must be ready before this object is first touched.
 */
object ViewState {
    /**
     * These initial values are overwritten at once by the init block, which uses the same values
     * as its fallbacks, so keep the two in step.
     */
    var market: String = NGFXViews.marketDetail
    var chart: String = NGFXViews.multiChartPager
    var order: String = NGFXViews.asSpeed
    /**
     * The explicit getter would clash with the property's generated getOrder on the JVM, so it is
     * exported as orderValue instead.
     */
    @JvmName("orderValue") fun getOrder() = order
    var inquiry: String = NGFXViews.positionSummary
    var myPageIndex: Int = 0

    var singleChartCurrencyPairCode: Int = 1
    var singleChartBidAsk: BidAsk = BidAsk.BID
    var singleChartPeriod: Period = Period.DAY

    var asSpeedCurrencyPairCode: Int = 1
    var asSpeedBidAsk: BidAsk = BidAsk.BID
    var asSpeedPeriod: Period = Period.DAY

    var circleMeterCurrencyPairCode: Int = 1
    var circleMeterBidAsk: BidAsk = BidAsk.BID
    var circleMeterPeriod: Period = Period.DAY

    var circleMeterTutorialChecked: Boolean = false
    var circleMeterDisclaimerChecked: Boolean = false

    var profitPerformanceChecked: Boolean = true
    var profitNotificationChecked: Boolean = true
    var highLowNotificationChecked: Boolean = true

    init {
        val preferenceName = "view_state"
        // Inside this block the SharedPreferences is the receiver, so the bare getString and
        // getInt calls read from it.
        with(App.instance.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)) {
            // getString is given a null default so the elvis can supply the screen default when
            // the key is missing.
            market = getString("market", null) ?: NGFXViews.marketDetail
            chart = getString("chart", null) ?: NGFXViews.multiChartPager
            order = getString("order", null) ?: NGFXViews.asSpeed
            inquiry = getString("inquiry", null) ?: NGFXViews.positionSummary
            myPageIndex = getInt("myPageIndex", 0)

            singleChartCurrencyPairCode = getInt("singleChartCurrencyPairCode", 1)
            // An absent key reads as -1; whenever BidAsk.init returns null the field falls back to
            // BID, and Period likewise falls back to DAY.
            singleChartBidAsk = BidAsk.init(getInt("singleChartBidAsk", -1)) ?: BidAsk.BID
            singleChartPeriod = Period.init(getInt("singleChartPeriod", -1)) ?: Period.DAY

            asSpeedCurrencyPairCode = getInt("asSpeedCurrencyPairCode", 1)
            asSpeedBidAsk = BidAsk.init(getInt("asSpeedBidAsk", -1)) ?: BidAsk.BID
            asSpeedPeriod = Period.init(getInt("asSpeedPeriod", -1)) ?: Period.DAY

            circleMeterCurrencyPairCode = getInt("circleMeterCurrencyPairCode", 1)
            circleMeterBidAsk = BidAsk.init(getInt("circleMeterBidAsk", -1)) ?: BidAsk.BID
            circleMeterPeriod = Period.init(getInt("circleMeterPeriod", -1)) ?: Period.DAY

            circleMeterTutorialChecked = getBoolean("circleMeterTutorialChecked", false)
            circleMeterDisclaimerChecked = getBoolean("circleMeterDisclaimerChecked", false)

            profitPerformanceChecked = getBoolean("profitPerformanceChecked", true)
            profitNotificationChecked = getBoolean("profitNotificationChecked", true)
            highLowNotificationChecked = getBoolean("highLowNotificationChecked", true)
        }
    }

    /**
     * Every key written here must match the key init reads, or the saved value is silently ignored
     * on the next load.
     */
    fun save(context: Context) {
        val preferenceName = "view_state"
        with(context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit()) {
            putString("market", market)
            putString("chart", chart)
            putString("order", order)
            putString("inquiry", inquiry)
            putInt("myPageIndex", myPageIndex)

            putInt("singleChartCurrencyPairCode", singleChartCurrencyPairCode)
            putInt("singleChartBidAsk", singleChartBidAsk.rawValue)
            putInt("singleChartPeriod", singleChartPeriod.rawValue)

            putInt("asSpeedCurrencyPairCode", asSpeedCurrencyPairCode)
            putInt("asSpeedBidAsk", asSpeedBidAsk.rawValue)
            putInt("asSpeedPeriod", asSpeedPeriod.rawValue)

            putInt("circleMeterCurrencyPairCode", circleMeterCurrencyPairCode)
            putInt("circleMeterBidAsk", circleMeterBidAsk.rawValue)
            putInt("circleMeterPeriod", circleMeterPeriod.rawValue)

            putBoolean("circleMeterTutorialChecked", circleMeterTutorialChecked)
            putBoolean("circleMeterDisclaimerChecked", circleMeterDisclaimerChecked)

            putBoolean("profitPerformanceChecked", profitPerformanceChecked)
            putBoolean("profitNotificationChecked", profitNotificationChecked)
            putBoolean("highLowNotificationChecked", highLowNotificationChecked)

            // commit writes synchronously, so the values are stored by the time save returns.
            apply()
            commit()
        }
    }

    /**
     * Uses the application instance as the Context, so App.instance must already exist.
     */
    fun save() {
        save(App.instance)
    }
}
