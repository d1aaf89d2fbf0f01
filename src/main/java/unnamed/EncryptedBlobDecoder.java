/*
 * Decrypts a framed AES-GCM blob laid out as a four-byte header constant, a version byte that must
 * be 1, a 12-byte nonce at offsets 5 to 16, and then ciphertext with a 128-bit tag. Bad framing or
 * failed authentication returns null.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

public abstract class EncryptedBlobDecoder {
    public static final byte[] MAGIC = {0x52, 0x41, 0x53, 0x50};

    public static byte[] decrypt(byte[] blob, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] decrypted;
        Intrinsics.checkNotNullParameter(blob, "blob");
        Intrinsics.checkNotNullParameter(key, "key");
        // 17 is 4 + 1 + 12 header bytes. A blob of exactly 17 bytes passes this check, but its
        // empty ciphertext has no tag, so doFinal fails and the method returns null.
        if (blob.length < 17) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (blob[i] != MAGIC[i]) {
                return null;
            }
        }
        if (blob[4] != 1) {
            return null;
        }
        byte[] nonce = ArraysKt.copyOfRange(blob, 5, 17);
        byte[] ciphertext = ArraysKt.copyOfRange(blob, 17, blob.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        // Errors from getInstance or init still reach the caller; only doFinal failures, such as a
        // tag mismatch, become null.
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        try {
            decrypted = cipher.doFinal(ciphertext);
        } catch (Throwable ignored) {
            decrypted = null;
        }
        return decrypted;
    }
}
