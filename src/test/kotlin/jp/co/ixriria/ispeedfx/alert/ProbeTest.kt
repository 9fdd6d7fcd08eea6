package jp.co.ixriria.ispeedfx.alert

import android.app.Application
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.preferences.PreferencesFragment
import jp.co.ixriria.ispeedfx.service.SymbolListJobService
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @After fun close() = AlertSupport.close()

    @Test fun prefs() {
        val main = AlertSupport.start()
        main.menu.findViewById<android.view.View>(jp.co.welvevik.ispeed_fx.R.id.preferences_button).performClick()
        val prefs = AlertSupport.next(main)
        AlertSupport.waitFor { AlertSupport.find<PreferencesFragment>(prefs)?.view != null }
        AlertSupport.idle(1.0)
        println("PREFS " + Boot.texts(prefs.window.decorView))
    }

    @Test fun mini() {
        val main = AlertSupport.start()
        ShadowSettings.setCanDrawOverlays(true)
        main.menu.mini_app_button!!.performClick()
        val i = shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedService
        println("SVC " + i)
        val svc = Robolectric.buildService(SymbolListJobService::class.java, i).create().startCommand(0, 1).get()
        AlertSupport.idle(3.0)
        println("MINI " + Boot.texts(svc.symbolListView!!))
    }
}
