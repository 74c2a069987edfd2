/*
 * Declares the storage contract for tunnel settings. Saved settings come back as one
 * SavedTunnelSettings value, and the master key is nullable, so callers must handle it being
 * absent. A full TunnelConfig, a PathPolicy or the native-pipeline flag can each be written on its
 * own.
 */
package dev.galsanix.app.storage

import dev.galsanix.app.PathPolicy
import dev.galsanix.app.TunnelConfig
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal interface TunnelSettingsStore {
  fun loadSettings(): SavedTunnelSettings

  fun loadMasterKey(): ByteArray?

  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun save(config: TunnelConfig)

  fun savePathPolicy(policy: PathPolicy)

  fun saveNativePipeline(enabled: Boolean)
}
