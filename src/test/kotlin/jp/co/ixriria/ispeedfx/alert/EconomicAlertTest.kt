package jp.co.ixriria.ispeedfx.alert

import android.content.DialogInterface
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.*
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.Alerts

/** Job 2, first half: economic-indicator alerts (the market tab's economic page, its alert button). */
@RunWith(RobolectricTestRunner::class)
class EconomicAlertTest {
    @After fun close() { AlertSupport.close(); jp.co.ixriria.ispeedfx.ng.ViewState.market = jp.co.ixriria.ispeedfx.ng.NGFXViews.marketDetail }   // a new process opens the market tab on its first page

    /** The market tab's economic calendar page → its alert button: the economic alert screen, on its status page. */
    private fun alerts(main: MainActivity): androidx.fragment.app.FragmentActivity {
        val market = AlertSupport.find<jp.co.ixriria.ispeedfx.market.MarketFragment>(main)!!
        Boot.tapSegment(market.requireView().findViewById(R.id.segmented), 4)
        Thread.sleep(jp.co.ixriria.ispeedfx.ng.NGToolbar.TOOL_BUTTON_TAP_INTERVAL)   // the toolbar drops a tap within 0.5 s (wall clock) of its last: a user's next tap comes later
        Boot.tap(market.toolbar!!.leftButtons[0]!!)
        return AlertSupport.next(main)
    }

    /** On, for indicators of two stars, for the USA; registered. */
    private fun subscribeToUSTwoStars(main: MainActivity) {
        val relay = alerts(main)
        AlertSupport.waitFor { AlertSupport.find<EconomicCalendarAlertFragment>(relay)?.view != null }
        Boot.tapSegment(AlertSupport.find<EconomicCalendarAlertFragment>(relay)!!.toolbar!!.segmentedControl, 0)   // the settings page
        AlertSupport.scrolledIn(relay) { AlertSupport.find<EconomicCalendarAlertSettingFragment>(relay)?.masterSwitch }
        AlertSupport.waitFor { AlertSupport.find<EconomicCalendarAlertSettingFragment>(relay)?.termSegmented?.selectedIndex == 1 }
        val f = AlertSupport.find<EconomicCalendarAlertSettingFragment>(relay)!!
        Boot.tap(f.masterSwitch!!)
        Boot.tapSegment(f.importanceSegmented!!, 2)
        val countries = f.countryListView!!
        val usa = (0 until countries.adapter.count).first { (countries.adapter.getItem(it) as EconomicCountryAlertItem).name == "米国" }
        countries.setSelection(usa)   // scrolled to it
        Boot.layOut(countries)
        Boot.tap(countries.getChildAt(usa - countries.firstVisiblePosition).findViewById<SwitchCompat>(R.id.country_switch))
        AlertSupport.tapRight(AlertSupport.find<EconomicCalendarAlertFragment>(relay)!!)   // Save, on the parent's toolbar
        AlertSupport.waitFor { relay.isFinishing }
        AlertSupport.back()
    }

    private fun statusRows(relay: androidx.fragment.app.FragmentActivity) =
        Boot.views<EconomicCalendarAlertStatusRow>(relay.window.decorView).filter { it.messageLabel?.text?.isNotBlank() == true }

    @Test fun aSubscribedIndicatorIsListedOnTheStatusPage() {
        val main = AlertSupport.start()
        subscribeToUSTwoStars(main)
        Alerts.economicEvent("USD", "Nonfarm payrolls", 2)
        Alerts.economicEvent("USD", "Retail sales", 1)     // fewer stars than asked for
        Alerts.economicEvent("JPY", "Tankan survey", 2)    // a country not asked for
        val status = alerts(main)
        AlertSupport.waitFor { statusRows(status).isNotEmpty() }
        assertEquals(listOf("米国 Nonfarm payrolls 5分前"), statusRows(status).map { it.messageLabel!!.text.toString() })
    }

    @Test fun aReportedIndicatorIsDeletedAfterConfirmation() {
        val main = AlertSupport.start()
        subscribeToUSTwoStars(main)
        Alerts.economicEvent("USD", "ISM manufacturing", 2)
        val status = alerts(main)
        AlertSupport.waitFor { statusRows(status).isNotEmpty() }
        Boot.tap(statusRows(status).single().removeButton!!)
        Boot.tap((ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        AlertSupport.waitFor { statusRows(status).isEmpty() }
    }
}
