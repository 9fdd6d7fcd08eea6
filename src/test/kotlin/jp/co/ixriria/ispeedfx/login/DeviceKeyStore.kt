/*
 * Registers a security provider named "AndroidKeyStore" whose key store and AES key generator
 * share one in-memory map from alias to key. A generator initialised with a KeyGenParameterSpec
 * takes the spec's alias, makes a random 16-byte AES key and files it under that alias, where the
 * Store finds it later. Call install before the code under test asks for either service, and call
 * remove afterwards. Both clear the map, so no key carries over between tests that pair them.
 */
package jp.co.ixriria.ispeedfx.login

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The device's "AndroidKeyStore" (absent under Robolectric): secret keys by alias, kept for the
 * test's process, made by KeyGenerator("AES", "AndroidKeyStore") from a KeyGenParameterSpec.
 */
class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "test device key store") {
    /**
     * The provider maps each service type and algorithm to a class name, and JCA builds instances
     * of these classes reflectively, so both need public no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        /**
         * JCA makes a new engine object on each getInstance, so keys live here, shared by every
         * Store and AesGenerator, rather than in any instance.
         */
        val keys = mutableMapOf<String, Key>()
        /**
         * Security.addProvider returns -1 and adds nothing when a provider with this name is
         * already installed, so install must follow a remove or a fresh process.
         */
        fun install() { keys.clear(); Security.addProvider(DeviceKeyStore()) }
        fun remove() { Security.removeProvider("AndroidKeyStore"); keys.clear() }
    }

    /**
     * Holds secret-key entries only: certificate lookups return null, certificate and raw-byte
     * entries are refused, and load and store do nothing, so keys outlive any KeyStore.load(null)
     * call.
     */
    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        /**
         * A second entry under the same alias replaces the first.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * toList snapshots the aliases, so deleting entries while enumerating does not disturb the
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var random = SecureRandom()
        /**
         * Only the spec-based init is accepted, because the alias comes from the spec.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec throws ClassCastException, and the spec's
            // key size is not read: keys are always 128-bit.
            alias = (params as KeyGenParameterSpec).keystoreAlias
            // A null random keeps the generator's own SecureRandom.
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Each call stores the new key under the alias from the last engineInit, replacing any
         * earlier key there.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { random.nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
