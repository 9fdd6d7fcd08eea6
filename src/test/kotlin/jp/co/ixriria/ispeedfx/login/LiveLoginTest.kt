/*
 * Drives the live login path through the login dialog the boot shows, against customers held by
 * the stub Sessions: a good login, an ID routed to another book, a wrong password, the form's
 * button rule and the notices that follow login. Each test starts with Boot.start. The @After step
 * closes the boot and clears App's login globals, so the next test begins as a visitor.
 */
package jp.co.ixriria.ispeedfx.login

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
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
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.dialogs.ImportantNoticeDialog
import stubs.Sessions

@RunWith(RobolectricTestRunner::class)
class LiveLoginTest {
    @After fun close() { Boot.close(); LoginSteps.reset() }

    /** Job: live login from the boot's dialog runs the after-login chain and the menu shows the account. */
    @Test fun liveLoginFromTheBootDialog() {
        val activity = Boot.start()
        Boot.login(activity, "live01", status = null)
        // The dialog closes before the after-login chain finishes, so a second wait covers the
        // socket login and the base date. Asserting the menu after only the first wait could read
        // text from before the login.
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        Boot.waitUntil { SocketConnector.shared.isLogin && App.baseDate > 0 }
        assertEquals("Live One", activity.menu.account_name!!.text.toString())
        assertEquals("Log out", activity.menu.logout_button!!.text.toString())
        assertEquals("USD", App.preferences.bookType)
    }

    /** An ID starting "HH" goes to the HKD book's endpoint (HH0001 exists only there). */
    @Test fun hhPrefixLogsInToTheHkdBook() {
        val activity = Boot.start()
        Boot.login(activity, "HH0001", status = null)
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        assertEquals("HKD", App.preferences.bookType)
        assertEquals("HKD One", App.loginAccount!!.customerName)
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        val activity = Boot.start()
        // The third argument is the wrong password. The dialog stays open with the server's
        // message and the status stays VISITOR.
        Boot.login(activity, "live01", "wrong", status = null)
        Boot.waitUntil { "The login ID or password is incorrect." in dialogTexts() }
        assertEquals(LoginStatus.VISITOR, App.loginStatus)
        assertTrue(loginFragment(activity) != null)
    }

    @Test fun theFormHoldsLoginBackUntilBothFieldsAreFilled() {
        val (_, lf) = bootToLogin()
        // With only the password filled the button stays off, and setting the ID turns it on, so
        // the check follows each text change rather than a submit.
        lf.loginid_edit!!.setText("")
        lf.password_edit!!.setText("pass01")
        assertFalse(lf.login_button!!.isEnabled)
        lf.loginid_edit!!.setText("live01")
        assertTrue(lf.login_button!!.isEnabled)
    }

    /** After login, an account with an important notice gets the notice dialog; a password due for change gets the prompt. */
    @Test fun afterLoginNoticesFromTheLoginRow() {
        val activity = Boot.start()
        // The flags go on the shared stub customer after boot but before login, so the login reply
        // carries them. The finally block resets them because CUSTOMERS outlives the test.
        Sessions.CUSTOMERS["live01"]!!.apply { importantNotice = true; passwordChangePrompt = true }
        try {
            Boot.login(activity, "live01", status = null)
            Boot.waitUntil { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
            Boot.waitUntil { activity.supportFragmentManager.findFragmentByTag(ImportantNoticeDialog.TAG) != null }
            // The password prompt is awaited only after the notice dialog is found, so both must
            // appear, notice first.
            Boot.waitUntil { activity.supportFragmentManager.findFragmentByTag(LoginFragment.PASSWORD_DIALOG_TAG) != null }
        } finally {
            Sessions.CUSTOMERS["live01"]!!.apply { importantNotice = false; passwordChangePrompt = false }
        }
    }
}
