package jp.co.ixriria.ispeedfx.alert

import android.app.Application
import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.service.SymbolListJobService
import jp.co.ixriria.ispeedfx.service.SymbolListServiceRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Job 5: the floating rate window (MenuView's mini-app button → App.bootMiniApp → SymbolListJobService). */
@RunWith(RobolectricTestRunner::class)
class MiniAppTest {
    private var service: ServiceController<SymbolListJobService>? = null
    @After fun close() {
        service?.destroy()
        ShadowSettings.setCanDrawOverlays(false)
        AlertSupport.close()
    }

    private val app get() = RuntimeEnvironment.getApplication() as Application

    @Test fun theMiniAppButtonOpensAWindowWithTheRatesOverOtherApps() {
        val main = AlertSupport.start(user = null)
        ShadowSettings.setCanDrawOverlays(true)
        main.menu.mini_app_button!!.performClick()
        service = Robolectric.buildService(SymbolListJobService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val window = service!!.get().symbolListView!!
        assertTrue(window.isAttachedToWindow)   // added to the window manager as an overlay
        AlertSupport.waitFor { Boot.views<SymbolListServiceRow>(window).singleOrNull()?.findViewById<TextView>(R.id.bid)?.text?.toString()?.toDoubleOrNull() != null }
        val row = Boot.views<SymbolListServiceRow>(window).single()   // the default: USD/JPY alone
        assertEquals(1, row.currencyPairCode)
        assertEquals(stubs.Market.bid(1), row.findViewById<TextView>(R.id.bid).text.toString().toDouble(), 0.5)
    }

    @Test fun withoutTheOverlayPermissionTheAppAsksForItInstead() {
        val main = AlertSupport.start(user = null)
        main.menu.mini_app_button!!.performClick()
        assertNull(shadowOf(app).nextStartedService)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(Boot.texts(dialog.window!!.decorView).contains(getLocalized("MSG_1702")))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AlertSupport.waitFor { !dialog.isShowing }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun aTapOnTheWindowOpensItsSettingsAndAPairAddedThereIsShown() {
        val main = AlertSupport.start(user = null)
        ShadowSettings.setCanDrawOverlays(true)
        main.menu.mini_app_button!!.performClick()
        service = Robolectric.buildService(SymbolListJobService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val window = service!!.get().symbolListView!!
        AlertSupport.waitFor { service!!.get().symbolListRows.isNotEmpty() }   // the tradable pairs have come
        val y = window.findViewById<android.view.View>(R.id.symbol_linear_layout).top + 2f   // on the rates, not a button
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 2f, y, 0))
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 2f, y, 0))
        val setting = AlertSupport.launch(shadowOf(service!!.get()).nextStartedActivity) as jp.co.ixriria.ispeedfx.service.SymbolListSetting
        val list = setting.findViewById<android.widget.ExpandableListView>(R.id.setting_list)
        val adapter = list.expandableListAdapter
        val eurUsd = (0 until adapter.getChildrenCount(1)).first { (adapter.getChild(1, it) as jp.co.ixriria.ispeedfx.service.MiniAppSymbolChild).code == 2 }
        adapter.getChildView(1, eurUsd, false, null, list).performClick()   // the second pair: EUR/USD
        setting.findViewById<android.view.View>(R.id.completeButton).performClick()
        assertTrue(setting.isFinishing)
        AlertSupport.back()   // closes the settings: the window shows the pairs again
        AlertSupport.waitFor { Boot.views<SymbolListServiceRow>(window).map { it.currencyPairCode } == listOf(1, 2) }
    }
}
