/*
 * Boot-level Robolectric tests against the stub server: a normal boot must reach the market tab,
 * and emergency flag 2 must show the server's emergency message, finish the activity once it is
 * acknowledged and leave the boot incomplete.
 */
package jp.co.ixriria.ispeedfx

import android.app.AlertDialog
import android.content.DialogInterface
import jp.co.ixriria.ispeedfx.market.MarketFragment
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @After
    fun close() {
        Boot.close()
        // Reset to 0 so a later test does not boot under an emergency flag.
        StubServer.setEmergencyFlag(0)
    }

    @Test
    fun bootReachesTheMarketTab() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete && activity.supportFragmentManager.findFragmentById(R.id.container) is MarketFragment }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun emergencyFlag2StopsTheBoot() {
        // Set before Boot.start, so it is in place when the app boots.
        StubServer.setEmergencyFlag(2)
        val activity = Boot.start()
        Boot.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == StubServer.emergencyMessage } == true }
        Boot.tap((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        Boot.waitUntil { activity.isFinishing }
        assertFalse(App.isBootComplete)
    }
}
