package jp.co.ixriria.ispeedfx.push

import android.os.Looper
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.login.LoginSteps
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlayServices
import stubs.Sessions

/** Job: push registration at login. The token that Play services issues to Firebase Messaging goes to the broker by APISetDevice. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    @After fun close() {
        App.isVillage = false
        Boot.close()
        LoginSteps.reset()
    }

    /** Boots to the login dialog and logs in as [user]; [village] runs the login as the village build does. */
    private fun login(user: String, village: Boolean = false) {
        val (_, lf) = LoginSteps.bootToLogin()
        Sessions.CUSTOMERS[user]!!.pushDevice = ""
        App.isVillage = village
        if (Sessions.CUSTOMERS[user]!!.demo()) {
            LoginSteps.toDemoPage(lf)
            lf.demo_loginid_edit!!.setText(user); lf.demo_password_edit!!.setText("pass01")
            lf.login_button!!.performClick()
        } else LoginSteps.liveLogin(lf, user)
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE || App.loginStatus == LoginStatus.DEMO }
    }

    /** Runs the main looper for [millis] (time in which a registration would have finished). */
    private fun settle(millis: Long = 3000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test fun aLiveLoginRegistersTheDeviceWithTheTokenPlayServicesIssued() {
        login("live01")
        Boot.waitUntil { Sessions.CUSTOMERS["live01"]!!.pushDevice.isNotEmpty() }
        assertEquals(PlayServices.issued.last(), Sessions.CUSTOMERS["live01"]!!.pushDevice)
        assertEquals("1", Sessions.CUSTOMERS["live01"]!!.platform)
    }

    @Test fun aDemoLoginRegistersNoDevice() {
        val before = PlayServices.issued.size
        login("demo01")
        settle()
        assertEquals(before, PlayServices.issued.size)
        assertEquals("", Sessions.CUSTOMERS["demo01"]!!.pushDevice)
    }

    @Test fun theVillageBuildRegistersNoDeviceAtALiveLogin() {
        val before = PlayServices.issued.size
        login("live01", village = true)
        settle()
        assertEquals(before, PlayServices.issued.size)
        assertEquals("", Sessions.CUSTOMERS["live01"]!!.pushDevice)
    }
}
