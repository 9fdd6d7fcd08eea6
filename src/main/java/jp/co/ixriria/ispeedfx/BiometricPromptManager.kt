/*
 * Checks whether an encryption cipher can be set up with an Android keystore AES/CBC/PKCS7 key
 * that needs user authentication and is invalidated by new biometric enrollment. encryptPrompt
 * reads the key through the key getter, creates it with createKey on first use, then starts a
 * cipher with it and reports success as a boolean. deleteKey removes the same alias, so the next
 * encryptPrompt call generates a fresh key.
 */
package jp.co.ixriria.ispeedfx

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

class BiometricPromptManager {

  private val TAG = "BiometricPrompt"

  private val KEYSTORE = "AndroidKeyStore"
  private val KEY_NAME = "BIOMETRIC_INFO_KEY"
  private val ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
  private val BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC
  private val PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7

  /**
   * Joins to the cipher transformation string, for example "AES/CBC/PKCS7Padding".
   */
  private val keyTransformation =
      sequenceOf(ALGORITHM, BLOCK_MODE, PADDING).joinToString(separator = "/")

  /**
   * The keystore must be loaded before any alias lookup; null means no load parameters.
   */
  private val keyStore = KeyStore.getInstance(KEYSTORE).also { it.load(null) }

  private val key
    get() = keyStore.getKey(KEY_NAME, null)

  fun encryptPrompt(): Boolean {
    try {
      var encryptKey = key
      if (encryptKey == null) {
        createKey()
        encryptKey = key!!
      }
      getEncryptCipher(encryptKey)
    } catch (e: Exception) {
      return false
    }
    return true
  }

  private fun createKey() {
    // The guard keeps an existing key under this alias from being replaced.
    if (!keyStore.containsAlias(KEY_NAME)) {
      val keyGenerator = KeyGenerator.getInstance(ALGORITHM, KEYSTORE)
      val parameterSpec =
          KeyGenParameterSpec.Builder(
                  KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(BLOCK_MODE)
              .setEncryptionPaddings(PADDING)
              .setUserAuthenticationRequired(true)
              .setInvalidatedByBiometricEnrollment(true)
              .build()
      keyGenerator.init(parameterSpec)
      keyGenerator.generateKey()
    }
  }

  fun deleteKey() {
    keyStore.deleteEntry(KEY_NAME)
  }

  private fun getEncryptCipher(secretKey: Key): Cipher {
    return Cipher.getInstance(keyTransformation).apply { init(Cipher.ENCRYPT_MODE, secretKey) }
  }
}
