package jp.co.ixriria.ispeedfx.fraud

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.BootProcedure
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.welvevik.ispeed_fx.R
import jp.lorsabex.fraud.sdk.FraudAlertSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RiskBased

@RunWith(RobolectricTestRunner::class)
class FraudAlertSDKJobTest {
    @After
    fun close() {
        // the login's polling and socket end with the process: log out as the menu does
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; Boot.waitUntil { out } }
        Boot.close()
        APIInvoker.shared.stopAllAPIs()
        // a new process starts the boot afresh (reset() keeps the once-only login step's flag)
        BootProcedure.reset()
        BootProcedure::class.java.getDeclaredField("completed").apply { isAccessible = true }.setBoolean(BootProcedure, false)
        RiskBased.sendForFX = "0"
        RiskBased.auths.clear()
        RiskBased.JUDGES.clear()
        App.instance.riskBasedAuthHelper.reset()
    }

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private fun login(id: String, password: String) {
        val main = Boot.start()
        // the alert promotion that the boot shows; "not now" lets the boot go on to the login dialog
        fun promo() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<android.view.View>(R.id.cancel) != null }
        Boot.waitUntil { App.isBootComplete && promo() != null }
        promo()!!.findViewById<android.view.View>(R.id.cancel).performClick()
        Boot.waitUntil { all(main.supportFragmentManager).any { it is LoginFragment } }
        val lf = all(main.supportFragmentManager).first { it is LoginFragment } as LoginFragment
        lf.loginid_edit!!.setText(id)
        lf.password_edit!!.setText(password)
        lf.login_button!!.performClick()
    }

    /** The risk check of this test's device (a new App has a new device UUID). */
    private fun auth(actionType: String) =
        RiskBased.auths.firstOrNull { it["actionType"] == actionType && it["deviceUUID"] == App.preferences.uuid }

    @Test
    fun liveLoginSendsTheDeviceReportWhoseSessionTheRiskCheckCarries() {
        RiskBased.sendForFX = "1"
        login("live01", "pass01")
        Boot.waitUntil { auth("1") != null }
        val session = FraudAlertSDK.getSessionId()
        assertTrue(session.isNotEmpty())
        assertTrue(RiskBased.reports.contains(session))
        assertEquals(session, auth("1")!!["lorsabexSessionId"])
        assertEquals("live01", auth("1")!!["loginId"])
    }

    @Test
    fun aFailedLoginIsReportedWithTheTypedId() {
        RiskBased.sendForFX = "1"
        login("live01", "wrong")
        Boot.waitUntil { auth("0") != null }
        assertEquals("live01", auth("0")!!["loginId"])
        assertEquals(null, auth("0")!!["logindigest"])
        assertTrue(App.loginStatus != LoginStatus.LIVE)
    }

    @Test
    fun theServerSwitchOffSendsNothing() {
        login("live01", "pass01")
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE }
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(RiskBased.auths.none { it["deviceUUID"] == App.preferences.uuid })
    }
}
