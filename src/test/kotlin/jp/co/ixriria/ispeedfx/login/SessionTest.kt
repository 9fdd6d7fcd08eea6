/*
 * Covers the two ways a live session ends. The user can log out from the menu and confirm, or the
 * stub server can expire the session; in that case the app shows the expiry message and then
 * reopens the login dialog. Both tests start from LoginSteps.loggedIn.
 */
package jp.co.ixriria.ispeedfx.login

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.login.LoginSteps.dialogTexts
import jp.co.ixriria.ispeedfx.login.LoginSteps.loggedIn
import jp.co.ixriria.ispeedfx.login.LoginSteps.loginFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Sessions

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @After fun close() { Boot.close(); LoginSteps.reset() }

    /** Job: the menu's logout button, confirmed, ends the session on the server (APILogout) and the menu offers login again. */
    @Test fun logoutFromTheMenu() {
        val activity = loggedIn()
        Boot.tap(activity.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
        Boot.waitUntil(clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.menu.logout_button!!)
        // The test waits for any dialog and then asserts its text, so a different dialog fails the
        // assertion instead of timing out.
        Boot.waitUntil(clock = true) { dialogTexts().isNotEmpty() }
        assertTrue("Log out?" in dialogTexts())
        LoginSteps.pressPositive()
        // Both the status and the button label must change, since either alone could come first.
        Boot.waitUntil(clock = true) { App.loginStatus == LoginStatus.VISITOR && activity.menu.logout_button!!.text.toString() == "Log in" }
        assertTrue("You have logged out." in dialogTexts())
        assertFalse(App.isLogin())
    }

    /** Job: a session the server ends is answered by the expiry message, then the login dialog again. */
    @Test fun expiredSessionShowsTheLoginDialogAgain() {
        val activity = loggedIn()
        // The expiry happens only on the stub. The app learns of it on a later exchange with the
        // server, so the wait advances the clock.
        Sessions.expire("live01")
        Boot.waitUntil(clock = true) { "Your session has expired. Please log in again." in dialogTexts() }
        LoginSteps.pressPositive()
        Boot.waitUntil(clock = true) { loginFragment(activity) != null }
        assertEquals("Log in", activity.menu.logout_button!!.text.toString())
    }
}
