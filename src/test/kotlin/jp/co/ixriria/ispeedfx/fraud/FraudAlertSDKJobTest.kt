package jp.co.ixriria.ispeedfx.fraud

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.BootProcedure
import jp.co.ixriria.ispeedfx.LoginFragment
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
        Boot.close()
        BootProcedure.reset()
        RiskBased.sendForFX = "0"
        RiskBased.auths.clear()
        App.instance.riskBasedAuthHelper.reset()
    }

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private fun login(id: String, password: String) {
        val main = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cancel).performClick()
        Boot.waitUntil { all(main.supportFragmentManager).any { it is LoginFragment } }
        val lf = all(main.supportFragmentManager).first { it is LoginFragment } as LoginFragment
        lf.loginid_edit!!.setText(id)
        lf.password_edit!!.setText(password)
        lf.login_button!!.performClick()
    }

    private fun auth(actionType: String) = RiskBased.auths.firstOrNull { it["actionType"] == actionType }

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
        assertEquals(App.preferences.uuid, auth("1")!!["deviceUUID"])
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
        assertTrue(RiskBased.auths.isEmpty())
    }
}
