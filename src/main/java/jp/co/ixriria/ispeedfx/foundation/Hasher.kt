package jp.co.ixriria.ispeedfx.foundation

import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Hash値生成クラス
 */
object Hasher {
    /**
     * ハッシュアルゴリズム MD5によるバイト配列の生成
     * @param text ハッシュ生成の元データ
     * @return MD5のバイト配列
     */
    fun MD5(text: String): ByteArray {
        // Digest is 16 bytes, so 32 characters once hex encoded.
        return this.hash("MD5", text)
    }

    /**
     * ハッシュアルゴリズム SHA-1によるバイト配列の生成
     * @param text ハッシュ生成の元データ
     * @return SHA-1のバイト配列
     */
    fun SHA1(text: String): ByteArray {
        // Digest is 20 bytes, so 40 characters once hex encoded.
        return this.hash("SHA-1", text)
    }

    /**
     * ハッシュアルゴリズム MD5によるハッシュ文字列の生成
     * @param text ハッシュ生成の元データ
     * @return MD5のハッシュ文字列
     */
    fun MD5String(text: String): String {
        return this.toHexString(this.MD5(text))
    }

    /**
     * ハッシュアルゴリズム SHA-1によるハッシュ文字列の生成
     * @param text ハッシュ生成の元データ
     * @return SHA-1のハッシュ文字列
     */
    fun SHA1String(text: String): String {
        return this.toHexString(this.SHA1(text))
    }

    /**
     * メッセージダイジェストの生成
     * @param name アルゴリズム名
     * @param text ハッシュ生成の元データ
     * @return ダイジェストのバイト配列
     */
    private fun hash(name: String, text: String): ByteArray {
        val digest = MessageDigest.getInstance(name)
        // Bytes depend on the platform default charset, so non-ASCII text can hash differently
        // across charsets.
        val bytes = text.toByteArray(Charset.defaultCharset())
        digest.update(bytes, 0, bytes.size)
        return digest.digest()
    }

    /**
     * バイト配列の16進文字列化
     * @param bytes 文字列化の元データ
     * @return 16進数であらわした文字列
     */
    private fun toHexString(bytes: ByteArray): String {
        val hexDigits = "0123456789abcdef"
        val ret  = CharArray(bytes.size * 2)

        bytes.forEachIndexed { index, byte ->
            val ubyte = byte.toInt() and 0xff
            // High nibble first, then the low one, in lowercase; 0xAF gives "af".
            ret[index * 2]     = hexDigits[ubyte / 16]
            ret[index * 2 + 1] = hexDigits[ubyte % 16]
        }
        return String(ret)
    }
}
