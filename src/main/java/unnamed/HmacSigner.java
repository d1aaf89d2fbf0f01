package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;

/**
 * HmacSigner is an abstract class that provides a static method for signing a byte array with 
 * a given key using the HmacSHA256 algorithm
 */
public abstract class HmacSigner {
    /**
     * @param body The byte array to be signed.
     * @param key The key used to sign the byte array.
     * @return The HMAC as a lowercase hex string.
     */
    @NotNull
    public static String sign(@NotNull byte[] body, @NotNull String key) throws InvalidKeyException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(key, "key");
        Mac mac = Mac.getInstance("HmacSHA256");
        
        // The key string is used as UTF-8 bytes, so signatures only match a peer that encodes the
        // key the same way.
        byte[] bytes = key.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");

        mac.init(new SecretKeySpec(bytes, "HmacSHA256"));
        byte[] digest = mac.doFinal(body);
        Intrinsics.checkNotNullExpressionValue(digest, "doFinal(...)");

        // A 32-byte SHA-256 digest becomes 64 hex characters.
        StringBuilder res = new StringBuilder(digest.length * 2);
        
        for (byte b : digest) {
            // Masking with 255 first lifts a negative byte into 0–255; for example, byte -1
            // becomes 255 and gives "f" then "f". Each byte always makes two digits, so leading
            // zeros are kept: 0x0a gives "0a".
            String high = Integer.toString((b & 255) >> 4 & 15, 16);
            Intrinsics.checkNotNullExpressionValue(high, "toString(...)");
            res.append(high);
            String low = Integer.toString(b & 15, 16);
            Intrinsics.checkNotNullExpressionValue(low, "toString(...)");
            res.append(low);
        }
        
        return res.toString();
    }
}
