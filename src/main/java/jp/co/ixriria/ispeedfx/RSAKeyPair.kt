/*
 * Generates, persists and uses an RSA key pair. createKeyPair makes a 2048-bit pair, stores it in
 * publicKey and privateKey, and saves it as JSON in private shared preferences. load restores both
 * fields from the same entry. The encrypt and decrypt methods take their key as an argument
 * instead of reading the fields: OAEP padding is used for public-key encryption to Base64 and for
 * private-key decryption of hex input, and PKCS#1 v1.5 padding with Base64 is used in the other
 * two directions.
 */
package jp.co.ixriria.ispeedfx

import android.content.Context
import android.util.Base64
import com.google.android.gms.common.util.Hex
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import jp.co.ixriria.ispeedfx.ng.NG

class RSAKeyPair {

    var publicKey: PublicKey? = null
    var privateKey: PrivateKey? = null

    val KEY_PAIR_GENERATOR_ALGORITHM = "RSA"
    val GET_DATA_ENCRYPTION_METHOD = "RSA/ECB/OAEPwithSHA-1andMGF1Padding"
    val SEND_DATA_ENCRYPTION_METHOD = "RSA/ECB/PKCS1Padding"
    val URL_SAFE_ENCODE_TYPE = "UTF-8"

    /**
     * Snapshot of the current fields; either value is null until createKeyPair or a successful
     * load has set it.
     */
    fun keyPair() = mapOf(KeyMode.PUBLIC to publicKey, KeyMode.PRIVATE to privateKey)

    /**
     * Both fields are replaced before save() runs, so if saving throws, the new pair stays in
     * memory without being stored.
     */
    fun createKeyPair(): Map<KeyMode, Key?> {
        val gen = KeyPairGenerator.getInstance(KEY_PAIR_GENERATOR_ALGORITHM)
        gen.initialize(2048)
        val keyPair = gen.genKeyPair()

        publicKey = publicKeyEncPKCS8(keyPair.public) as PublicKey
        privateKey = privateKeyEncPKCS8(keyPair.private) as PrivateKey

        val map = this.keyPair()
        save()
        return map
    }

    /**
     * The bytes pass through PKCS8EncodedKeySpec unchanged and are parsed back as X.509, which is
     * the encoding getEncoded() gives for an RSA public key, so the result is an equivalent RSA
     * public key.
     */
    fun publicKeyEncPKCS8(publicKey: PublicKey): Key {
        // 取り出した鍵を java が扱える PKCS#8 形式に変換
        val pkcs8KeySpec = PKCS8EncodedKeySpec(publicKey.encoded)
        // PKCS#8 形式へエンコード
        val encodedKey = pkcs8KeySpec.encoded

        // 公開鍵再生成
        val convertedKeyFactory = KeyFactory.getInstance(KEY_PAIR_GENERATOR_ALGORITHM)
        return convertedKeyFactory.generatePublic(X509EncodedKeySpec(encodedKey))
    }

    /**
     * Round-trips the private key's PKCS#8 bytes through KeyFactory, which yields an equivalent
     * RSA private key.
     */
    fun privateKeyEncPKCS8(key: PrivateKey): Key {
        // 取り出した鍵を java が扱える PKCS#8 形式に変換
        val pkcs8KeySpec = PKCS8EncodedKeySpec(key.encoded)
        // PKCS#8 形式へエンコード
        val encodedKey = pkcs8KeySpec.encoded

        // 秘密鍵再生成
        val convertedKeyFactory = KeyFactory.getInstance(KEY_PAIR_GENERATOR_ALGORITHM)
        return convertedKeyFactory.generatePrivate(PKCS8EncodedKeySpec(encodedKey))
    }

    /**
     * Base64.DEFAULT inserts line breaks, and URL encoding escapes them together with +, / and =,
     * so the text can be stored or sent as one token; the two Decode methods below reverse the
     * steps in the opposite order.
     */
    fun keyEncodeBase64(key: Key): String = URLEncoder.encode(Base64.encodeToString(key.encoded, Base64.DEFAULT), URL_SAFE_ENCODE_TYPE)

    fun urlSafeString(str: String): String = URLEncoder.encode(str, URL_SAFE_ENCODE_TYPE)

    fun publicKeyDecodeBase64(key: String): Key {
        val bin = Base64.decode(URLDecoder.decode(key, URL_SAFE_ENCODE_TYPE), Base64.DEFAULT)
        val spec = X509EncodedKeySpec(bin)
        return KeyFactory.getInstance(KEY_PAIR_GENERATOR_ALGORITHM).generatePublic(spec)
    }

