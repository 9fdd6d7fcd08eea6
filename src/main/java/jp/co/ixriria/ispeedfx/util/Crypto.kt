/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing ciphertext around
 * as Base64 text. A Crypto instance derives its key once from a UUID string and hands it to the
 * companion's encrypt and decrypt. Those two share one fixed IV, so decrypt reverses encrypt.
 * encryptSSO instead takes raw key bytes and percent-encodes its Base64 result. Every failure is
 * logged and returned as null.
 */
package jp.co.ixriria.ispeedfx.util

import java.nio.charset.StandardCharsets
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import jp.co.ixriria.ispeedfx.App

import org.java_websocket.util.Base64

class Crypto(key: String) {

    /**
     * Derived once per instance; both instance methods pass it to the companion functions.
     */
    private val secretKey = genKey128(key)

    fun encrypt(value: String): String? {
        return encrypt(secretKey, value)
    }

    fun decrypt(value: String): String? {
        return decrypt(secretKey, value)
    }

    companion object {

        private const val TAG = "Crypto"

        // Builds a 128-bit key from the UUID bits (least significant half first, little-endian)
        private fun genKey128(key: String): ByteArray {
            val secretKey = ByteArray(16)

            try {
                val uuid = UUID.fromString(key)
                val lsb = uuid.leastSignificantBits
                val msb = uuid.mostSignificantBits
                for (i in 0..7) {
                    // ushr shifts in zeros and toByte keeps the low 8 bits, so index i gets bits
                    // 8i to 8i+7; i = 0 takes the lowest byte of lsb.
                    secretKey[i] = (lsb ushr 8 * i).toByte()
                }
                for (i in 0..7) {
                    secretKey[i + 8] = (msb ushr 8 * i).toByte()
                }
            } catch (e: Exception) {
                // nop
            }

            return secretKey
        }

        /**
         * Encodes value as UTF-8 (Kotlin's default), encrypts it and returns the ciphertext as
         * Base64 text. Any exception, such as a key that is not 16, 24 or 32 bytes, is logged and
         * yields null.
         */
        fun encrypt(secretKey: ByteArray, value: String): String? {
            return try {
                val skeySpec = SecretKeySpec(secretKey, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(IV))
                val entry = cipher.doFinal(value.toByteArray())
                Base64.encodeBytes(entry)
            } catch (e: Exception) {
                App.logE(TAG, "encrypt. -> $e")
                null
            }
        }

        /**
         * Shared by encrypt and decrypt; using the same IV on both sides is what lets decrypt
         * recover text produced by encrypt.
         */
        private val IV = byteArrayOf(
            0x10.toByte(), 0x11.toByte(), 0x12.toByte(), 0x13.toByte(),
            0x14.toByte(), 0x15.toByte(), 0x16.toByte(), 0x17.toByte(),
            0x18.toByte(), 0x19.toByte(), 0x1a.toByte(), 0x1b.toByte(),
            0x1c.toByte(), 0x1d.toByte(), 0x1e.toByte(), 0x1f.toByte()
        )

        fun decrypt(secretKey: ByteArray, value: String): String? {
            return try {
                val skeySpec = SecretKeySpec(secretKey, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(IV))
                // Expects the Base64 text that encrypt returns and rebuilds the string as UTF-8.
                // Bad Base64, a wrong key or broken padding all end in the catch and return null.
                String(cipher.doFinal(android.util.Base64.decode(value, android.util.Base64.DEFAULT)))
            } catch (e: Exception) {
                App.logE(TAG, "decrypt. -> $e")
                null
            }
        }

        /**
         * The key bytes also serve as IV, so the key must be exactly 16 bytes for init to accept
         * it. The Base64 output is then percent-encoded for use in a URL.
         */
        fun encryptSSO(secretKey: ByteArray, value: String): String? {
            return runCatching {
                val skeySpec = SecretKeySpec(secretKey, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(secretKey))

                rfc3986Encode(Base64.encodeBytes(cipher.doFinal(value.toByteArray())))
            }.onFailure {
                App.logE(TAG, "encryptSSO. -> $it")
            }.getOrNull()
        }

        /**
         * Keeps RFC 3986 unreserved characters and writes every other character as %XX per UTF-8
         * byte. For Base64 input, '+' becomes %2B, '/' becomes %2F and '=' becomes %3D.
         */
        private fun rfc3986Encode(value: String): String {
            return buildString {
                value.forEach { c ->
                    when {
                        c.isLetterOrDigit() || c == '-' || c == '_' || c == '.' || c == '~' -> {
                            append(c)
                        }
                        else -> c.toString().toByteArray(StandardCharsets.UTF_8).forEach { b ->
                            append("%")
                            append("%02X".format(b))
                        }
                    }
                }
            }
        }
    }
}
