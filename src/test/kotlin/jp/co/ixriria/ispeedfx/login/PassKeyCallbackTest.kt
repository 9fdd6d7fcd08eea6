package jp.co.ixriria.ispeedfx.login

import android.content.Intent
import android.net.Uri
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.auth.passkey.PassKeyBrowserActivity
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Passkey login has no caller (README); the browser's callback after registering a passkey does reach the app. */
@RunWith(RobolectricTestRunner::class)
class PassKeyCallbackTest {
    @After fun close() { Boot.close(); LoginSteps.reset(); App.hasPassKey = false }

    private fun callback(query: String): PassKeyBrowserActivity {
        LoginSteps.loggedIn()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fx-fido2-callback://complete?$query"))
        return Robolectric.buildActivity(PassKeyBrowserActivity::class.java, intent).setup().get()
    }

    /** A registered passkey turns auto-login off and shows the passkey login button from then on. */
    @Test fun registeredPasskeyIsRemembered() {
        val a = callback("result=success&action=regist&loginId=live01")
        assertTrue(a.isFinishing)
        assertTrue(App.hasPassKey)
        assertTrue(App.globalStore.boolean(StoreKeys.SHOULD_SHOW_PASS_KEY_LOGIN_BUTTON, false))
        assertEquals("", App.globalStore.string(StoreKeys.AUTO_LOGIN, "x"))
    }

    @Test fun failedRegistrationChangesNothing() {
        val a = callback("result=failure&errorId=E01")
        assertTrue(a.isFinishing)
        assertFalse(App.hasPassKey)
    }
}
