package jp.co.ixriria.ispeedfx.util

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The texts App.onCreate loads for the device's language hold the keys the screens look up, with their placeholders. */
@RunWith(RobolectricTestRunner::class)
class LocalizedTextsTest {
    @After
    fun close() {
        App.preferences.language = "EN"
        App.preferences.saveLanguage()
        Boot.close()
    }

    @Test
    fun eachLanguageGivesTextsForTheKeysTheCodeLooksUp() {
        Boot.start()
        for (language in listOf("EN", "zh-CN", "zh-TW")) {
            // the language saved, loaded as App.onCreate loads it at the next start
            App.preferences.language = language
            App.preferences.saveLanguage()
            Logic.initLanguage(App.instance)
            assertEquals(language, API.lang)
            check()
        }
    }

    /** Chinese chosen in Preferences → Language: the screens rebuilt in it show res texts of the code and of the layouts in Chinese. */
    @Test
    fun aChineseScreenShowsTheCodesAndTheLayoutsTexts() {
        val activity = OrderTestSupport.startLoggedIn()
        Boot.tap(Boot.views<NGTabBarButton>(activity.tabBar).first { "Menu" in Boot.texts(it) })
        Boot.waitUntil(5, clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.findViewById(R.id.preferences_button))
        val prefs = Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup()
        val first = prefs.get()
        for (row in listOf("Language", "中文(简体)")) Boot.tap(Boot.views<NGListRow>(prefs.get().window.decorView).first { row in Boot.texts(it) })
        Boot.waitUntil { prefs.get() !== first && App.context !== activity }
        assertTrue("更改密码" in Boot.texts(prefs.get().window.decorView))
        Boot.tap(prefs.get().findViewById(R.id.bar_button_right1))
        Boot.waitUntil { prefs.get().isFinishing }
        // the speed screen: its lock prompt is read by the code, its order-settings button by the layout
        val panel = OrderTestSupport.speed(App.context as MainActivity, 2).chartPanel.speedPanel
        assertTrue("订单设定" in Boot.texts(panel))
        Boot.waitUntil { (panel.streamingPanel?.buyButton?.rate ?: 0.0) > 0 }
        Boot.tap(OrderTestSupport.reveal(panel.streamingPanel!!.buyButton!!))
        assertTrue("订单已锁定。是否解锁？" in OrderTestSupport.dialogTexts())
    }

    private fun check() {
        // looked up by name, by a code (prefix + code) and from the def/ tables
        val keys = listOf("MSG_1004", "MSG_1556", "MSG_1558", "HTML_MSG_0001", "PriceDistribution", "NewsBody",
            "NoticeBody", "RedTextNewsMessage", "MultiChartItemOfIndex", "OrderTypeASStreamingS", "OrderEstimatedPL",
            "SelectInChart", "ConfirmOrderForDemo") + Def.POLICY_ITEMS.map { it.first }
        for (key in keys) assertNotEquals(key, getLocalized(key))
        for ((key, text) in mapOf("HayabusaExecutionConditionCode_1" to ExecutionConditionCode.LIMIT.labelString,
                "HayabusaNewsSource_RTRS" to NewsSourceCode.RTRS.labelString, "HayabusaOrderStatus_20" to OrderStatusCode.WAIT.labelString))
            assertNotEquals(key, text)
        // formatted as the code formats them: each placeholder filled, none left
        for (text in listOf(String.format("MultiChartItemOfIndex".localized, 3), "ConversionPL".localized.format("HKD"),
                String.format(getLocalizedF("MSG_1005"), "HKD"), String.format(getLocalizedF("LimitSellOrder"), "HKD"))) {
            assertTrue(text, text.contains("3") || text.contains("HKD"))
            assertFalse(text, text.contains("%"))
        }
    }
}
