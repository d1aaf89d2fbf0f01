package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the AES-GCM key used to encrypt queued incident reports at rest,
 * generating a fresh key inside the AndroidKeyStore on first use.
 */
public final class KeyStoreKeyProvider {

    public final Context context;

    public KeyStoreKeyProvider(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Returns the reporter key from the AndroidKeyStore, generating it if it
     * does not exist yet. Keystore failures are rethrown unchanged.
     *
     * @return The AES-GCM secret key.
     */
    @NotNull
    public final SecretKey getKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before entries can be read.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry("flutter_rasp_reporter_key", null);
            SecretKey secretKey = null;
            // An entry under this alias that is not a secret key counts as absent, and a new key
            // is generated under the same alias.
            KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry)entry : null;

            if (secretKeyEntry != null) {
                secretKey = secretKeyEntry.getSecretKey();
            }

            if (secretKey != null) {
                return secretKey;
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                
                // Randomized encryption is required, so callers cannot supply their own IV for
                // encryption. ReportQueue reads the IV from the cipher instead. The alias must
                // match the lookup above, or a new key would be made on every call.
                KeyGenParameterSpec spec = new KeyGenParameterSpec
                    .Builder(
                        "flutter_rasp_reporter_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(new String[]{"GCM"})
                                .setEncryptionPaddings(new String[]{"NoPadding"})
                                    .setKeySize(256)
                                        .setRandomizedEncryptionRequired(true)
                                            .build();

                keyGenerator.init(spec);
                return keyGenerator.generateKey();
            }
            
        } catch (Throwable thrown) {
            // Keystore exceptions pass through with their original type, including checked ones.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked Keystore exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions escape without
        // a throws clause. This method never returns normally.
        throw (T) thrown;
    }
}
