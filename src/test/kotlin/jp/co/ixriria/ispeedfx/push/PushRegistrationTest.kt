/*
 * Checks that a live login hands a push token to the broker, and that a demo login or the village
 * build hands none. Each test goes through login(), which first clears the customer's stored
 * pushDevice, so any value found later was written by this login. The live test waits until the
 * stub session holds a device, then compares it with the last token the PlayServices stub issued.
 * The other two tests compare the stub's issued count before and after the login instead.
 */
package jp.co.ixriria.ispeedfx.push

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.login.LoginSteps
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayServices
import stubs.Sessions

/** Job: push registration at login. The token that Play services issues to Firebase Messaging goes to the broker by APISetDevice. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    /**
     * App.isVillage is shared state that login() sets, so it is put back here; otherwise a village
     * test would make later live tests log in as the village build.
     */
    @After fun close() {
        App.isVillage = false
        Boot.close()
        LoginSteps.reset()
    }

    /** Boots and logs in as [user]; [village] runs the login as the village build does. */
    private fun login(user: String, village: Boolean = false) {
        val a = Boot.start()
        // Cleared so that the live test's wait and the other tests' empty checks both see only
        // what this login writes.
        Sessions.CUSTOMERS[user]!!.pushDevice = ""
        App.isVillage = village
        // Demo customers log in through the demo page of the login dialog; every other customer
        // goes through Boot.login.
        if (Sessions.CUSTOMERS[user]!!.demo()) {
            val lf = Boot.loginDialog(a)
            LoginSteps.toDemoPage(lf)
            lf.demo_loginid_edit!!.setText(user); lf.demo_password_edit!!.setText("pass01")
            Boot.tap(lf.login_button!!)
            Boot.waitUntil { App.loginStatus == LoginStatus.DEMO }
        } else Boot.login(a, user)
    }

    @Test fun aLiveLoginRegistersTheDeviceWithTheTokenPlayServicesIssued() {
        login("live01")
        Boot.waitUntil { Sessions.CUSTOMERS["live01"]!!.pushDevice.isNotEmpty() }
        assertEquals(PlayServices.issued.last(), Sessions.CUSTOMERS["live01"]!!.pushDevice)
        assertEquals("1", Sessions.CUSTOMERS["live01"]!!.platform)
    }

    @Test fun aDemoLoginRegistersNoDevice() {
        // Counted before the login, so that a token request made during the login would show up as
        // a larger count.
        val before = PlayServices.issued.size
        login("demo01")
        LoginSteps.runFor(3)
        assertEquals(before, PlayServices.issued.size)
        assertEquals("", Sessions.CUSTOMERS["demo01"]!!.pushDevice)
    }

    @Test fun theVillageBuildRegistersNoDeviceAtALiveLogin() {
        val before = PlayServices.issued.size
        login("live01", village = true)
        LoginSteps.runFor(3)
        assertEquals(before, PlayServices.issued.size)
        assertEquals("", Sessions.CUSTOMERS["live01"]!!.pushDevice)
    }
}
