/*
 * Runs the fraud-alert SDK through the app's login against the stub risk server in
 * stubs.RiskBased. Each test sets RiskBased.sendForFX, logs in through Boot, waits until the stub
 * has a risk check for this device's UUID, and then reads that check's fields. startSdk clears the
 * SDK's static instance, entity and function map by reflection before calling the app's
 * initializer, so one process can play a fresh app start twice. close() resets the stub lists, the
 * SDK helper and the switch, because these are shared statics that outlive a single test.
 */
package jp.co.ixriria.ispeedfx.fraud

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.lorsabex.fraud.sdk.FraudAlertSDK
import jp.lorsabex.fraud.sdk.UserEnvEntityManager
import jp.lorsabex.fraud.sdk.VersionUtil
import jp.lorsabex.fraud.sdk.functions.FunctionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RiskBased

@RunWith(RobolectricTestRunner::class)
class FraudAlertSDKJobTest {
    @After
    fun close() {
        // the login's polling and socket end with the process: log out as the menu does
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; Boot.waitUntil { out } }
        Boot.close()
        APIInvoker.shared.stopAllAPIs()
        // The switch goes back to "0", the value theServerSwitchOffSendsNothing runs with because
        // it never sets the switch itself.
        RiskBased.sendForFX = "0"
        RiskBased.auths.clear()
        RiskBased.JUDGES.clear()
        App.instance.riskBasedAuthHelper.reset()
    }

    /** The risk check of this test's device (a new App has a new device UUID). */
    private fun auth(actionType: String) =
        RiskBased.auths.firstOrNull { it["actionType"] == actionType && it["deviceUUID"] == App.preferences.uuid }

    /** The SDK's start as App.onCreate makes it in a new process (its instance, entity and functions are statics). */
    private fun startSdk() {
        (FunctionManager::class.java.getDeclaredField("mFunctions").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // With the shared instance nulled, the initializer below builds a new SDK instead of
        // finding the one from an earlier start.
        FraudAlertSDK::class.java.getDeclaredField("_sharedInstance").apply { isAccessible = true }.set(null, null)
        UserEnvEntityManager.setUserEnvEntity(null)
        App.instance.fraudAlertSDKInitializeWith()
    }

    @Test
    fun liveLoginSendsTheDeviceReportWhoseSessionTheRiskCheckCarries() {
        RiskBased.sendForFX = "1"
        Boot.login(Boot.start(), status = null)
        // The SDK reports in the background, so the test polls until the login's check reaches the
        // stub. Asserting right after the login could find nothing yet.
        Boot.waitUntil { auth("1") != null }
        val session = FraudAlertSDK.getSessionId()
        assertTrue(session.isNotEmpty())
        // The same session id must be in the device report the stub received and in the check's
        // lorsabexSessionId field, which ties the check to that report.
        assertTrue(RiskBased.reports.contains(session))
        assertEquals(session, auth("1")!!["lorsabexSessionId"])
        assertEquals("live01", auth("1")!!["loginId"])
    }

    @Test
    fun theNextStartRestoresTheCachedDeviceReport() {
        startSdk()
        RiskBased.sendForFX = "1"
        Boot.login(Boot.start(), status = null)
        val prefs = App.instance.getSharedPreferences("jp.lorsabex.fraud.sdk.FraudAlertSDK.SharedPreferences", Context.MODE_PRIVATE)
        // The test also waits for the SDK's shared preferences to hold a cachedData string that
        // contains systemVersion. This gives the second start a cache to read.
        Boot.waitUntil { auth("1") != null && prefs.getString("cachedData", "")!!.contains("systemVersion") }
        val sent = UserEnvEntityManager.getUserEnvEntityInstance()
        // This second start runs with the statics cleared, so the entity it holds can only come
        // from the cached data written above.
        startSdk()
        val restored = UserEnvEntityManager.getUserEnvEntityInstance()
        assertEquals(VersionUtil.getCurrentVersionString(), restored.systemVersion)
        assertEquals(sent.webViewVersion, restored.webViewVersion)
    }

    @Test
    fun aLocationFixAfterTheCollectionTimeoutIsNotTaken() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startSdk()
        RiskBased.sendForFX = "1"
        Boot.login(Boot.start(), status = null)
        Boot.waitUntil { auth("1") != null }
        // the app's clock past the setting's one-second collection timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Thread.sleep(500)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.68; longitude = 139.76 }
        shadowOf(App.instance.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        Thread.sleep(500)
        // Latitude stays null after the fix, which shows the collection had already ended and the
        // late fix was not stored.
        assertNull(UserEnvEntityManager.getUserEnvEntityInstance().latitude)
    }

    @Test
    fun aFailedLoginIsReportedWithTheTypedId() {
        RiskBased.sendForFX = "1"
        Boot.login(Boot.start(), "live01", "wrong", status = null)
        // The check with actionType "0" is the one this failed login produces; it carries the
        // typed id but no digest.
        Boot.waitUntil { auth("0") != null }
        assertEquals("live01", auth("0")!!["loginId"])
        assertEquals(null, auth("0")!!["logindigest"])
        assertTrue(App.loginStatus != LoginStatus.LIVE)
    }

    @Test
    fun theServerSwitchOffSendsNothing() {
        Boot.login(Boot.start())
        val end = System.currentTimeMillis() + 3000
        // Nothing should arrive here, so there is no condition to wait on. Instead the main looper
        // is idled every 20 ms for three real seconds, giving any report time to reach the stub.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // sendForFX keeps its reset value in this test, which stands for the server's switch being
        // off.
        assertTrue(RiskBased.auths.none { it["deviceUUID"] == App.preferences.uuid })
    }
}
