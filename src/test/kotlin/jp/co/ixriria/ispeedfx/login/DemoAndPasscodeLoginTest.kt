package jp.co.ixriria.ispeedfx.login

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.login.LoginSteps.bootToLogin
import jp.co.ixriria.ispeedfx.login.LoginSteps.dialogTexts
import jp.co.ixriria.ispeedfx.login.LoginSteps.loginFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Sessions
import stubs.StubServer
import jp.co.ixriria.ispeedfx.BootProcedure

@RunWith(RobolectricTestRunner::class)
class DemoAndPasscodeLoginTest {
    @After fun close() { Boot.close(); LoginSteps.reset(); Sessions.otpSeconds = 300 }

    /** Job: the demo page of the boot's login dialog logs in to the demo book. */
    @Test fun demoLogin() {
        val (activity, lf) = bootToLogin()
        LoginSteps.toDemoPage(lf)
        lf.demo_loginid_edit!!.setText("demo01")
        lf.demo_password_edit!!.setText("pass01")
        Boot.tap(lf.login_button!!)
        Boot.waitUntil { App.loginStatus == LoginStatus.DEMO && loginFragment(activity) == null }
        assertEquals("D0000001", App.loginAccount!!.customerCode)
        assertEquals("demo01", activity.menu.account_name!!.text.toString())
        assertEquals("RakutenFXDemo", App.preferences.lastLoginService)
    }

    /** A demo login, once the server's promotion interval is set and the login count is reached, shows the demo promotion. */
    @Test fun demoLoginShowsThePromotionWhenTheServerAsks() {
        StubServer.promotion = "login=0,interval=1"
        BootProcedure::class.java.getDeclaredField("getCheckDemoPromotionFlag").apply { isAccessible = true }.set(null, null)
        try {
            val (activity, lf) = bootToLogin()
            LoginSteps.toDemoPage(lf)
            lf.demo_loginid_edit!!.setText("demo01")
            lf.demo_password_edit!!.setText("pass01")
            Boot.tap(lf.login_button!!)
            Boot.waitUntil { activity.supportFragmentManager.findFragmentByTag("DemoPromotionDialog") != null }
        } finally {
            StubServer.promotion = "login=3,interval=0"
            BootProcedure::class.java.getDeclaredField("getCheckDemoPromotionFlag").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Job: a customer with two-factor by SMS gets the passcode page; the passcode logs in (APIOneTimeLogin). */
    @Test fun passcodeLogin() {
        val (activity, lf) = bootToLogin()
        val live02 = Sessions.CUSTOMERS["live02"]!!
        Boot.login(activity, "live02", status = null)
        Boot.waitUntil { live02.otp != null && lf.backing_edit!!.isShown }
        assertTrue(lf.time_text!!.text.toString() in setOf("299s", "300s"))
        lf.backing_edit!!.setText(live02.otp)
        Boot.tap(lf.login_button!!)
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        assertEquals("Live Two", App.loginAccount!!.customerName)
    }

    /** A wrong passcode shows the server's message; closing it clears the six boxes for another try. */
    @Test fun wrongPasscodeShowsTheMessageAndClearsTheBoxes() {
        val (activity, lf) = bootToLogin()
        Boot.login(activity, "live02", status = null)
        Boot.waitUntil { lf.backing_edit!!.isShown }
        lf.backing_edit!!.setText("000000".takeIf { it != Sessions.CUSTOMERS["live02"]!!.otp } ?: "111111")
        Boot.tap(lf.login_button!!)
        Boot.waitUntil { "The passcode is incorrect." in dialogTexts() }
        LoginSteps.pressPositive()
        Boot.waitUntil { lf.backing_edit!!.text.isEmpty() }
        assertEquals("-", lf.code1_text!!.text.toString())
        assertFalse(lf.login_button!!.isEnabled)
        assertEquals(LoginStatus.VISITOR, App.loginStatus)
    }

    /** When the countdown runs out the timeout message shows; closing it returns to the ID/password form. */
    @Test fun passcodeTimeoutReturnsToTheForm() {
        Sessions.otpSeconds = 1
        val (activity, lf) = bootToLogin()
        Boot.login(activity, "live02", status = null)
        Boot.waitUntil(clock = true) { "0s" == lf.time_text!!.text.toString() && "The passcode has expired. Please log in again." in dialogTexts() }
        LoginSteps.pressPositive()
        Boot.waitUntil { lf.pager!!.isShown }
        assertFalse(lf.backing_edit!!.isShown)
    }
}
