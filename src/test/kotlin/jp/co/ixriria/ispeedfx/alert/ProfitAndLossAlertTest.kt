/*
 * Robolectric tests for profit/loss alerts: `settings` opens the alert list from the preferences
 * row, `add` opens the unit screen and waits for its current P/L, and `enter` chooses loss or
 * profit, types the amount on the number pad and registers. Each helper returns or waits on the
 * activity the next helper needs, so they run in that order. `rows` reads the listed alerts back
 * from the list screen, leaving out rows whose alert number is 0.
 */
package jp.co.ixriria.ispeedfx.alert

import android.widget.Button
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.numeric.NumberPadFragment
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 2, second half: profit/loss alerts (the preferences' P/L alert row, the unit setting, APISetPLAlertSetting). */
@RunWith(RobolectricTestRunner::class)
class ProfitAndLossAlertTest {
    @After fun close() = AlertSupport.close()

    private fun settings(main: MainActivity): FragmentActivity {
        Boot.tap(AlertSupport.menu(main).preferences_button!!)
        val prefs = AlertSupport.next(main)
        // Finds the preferences row by its localized title; `first` throws if no row carries it.
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListRow>(prefs.window.decorView).first { getLocalized("FloatingPLAlertNotifySetting") in Boot.texts(it) })
        // Returns only once the list fragment has a view, since `add` looks up its add button in
        // that view.
        return AlertSupport.next(prefs).also { r -> AlertSupport.waitFor { AlertSupport.find<ProfitAndLossAlertSettingFragment>(r)?.view != null } }
    }

    /** The add button → the unit setting, its current P/L loaded. */
    private fun add(list: FragmentActivity): FragmentActivity {
        Boot.tap(AlertSupport.find<ProfitAndLossAlertSettingFragment>(list)!!.requireView().findViewById<Button>(R.id.profit_and_loss_alert_setting_add))
        // Waits for the current P/L because registering is checked against it, and the refusal
        // test types that very value.
        return AlertSupport.next(list).also { u -> AlertSupport.waitFor { AlertSupport.find<ProfitAndLossAlertUnitSettingFragment>(u)?.currentPlValue != null } }
    }

    /** The user chooses loss or profit, types [amount] on the number pad of the alert amount and taps Register. */
    private fun enter(unit: FragmentActivity, amount: Int, loss: Boolean) {
        val f = AlertSupport.find<ProfitAndLossAlertUnitSettingFragment>(unit)!!
        // Loss or profit is chosen before the amount, so the amount is typed as a plain positive
        // number.
        Boot.tap((if (loss) f.lossButton else f.profitButton)!!)
        Boot.tap(f.alertPlInput!!.valueButton!!)
        // The pad is a dialog fragment; its keys are read only once its dialog is showing.
        AlertSupport.waitFor { AlertSupport.find<NumberPadFragment>(unit)?.dialog?.isShowing == true }
        val pad = AlertSupport.find<NumberPadFragment>(unit)!!.dialog!!.window!!.decorView
        // AC is tapped before the digits so the typed number does not follow a value already on
        // the pad.
        Boot.tap(pad.findViewWithTag("AC"))
        // Each character of the amount's decimal text is tapped by its key tag: 30000 taps "3"
        // then "0" four times.
        amount.toString().forEach { Boot.tap(pad.findViewWithTag(it.toString())) }
        Boot.tap(pad.findViewById(R.id.ok))
        Boot.tap(f.registerButton!!)
    }

    /**
     * Rows with alert number 0 carry no registered alert and are left out, so an empty list means
     * nothing was registered.
     */
    private fun rows(list: FragmentActivity) = Boot.views<ProfitAndLossAlertSettingRow>(list.window.decorView).filter { it.record.alertNo != 0 }

    @Test fun aLossAlertForAllPairsIsRegisteredAndListed() {
        val list = settings(AlertSupport.start())
        val unit = add(list)
        enter(unit, 30000, loss = true)
        AlertSupport.waitFor { unit.isFinishing }
        AlertSupport.back()
        AlertSupport.waitFor { rows(list).isNotEmpty() }
        // A loss of 30000 is stored as the signed amount −30000.0, compared exactly.
        assertEquals(-30000.0, rows(list).single().record.appraisalPLBookAmountSet, 0.0)
    }

    @Test fun anAmountEqualToTheCurrentProfitAndLossIsRefused() {
        val list = settings(AlertSupport.start())
        val unit = add(list)
        val f = AlertSupport.find<ProfitAndLossAlertUnitSettingFragment>(unit)!!
        // The amount typed is the loaded current P/L itself, which the unit screen must refuse.
        enter(unit, f.currentPlValue!!, loss = false)
        AlertSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(Boot.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(getLocalized("plAlertSettingCurrentPLMatch")))
        // The refused unit screen stays open, so the user can change the amount.
        assertFalse(unit.isFinishing)
    }
}
