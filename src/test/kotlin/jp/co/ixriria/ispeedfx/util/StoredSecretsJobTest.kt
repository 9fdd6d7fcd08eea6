/*
 * Tests that login data, tokens and the device key pair are not stored as plain text and read back
 * only with the key they were stored under. The saved login ID goes into the "private" shared
 * preferences under App.liveServiceName. Account and Crypto are keyed by a device string.
 * RSAKeyPair persists a pair that opens OAEP data sealed with its public key and seals data that
 * the public key opens. close logs out first when a login is active, then closes the app and stops
 * all API calls.
 */
package jp.co.ixriria.ispeedfx.util

import android.content.Context
import java.security.PublicKey
import java.util.UUID
import javax.crypto.Cipher
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.RSAKeyPair
import jp.co.ixriria.ispeedfx.ng.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredSecretsJobTest {
    @After
    fun close() {
        // the login's polling and socket end with the process: log out as the menu does
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; Boot.waitUntil { out } }
        Boot.close()
        APIInvoker.shared.stopAllAPIs()
    }

    @Test
    fun savedLoginIdIsStoredEncryptedAndComesBackOnTheNextStart() {
        val main = Boot.start()
        Boot.tap(Boot.loginDialog(main).loginid_save_switch!!)
        Boot.login(main)

        val stored = App.instance.getSharedPreferences("private", Context.MODE_PRIVATE).getString(App.liveServiceName, null)!!
        // Only checks that the plain ID is absent from the stored string; it does not check which
        // cipher made it.
        assertFalse(stored.contains("live01"))
        // the next start reads it back (App.onCreate: preferences.restore)
        App.preferences.liveAccount.loginID = ""
        App.preferences.restore()
        assertEquals("live01", App.preferences.liveAccount.loginID)
    }

    @Test
    fun anAccountSavedUnderOneDeviceKeyDoesNotLoadUnderAnotherOrUnderAnotherService() {
        val key = UUID.randomUUID().toString()
        Account().apply { serviceName = "svc"; loginID = "live01"; password = "pass01" }.save(key)
        val other = Account().apply { serviceName = "svc" }
        // A load under a different key fails and leaves loginID empty; further down, a different
        // serviceName under the right key fails as well.
        assertFalse(other.load(UUID.randomUUID().toString()))
        assertEquals("", other.loginID)
        assertTrue(other.load(key))
        assertEquals("pass01", other.password)
        assertFalse(Account().apply { serviceName = "other" }.load(key))
    }

    @Test
    fun ssoTokenSealedUnderTheDeviceUuidOpensOnlyUnderIt() {
        // as Preferences.saveSSOToken / getSSOToken do: Crypto keyed by the device uuid
        val sealed = Crypto(App.preferences.uuid).encrypt("token-123")!!
        assertFalse(sealed.contains("token-123"))
        assertEquals("token-123", Crypto(App.preferences.uuid).decrypt(sealed))
        // Under another uuid, decrypt may give null or unreadable text; assertNotEquals passes
        // either way.
        assertNotEquals("token-123", Crypto(UUID.randomUUID().toString()).decrypt(sealed))
    }

    @Test
    fun deviceKeyPairSurvivesARestartAndOpensWhatTheServerSealsForIt() {
        Boot.start()
        val created = RSAKeyPair().apply { createKeyPair() }
        val loaded = RSAKeyPair()
        assertTrue(loaded.load())
        assertEquals(created.publicKey, loaded.publicKey)
        // the server seals push data with the device's public key (OAEP) and sends it as hex
        val c = Cipher.getInstance("RSA/ECB/OAEPwithSHA-1andMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, loaded.publicKey) }
        // Each ciphertext byte becomes two lowercase hex digits, the string that
        // decodeByPrivateKey is handed here.
        val hex = c.doFinal("{\"sessionid\":\"s1\"}".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("{\"sessionid\":\"s1\"}", loaded.decodeByPrivateKey(hex, loaded.privateKey!!))
        // the device signs the session with its private key; the server opens it with the public key
        val sealed = loaded.encodeByPrivateKey("s1", loaded.privateKey!!)
        val d = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, loaded.publicKey as PublicKey) }
        // encodeByPrivateKey gives Base64, decoded with flag 0 (Base64.DEFAULT); decrypting that
        // with the public key must give back s1.
        assertEquals("s1", String(d.doFinal(android.util.Base64.decode(sealed, 0))))
    }
}
