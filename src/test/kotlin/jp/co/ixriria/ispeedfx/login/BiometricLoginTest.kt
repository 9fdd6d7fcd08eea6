/*
 * Tests the biometric step of a two-factor login against the Sessions stub. linkedDevice boots to
 * the login dialog, tells the shadow BiometricManager the device can authenticate, makes a new key
 * pair, and stores its Base64 public key on stub customer live02 with autoAuth on. Each test then
 * logs in, waits for the shadow biometric prompt, ends it with success or a lockout error, and
 * reads the tfaResult the stub recorded. DeviceKeyStore is installed before each test and removed
 * after it.
 */
package jp.co.ixriria.ispeedfx.login

import android.hardware.biometrics.BiometricManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.RSAKeyPair
import jp.co.ixriria.ispeedfx.login.LoginSteps.bootToLogin
import jp.co.ixriria.ispeedfx.login.LoginSteps.dialogTexts
import jp.co.ixriria.ispeedfx.login.LoginSteps.loginFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import stubs.Sessions

@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {
    @Before fun device() = DeviceKeyStore.install()
    @After fun close() {
        Boot.close(); LoginSteps.reset(); DeviceKeyStore.remove(); ShadowBiometricPrompt.reset()
        // CUSTOMERS is shared across tests, so the live02 fields these tests change are put back
        // to their start values.
        Sessions.CUSTOMERS["live02"]?.apply { autoAuth = false; pending = false; approval = null; publicKey = ""; tfaResult = 0 }
    }

    /** Boots to the login dialog on a device with biometrics, linked to live02 (its key pair held by the server). */
    private fun linkedDevice(): Pair<MainActivity, LoginFragment> {
        val (activity, lf) = bootToLogin()
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val rsa = RSAKeyPair().apply { createKeyPair() }
        // The stub keeps the public key of the pair made here, which together with autoAuth links
        // live02 to this device.
        Sessions.CUSTOMERS["live02"]!!.apply { autoAuth = true; publicKey = rsa.keyEncodeBase64(rsa.publicKey!!) }
        return activity to lf
    }

    /** Job: a two-factor login on the linked device asks for biometrics; the fingerprint tells the server (APITFAResultNotification) and the login completes. */
    @Test fun biometricLogin() {
        val (activity, lf) = linkedDevice()
        Boot.login(activity, "live02", status = null)
        // The prompt appears only after the login's server steps, so the test waits until the
        // shadow reports a current prompt.
        Boot.waitUntil(clock = true) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The test waits for both the LIVE status and the login dialog being gone before it checks
        // the recorded result.
        Boot.waitUntil(clock = true) { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        assertEquals(App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.OK), Sessions.CUSTOMERS["live02"]!!.tfaResult)
    }

    /** A failed biometric offers retry, SMS or cancel; SMS asks the server for a passcode and opens the passcode page. */
    @Test fun failedBiometricsCanFallBackToSms() {
        val (activity, lf) = linkedDevice()
        Boot.login(activity, "live02", status = null)
        Boot.waitUntil(clock = true) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The lockout error ends the prompt as a failure, which should bring up the dialog with
        // retry, SMS and cancel.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        Boot.waitUntil(clock = true) { "Send a code by SMS" in dialogTexts() }
        // The test taps the first view in the latest dialog whose text is "Send a code by SMS".
        Boot.tap(LoginSteps.viewsWithText(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView, "Send a code by SMS").first())
        // The passcode page counts as open when backing_edit is shown and the stub has issued a
        // passcode to live02.
        Boot.waitUntil(clock = true) { lf.backing_edit!!.isShown && Sessions.CUSTOMERS["live02"]!!.otp != null }
        assertEquals(App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.SMS), Sessions.CUSTOMERS["live02"]!!.tfaResult)
    }
}
