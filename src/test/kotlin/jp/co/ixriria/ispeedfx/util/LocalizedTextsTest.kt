package jp.co.ixriria.ispeedfx.util

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
