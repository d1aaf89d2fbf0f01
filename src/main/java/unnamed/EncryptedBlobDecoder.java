package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kb.Result;
import kb.i1_2;

import lc.Intrinsics;

import mb.q_2;

public abstract class EncryptedBlobDecoder {
    public static final byte[] MAGIC = {0x52, 65, 0x53, 0x50};

    /**
     * Layout: 4 magic bytes, version byte 1, a 12-byte nonce (bytes 5 to 16), then ciphertext
     * followed by a 128-bit GCM tag. A bad header returns null.
     */
    public static byte[] decrypt(byte[] blob, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Object result;
        Object decrypted = null;
        Intrinsics.p(blob, "blob");
        Intrinsics.p(key, "key");
        // 17 is the header plus nonce. A blob of exactly 17 bytes passes but has no room for the
        // tag.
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
        byte[] nonce = q_2.f1(blob, 5, 17);
        byte[] ciphertext = q_2.f1(blob, 17, blob.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gCMParameterSpec = new GCMParameterSpec(128, nonce);
        // Mode 2 is decrypt.
        cipher.init(2, key, gCMParameterSpec);

        // Throwables from doFinal, including a failed tag check from a wrong key or altered data,
        // do not propagate from here.
        try {
            Result.Companion companion = Result.b;
            result = Result.b(cipher.doFinal(ciphertext));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.b;
            result = Result.b(i1_2.a(th));
        }
        if (!Result.i(result)) {
            decrypted = result;
        }
        return (byte[]) decrypted;
    }
}
