/*
 * A refresh only calls getEconomicCalendarDataTask and does nothing else.
 */
package jp.co.ixriria.ispeedfx.market

internal suspend fun EconomicCalendarFragment.economicCalendarRefreshBody() {
    getEconomicCalendarDataTask()
}
