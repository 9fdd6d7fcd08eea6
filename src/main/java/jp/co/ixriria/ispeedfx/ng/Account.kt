/*
 * Stores a login ID, password and service name in app-private SharedPreferences, encrypted with
 * AES/CBC. The key is built from a UUID string and the IV is constant. save writes the joined
 * fields as Base64 ciphertext under the serviceName entry. load decrypts that entry and fills
 * loginID and password only when the plaintext splits into exactly three lines and the last line
 * equals the current serviceName. serviceName must therefore be set before either call.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import jp.co.ixriria.ispeedfx.App
import org.java_websocket.util.Base64

class Account {
    val PREF_NAME = "private"
    var loginID = ""
    var password = ""
    @JvmName("loginIDValue") fun getLoginID() = loginID
    @JvmName("loginIDValue") fun setLoginID(value: String) { loginID = value }
    @JvmName("passwordValue") fun getPassword() = password
    @JvmName("passwordValue") fun setPassword(value: String) { password = value }
    var serviceName = ""

    private val IV = byteArrayOf(0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16,
            0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f)

    // Builds a 128-bit AES key from the UUID's bits (least significant half first)
    private fun genKey128(key: String): ByteArray {
        val result = ByteArray(16)
        // A key string that does not parse as a UUID has its exception swallowed here, and the
        // array is returned as allocated.
        try {
            val uuid = UUID.fromString(key)
            val msb = uuid.mostSignificantBits
            val lsb = uuid.leastSignificantBits
            for (i in 0..7) {
                // Byte i takes bits 8i to 8i+7, lowest first; e.g. lsb 0x0102030405060708 fills
                // result[0..7] with 08 07 06 05 04 03 02 01.
                result[i] = (lsb ushr (i * 8)).toByte()
            }
            for (i in 0..7) {
                result[i + 8] = (msb ushr (i * 8)).toByte()
            }
        } catch (e: Exception) {
        }
        return result
    }

    fun save(key: String): Boolean {
        val sp: SharedPreferences =
            App.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val key = genKey128(key)

        // load splits on "\n" and needs exactly three parts, so a field containing a newline will
        // not load back.
        val pre = loginID + "\n" + password + "\n" + serviceName

        sp.edit().also {
            val skeySpec = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(IV))
            val enc: ByteArray = cipher.doFinal(pre.toByteArray())
            // The preference key is serviceName itself, so each service name keeps its own entry
            // and a second save overwrites it.
            it.putString(serviceName, Base64.encodeBytes(enc))
            it.apply()
            it.commit()
        }
        // Cipher exceptions are not caught here and propagate; otherwise the result is always
        // true.
        return true
    }

    fun load(key: String): Boolean {
        val sp: SharedPreferences =
            App.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val key = genKey128(key)

        // Cleared first so every failure return leaves both fields empty.
        loginID = ""
        password = ""

        val base64 = sp.getString(serviceName, null) ?: ""
        if (base64.isEmpty()) {
            return false
        }

        val skeySpec = SecretKeySpec(key, "AES")

        var result = ""
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(IV))
            val decryptedData = java.util.Base64.getDecoder().decode(base64)
            result = cipher.doFinal(decryptedData).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return false
        }
        if (result.isEmpty()) {
            return false
        }
        val values = result.split("\n")
        if (values.size != 3) {
            return false
        }
        // Confirms the decrypted entry names the same service as the one requested.
        if (values[2] != serviceName) {
            return false
        }
        loginID = values[0]
        password = values[1]
        return true
    }
}
