/*
 * Tests how an older version's saved data moves into the current settings on the app's first
 * start. Each test writes that data as the older version did: settings as enum names, the login
 * and app-lock values encrypted under a key cut from a stored token, and pair and chart configs.
 * It then replays the first start and checks App.preferences, App.v2MarketData or the single-chart
 * preferences. writeOldData has to run before firstStart, because restore reads whatever files
 * exist at that moment.
 */
package jp.co.ixriria.ispeedfx.ng.v2

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V2UpgradeJobTest {
    @After
    fun close() {
        // the login's polling and socket end with the process: log out as the menu does
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; Boot.waitUntil { out } }
        Boot.close()
        APIInvoker.shared.stopAllAPIs()
    }

    /** The older version's token; its 9th character, a hex digit, places the 32-character key at twice its value. */
    private val token = "abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789"
    /**
     * In this token the character at index 8 is '2', so the key starts at 2 * 2 = 4 and is
     * token[4, 36); its 32 ASCII characters make a 32-byte key, the AES-256 size.
     */
    private val key = (token.substring(8, 9).toInt(16) * 2).let { token.substring(it, it + 32) }

    /** A value as the older version stored it: AES/CBC/PKCS5 under the token's key, with its IV. */
    private fun cipher(plain: String): Map<String, Any> {
        // Each value gets a new random 16-byte IV, the block size CBC needs; it is returned with
        // the ciphertext because decrypting needs the same IV.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv))
        return mapOf("data" to c.doFinal(plain.toByteArray()), "iv" to iv)
    }

    /**
     * For example, technical("RSI", 14) gives {RSI: {technicalParams: [{currentValue: 14}]}}, with
     * one entry per parameter in order.
     */
    private fun technical(name: String, vararg params: Int) =
        mapOf(name to mapOf("technicalParams" to params.map { mapOf("currentValue" to it) }))

    /** Writes the older version's saved data (SaveData.json, written with writeUTF) and its token. */
    private fun writeOldData(smaParams: IntArray = intArrayOf(5, 25, 75), withToken: Boolean = true) {
        val ctx = App.instance
        // commit writes at once rather than in the background, so the token is stored before
        // firstStart runs; withToken = false stores none.
        if (withToken) PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("token", token).commit()
        val chart = mapOf("pairCode" to "1", "timeScale" to "DAY", "chartScreenType" to "SCREEN_TYPE_2",
            "selectedTechnicals" to mapOf("TREND" to "SMA", "OSCILLATOR_1" to "RSI", "OSCILLATOR_2" to "MACD"),
            "allTechnicalSettings" to mapOf("TREND" to technical("SMA", *smaParams), "OSCILLATOR_1" to technical("RSI", 14),
                "OSCILLATOR_2" to technical("MACD", 12, 26, 9)))
        // Pairs are stored in the order 5, 1, 46 with their enabled flags; the pair test expects
        // 46 to be dropped and the other two kept in that order.
        val data = mapOf(
            "saveDataVersion" to 2, "autoUpdateInterval" to "SECOND10", "rateListTransition" to "AS_SPEED",
            "soundEffect" to "SE2_RIFLE", "colorPattern" to "COLOR_PATTERN4", "referenceOrder" to "CHANGE_CANCEL",
            "encryptedLoginId" to cipher("live01"), "encryptedLoginPassword" to cipher("pass01"),
            "encryptedAppLockPatternData" to cipher("0,1,2,5"), "isLoginIdSaved" to true, "isRatePanelFlash" to false,
            "reviewSaveData" to mapOf("loginCount" to 3),
            "pairConfigData" to mapOf("sortedPairInfoList" to listOf(mapOf("isEnabled" to true, "pairCode" to "5"),
                mapOf("isEnabled" to false, "pairCode" to "1"), mapOf("isEnabled" to true, "pairCode" to "46"))),
            "chartSettingValue" to chart,
            "chartMultiSettingValue" to mapOf("chartSettingValues" to List(12) { mapOf("pairCode" to "${it + 1}", "timeScale" to "HOUR_1") }))
        // writeUTF puts a two-byte length before modified UTF-8, so the JSON must stay under 65535
        // encoded bytes or it throws UTFDataFormatException.
        DataOutputStream(FileOutputStream(ctx.getFileStreamPath("SaveData.json"))).use { it.writeUTF(Gson().toJson(data)) }
    }

    /**
     * The app's first start (App.onCreate: preparePreference, then restore) on the data the test wrote:
     * Robolectric creates App before a test can write files, so the id store loses its uuid again.
     */
    private fun firstStart() {
        App.instance.getSharedPreferences("id", Context.MODE_PRIVATE).edit().clear().commit()
        App.instance.preparePreference()
        App.preferences.restore()
    }

    @Test
    fun firstStartCarriesTheOldLoginAndSettingsToTheLoginDialog() {
        writeOldData()
        firstStart()
        // Each check pairs with a value written above: SECOND10 gives 10, SE2_RIFLE gives
        // rifle.wav, COLOR_PATTERN4 gives 3, AS_SPEED gives asSpeed, and isRatePanelFlash false
        // gives false.
        assertEquals(10, App.preferences.updateInterval)
        assertEquals("rifle.wav", App.preferences.sound)
        assertEquals(3, App.preferences.color)
        assertEquals(NGFXViews.asSpeed, App.preferences.rateSelection)
        assertFalse(App.preferences.flashStreamingPanel)

        // The id field shows live01 only if the upgrade decrypted encryptedLoginId with the
        // token's key.
        val lf = Boot.loginDialog(Boot.start())
        assertEquals("live01", lf.loginid_edit!!.text.toString())
    }

    @Test
    fun withoutTheTokenTheLoginStaysBehindButTheSettingsMove() {
        writeOldData(withToken = false)
        firstStart()
        // With no token there is no key, so the login id stays empty while the unencrypted
        // settings still carry over.
        assertEquals("", App.preferences.liveAccount.loginID)
        assertEquals(10, App.preferences.updateInterval)
    }

    @Test
    fun pairsOutsideTheRangeAreDroppedAndTheUsedBefore4TabsComeBack() {
        writeOldData()
        firstStart()
        assertEquals(listOf(5 to true, 1 to false), App.v2MarketData)
        // None of these tab ids is in the written data, so the upgrade supplies them itself.
        assertEquals(listOf(101, 102, 104, 103, 105, 199), App.preferences.tabs.toList())
    }

    @Test
    fun chartParametersOutOfRangeKeepTheDefaults() {
        // A first SMA period of 2 instead of 5 is out of range: SMA stays in technicalNames but
        // its config is not carried over, while RSI's 14 is.
        writeOldData(smaParams = intArrayOf(2, 25, 75))
        firstStart()
        // The upgraded single chart is JSON under the key data; !! fails the test if nothing was
        // written.
        val single = JSONObject(App.instance.getSharedPreferences("single", Context.MODE_PRIVATE).getString("data", null)!!)
        assertTrue(single.getJSONArray("technicalNames").toString().contains("@sma"))
        assertFalse(single.getJSONObject("technicalConfigs").has("@sma"))
        assertTrue(single.getJSONObject("technicalConfigs").has("@rsi"))
    }
}
