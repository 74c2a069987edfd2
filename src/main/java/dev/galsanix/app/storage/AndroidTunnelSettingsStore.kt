/*
 * Stores tunnel settings in private SharedPreferences. The relay master key is kept as AES-GCM
 * ciphertext and IV strings, encrypted with a key held in the Android Keystore under a fixed alias
 * that is created on first use. loadSettings only reports whether a key is present. loadMasterKey
 * decrypts it and erases the encrypted entries if anything fails. save writes a whole config,
 * while savePathPolicy and saveNativePipeline each update a single setting. All writes use apply,
 * so they are committed asynchronously.
 */
package dev.galsanix.app.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import dev.galsanix.app.PathPolicy
import dev.galsanix.app.TunnelConfig
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidTunnelSettingsStore(context: Context) : TunnelSettingsStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults on an empty store are an empty host, DEFAULT_RELAY_PORT, both paths enabled and
     * native pipeline off. hasStoredKey needs both entries but does not decrypt, so it can be true
     * while loadMasterKey later returns null.
     */
    override fun loadSettings(): SavedTunnelSettings {
        return SavedTunnelSettings(
            relayHost = preferences.getString(RELAY_HOST, "").orEmpty(),
            relayPort = preferences.getInt(RELAY_PORT, DEFAULT_RELAY_PORT),
            hasStoredKey = preferences.contains(ENCRYPTED_KEY) && preferences.contains(KEY_IV),
            pathPolicy = PathPolicy(
                wifiEnabled = preferences.getBoolean(WIFI_ENABLED, true),
                cellularEnabled = preferences.getBoolean(CELLULAR_ENABLED, true)
            ),
            nativePipeline = preferences.getBoolean(NATIVE_PIPELINE, false)
        )
    }

    override fun loadMasterKey(): ByteArray? {
        // If either entry is missing, the method returns null without modifying preferences.
        val ciphertext = preferences.getString(ENCRYPTED_KEY, null) ?: return null
        val iv = preferences.getString(KEY_IV, null) ?: return null
        return try {
            Cipher.getInstance(CIPHER_TRANSFORMATION).apply {
                // The IV saved alongside the ciphertext is needed to rebuild the GCM parameters.
                // GCM verifies its tag, so altered ciphertext or a regenerated keystore key makes
                // doFinal throw.
                init(
                    Cipher.DECRYPT_MODE,
                    encryptionKey(),
                    GCMParameterSpec(GCM_TAG_BITS, Base64.decode(iv, Base64.NO_WRAP))
                )
            }.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)).also {
                // Plaintext of any length other than 32 bytes throws here, which falls into the
                // catch block and wipes the entries.
                require(it.size == MASTER_KEY_BYTES) { "Stored GalsaNix key has an invalid length" }
            }
        } catch (error: Exception) {
            // Discard the unrecoverable secret while preserving the non-secret endpoint
            // and routing preferences.
            preferences.edit().remove(ENCRYPTED_KEY).remove(KEY_IV).apply()
            null
        }
    }

    override fun save(config: TunnelConfig) {
        // Encryption runs before the edit begins, so a keystore failure throws before any field is
        // written.
        val encryptedKey = encrypt(config.masterKey)
        // NATIVE_PIPELINE is not touched here, so saving a config keeps the earlier pipeline
        // choice.
        preferences.edit()
            .putString(RELAY_HOST, config.relayHost)
            .putInt(RELAY_PORT, config.relayPort)
            .putString(ENCRYPTED_KEY, encryptedKey.ciphertext)
            .putString(KEY_IV, encryptedKey.iv)
            .putBoolean(WIFI_ENABLED, config.pathPolicy.wifiEnabled)
            .putBoolean(CELLULAR_ENABLED, config.pathPolicy.cellularEnabled)
            .apply()
    }

    override fun savePathPolicy(policy: PathPolicy) {
        preferences.edit()
            .putBoolean(WIFI_ENABLED, policy.wifiEnabled)
            .putBoolean(CELLULAR_ENABLED, policy.cellularEnabled)
            .apply()
    }

    override fun saveNativePipeline(enabled: Boolean) {
        preferences.edit().putBoolean(NATIVE_PIPELINE, enabled).apply()
    }

    private fun encrypt(secret: ByteArray): EncryptedValue {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // No IV is passed in, so the cipher generates one. It is read back through cipher.iv and
        // stored for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        return EncryptedValue(
            ciphertext = Base64.encodeToString(cipher.doFinal(secret), Base64.NO_WRAP),
            iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        )
    }

    private fun encryptionKey(): SecretKey {
        // The keystore must be loaded before it can be queried. An existing key under the alias is
        // reused, and a new one is generated only when none is found.
        val store = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // The key is limited to GCM without padding, matching CIPHER_TRANSFORMATION. Any other
        // transformation would be rejected by the keystore.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(MASTER_KEY_BITS)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Both values are Base64 strings with no line breaks, matching the NO_WRAP decode in
     * loadMasterKey.
     */
    private data class EncryptedValue(val ciphertext: String, val iv: String)

    private companion object {
        const val PREFERENCES_NAME = "galsanix_endpoint"
        const val RELAY_HOST = "relay_host"
        const val RELAY_PORT = "relay_port"
        /**
         * ENCRYPTED_KEY and KEY_IV are written and removed together, and a stored key counts as
         * present only when both exist.
         */
        const val ENCRYPTED_KEY = "encrypted_master_key"
        const val KEY_IV = "master_key_iv"
        const val WIFI_ENABLED = "wifi_enabled"
        const val CELLULAR_ENABLED = "cellular_enabled"
        const val NATIVE_PIPELINE = "native_v2_pipeline"
        const val DEFAULT_RELAY_PORT = 4433
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "galsanix.relay.psk.v1"
        const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * MASTER_KEY_BITS sizes the keystore AES key, while MASTER_KEY_BYTES checks the decrypted
         * relay secret. They govern different values.
         */
        const val MASTER_KEY_BITS = 256
        const val MASTER_KEY_BYTES = 32
        /**
         * This tag length is supplied when decrypting.
         */
        const val GCM_TAG_BITS = 128
    }
}
