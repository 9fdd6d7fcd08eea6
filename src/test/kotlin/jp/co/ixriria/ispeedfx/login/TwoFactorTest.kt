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

@RunWith(RobolectricTestRunner::class)
class TwoFactorTest {
    private val waiting = "Waiting for authentication on your device."

    @After fun close() {
        Boot.close(); LoginSteps.reset()
        Sessions.CUSTOMERS["live02"]?.apply { autoAuth = false; pending = false; approval = null }
    }

    /** Boots and logs in live02 with two-factor on the linked device: the app waits and polls. */
    private fun pendingLogin(): Pair<jp.co.ixriria.ispeedfx.MainActivity, jp.co.ixriria.ispeedfx.LoginFragment> {
        val (activity, lf) = bootToLogin()
        Sessions.CUSTOMERS["live02"]!!.autoAuth = true
        Boot.login(activity, "live02", status = null)
        Boot.waitUntil(clock = true) { waiting in dialogTexts() }
        return activity to lf
    }

    /** Job: a login the server answers "two-factor pending" polls until the device approves, then logs in. */
    @Test fun pendingTwoFactorLoginPollsUntilApproved() {
        val (activity, _) = pendingLogin()
        LoginSteps.runFor(2)
        assertEquals(LoginStatus.VISITOR, App.loginStatus)
        Sessions.answerTFA("live02", true)
        Boot.waitUntil(clock = true) { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        assertEquals("Live Two", App.loginAccount!!.customerName)
        assertFalse(waiting in dialogTexts())
    }

    /** The device refusing turns the wait into the passcode page. */
    @Test fun refusedOnTheDeviceFallsBackToThePasscode() {
        val (_, lf) = pendingLogin()
        Sessions.answerTFA("live02", false)
        Boot.waitUntil(clock = true) { lf.backing_edit!!.isShown && Sessions.CUSTOMERS["live02"]!!.otp != null }
        assertEquals(LoginStatus.VISITOR, App.loginStatus)
    }

    /** Cancel in the waiting dialog stops the polling and returns to the ID/password form. */
    @Test fun cancelStopsWaiting() {
        val (_, lf) = pendingLogin()
        LoginSteps.pressPositive()
        Boot.waitUntil(clock = true) { lf.pager!!.isShown }
        Sessions.answerTFA("live02", true)
        LoginSteps.runFor(2)
        assertEquals(LoginStatus.VISITOR, App.loginStatus)
        assertTrue(Sessions.CUSTOMERS["live02"]!!.pending)
    }
}