    fun privateKeyDecodeBase64(key: String): Key {
        val bin = Base64.decode(URLDecoder.decode(key, URL_SAFE_ENCODE_TYPE), Base64.DEFAULT)
        val spec = PKCS8EncodedKeySpec(bin)
        return KeyFactory.getInstance(KEY_PAIR_GENERATOR_ALGORITHM).generatePrivate(spec)
    }

    // 公開鍵で値を暗号化
    fun encodeByPublicKey(plainText: String, publicKey: PublicKey): String {
        // With a 2048-bit key, OAEP with SHA-1 accepts at most 214 bytes of UTF-8 input (256 −
        // 2×20 − 2); longer text makes doFinal throw, and that is not caught here.
        val cipher = Cipher.getInstance(GET_DATA_ENCRYPTION_METHOD)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // 暗号化文字列
        val ret = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(ret, 0)
    }

    // 秘密鍵で値を暗号化
    fun encodeByPrivateKey(plainText: String, privateKey: PrivateKey): String {
        // 暗号対象文字列
        val conv = plainText.toByteArray(Charsets.UTF_8)

        // PKCS#1 v1.5 padding allows up to 245 bytes with a 2048-bit key (256 − 11). Flag 0 equals
        // Base64.DEFAULT, so the output contains line breaks and is not URL-encoded.
        val cipher = Cipher.getInstance(SEND_DATA_ENCRYPTION_METHOD)
        cipher.init(Cipher.ENCRYPT_MODE, privateKey)
        // 暗号化文字列
        val result = cipher.doFinal(conv)
        return Base64.encodeToString(result, 0)
    }

    // 公開鍵で値を復号
    fun decodeByPublicKey(data: String, publicKey: PublicKey): String {
        // Any failure, such as bad Base64, a key that does not match or wrong padding, yields an
        // empty string, so a caller cannot tell it apart from an empty plaintext.
        return try {
            val bin = Base64.decode(data, Base64.DEFAULT)

            val cipher = Cipher.getInstance(SEND_DATA_ENCRYPTION_METHOD)
            cipher.init(Cipher.DECRYPT_MODE, publicKey)
            String(cipher.doFinal(bin), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // 秘密鍵で値を復号
    fun decodeByPrivateKey(data: String, privateKey: PrivateKey): String {
        return try {
            // This method expects the ciphertext as hex, unlike the Base64 used by
            // decodeByPublicKey; if parsing throws, the catch returns an empty string.
            val bin = hexToByteArray(data)

            val cipher = Cipher.getInstance(GET_DATA_ENCRYPTION_METHOD)
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            String(cipher.doFinal(bin), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // Hex to ByteArray
    fun hexToByteArray(data: String): ByteArray {
        return Hex.stringToBytes(data)
    }

    /**
     * Both fields must be set, otherwise the !! assertions throw NullPointerException; the JSON
     * replaces any earlier pair stored under tfaKeyPairData.
     */
    fun save() {
        val json = Gson().toJson(KeyData().apply {
            publicKey = keyEncodeBase64(this@RSAKeyPair.publicKey!!)
            privateKey = keyEncodeBase64(this@RSAKeyPair.privateKey!!)
        })
        App.context.getSharedPreferences(NG.KEY_PAIR_PERSISTENT_NAME, Context.MODE_PRIVATE).edit()?.apply {
            putString("tfaKeyPairData", json)
            apply()
            commit()
        }
    }

    /**
     * Returns false when nothing is stored or when parsing fails. publicKey is assigned before the
     * private key is decoded, so a bad private entry leaves the new public key in place even
     * though load returns false.
     */
    fun load(getContext: Context? = null): Boolean {
        val json = (getContext ?: App.context).getSharedPreferences(NG.KEY_PAIR_PERSISTENT_NAME, Context.MODE_PRIVATE).getString("tfaKeyPairData", null) ?: ""
        if (json.isEmpty()) {
            return false
        }

        return try {
            val keyData = Gson().fromJson(json, KeyData::class.java)
            publicKey = publicKeyDecodeBase64(keyData.publicKey!!) as PublicKey
            privateKey = privateKeyDecodeBase64(keyData.privateKey!!) as PrivateKey
            true
        } catch (e: Exception) {
            false
        }
    }

    enum class KeyMode {
        PUBLIC,
        PRIVATE
    }

    /**
     * JSON shape written by save and read by load; both values are URL-encoded Base64 key
     * encodings.
     */
    class KeyData {
        @SerializedName("privateKey")
        var privateKey: String? = null
        @SerializedName("publicKey")
        var publicKey: String? = null
    }

    companion object {
        const val TAG = "RSAKeyPair"
    }
}
