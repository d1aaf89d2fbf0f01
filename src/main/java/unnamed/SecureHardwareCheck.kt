package unnamed

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import detection.Detector
import javax.crypto.KeyGenerator

/**
 * Secure hardware check.
 *
 * Generates a temporary AES key in the AndroidKeyStore, first requiring
 * StrongBox on API 28+, then falling back to a default key whose
 * [KeyInfo.isInsideSecureHardware] flag is read back. Reports a threat when
 * neither attempt yields a hardware-backed key.
 */
internal class SecureHardwareCheck : Detector {

    override fun detect(context: Context): Boolean {
        return try {
            !testSecureHardware()
        } catch (_: Exception) {
            true // a failed probe counts as missing secure hardware
        }
    }

    override val name: String
        get() = "secureHardwareNotAvailable"

    companion object {
        private const val TEST_ALIAS = "flutter_rasp_hw_test"

        /**
         * Errors are swallowed because cleanup must never change the probe's result.
         */
        fun deleteTestKey() {
            try {
                val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
                // AndroidKeyStore must be loaded with a null parameter before it can be queried.
                ks.load(null)
                if (ks.containsAlias(TEST_ALIAS)) {
                    ks.deleteEntry(TEST_ALIAS)
                }
            } catch (_: Exception) {
                // ignore
            }
        }

        /**
         * Returns true if the keystore can produce a StrongBox-backed AES key
         * (API 28+) or a key that reports being inside secure hardware.
         */
        fun testSecureHardware(): Boolean {
            // Clears any key left under the alias by an earlier run, so every probe starts with an
            // empty slot.
            deleteTestKey()
            // First attempt: require StrongBox explicitly (API 28+ only).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With setIsStrongBoxBacked(true), generation throws when StrongBox is missing. A
                // key that gets created is therefore enough proof, and KeyInfo is not read on this
                // path.
                try {
                    val keyGen = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
                    )
                    val spec = KeyGenParameterSpec.Builder(
                        TEST_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setIsStrongBoxBacked(true)
                        .build()
                    keyGen.init(spec)
                    keyGen.generateKey()
                    // The key is deleted before returning, so a successful probe leaves nothing in
                    // the keystore.
                    deleteTestKey()
                    return true
                } catch (_: Exception) {
                    // StrongBox unavailable — fall through.
                    deleteTestKey()
                }
            }

            // Fallback path for API < 28 and where StrongBox is unavailable:
            // produce a key with default parameters and use
            // KeyInfo.isInsideSecureHardware() to see whether it is
            // hardware-backed.
            return try {
                val keyGen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
                )
                val spec = KeyGenParameterSpec.Builder(
                    TEST_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGen.init(spec)
                val key = keyGen.generateKey()
                // KeyInfo can only be read through a SecretKeyFactory from the same
                // AndroidKeyStore provider.
                val factory = javax.crypto.SecretKeyFactory.getInstance(
                    key.algorithm, "AndroidKeyStore"
                )
                val keyInfo = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
                val inSecureHardware = keyInfo.isInsideSecureHardware
                deleteTestKey()
                inSecureHardware
            } catch (_: Exception) {
                // Any failure on the fallback path counts as no secure hardware, which the caller
                // then reports as a threat.
                deleteTestKey()
                false
            }
        }
    }
}
