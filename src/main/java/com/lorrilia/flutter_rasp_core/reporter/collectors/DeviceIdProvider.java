/*
 * Derives a device identifier from the ANDROID_ID setting and a hash of Build hardware properties.
 * resolve reads the setting and hashes hardwareFingerprint through sha256Hex. It joins both with
 * "|" and hashes the result again. The identity is a 64-character lowercase hex string tagged
 * "android" with method "ssaid+hwhash", and it stays the same across calls while the inputs do not
 * change.
 */
package com.lorrilia.flutter_rasp_core.reporter.collectors;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;

import kotlin.text.CharsKt;
import kotlin.text.Charsets;

/**
 * Builds a pseudonymous, stable device identity: the ANDROID_ID is never returned
 * as is, but SHA-256 hashed together with a hash of a hardware fingerprint.
 */
public final class DeviceIdProvider {
    private DeviceIdProvider() {}

    public static final DeviceIdProvider INSTANCE = new DeviceIdProvider();

    public final DeviceIdentity resolve(Context context) {
        String ssaid;
        try {
            // If this throws or returns null, "" takes its place, so the raw value becomes "|"
            // plus the 64-character hardware hash and rests on the hardware alone.
            ssaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            ssaid = null;
        }

        String raw = (ssaid != null ? ssaid : "") + "|" + this.sha256Hex(this.hardwareFingerprint());
        return new DeviceIdentity(this.sha256Hex(raw), "android", "ssaid+hwhash");
    }

    private final String hardwareFingerprint() {
        String[] abis = Build.SUPPORTED_ABIS;
        String abiJoined;
        if (abis != null) {
            abiJoined = ArraysKt.joinToString(abis, ",", "", "", -1, "...", null);
        } else {
            abiJoined = null;
        }

        if (abiJoined == null) {
            abiJoined = "";
        }

        // Fields are joined with "|". A null Build field appears as "null" through string
        // concatenation. A change to any field, such as a new FINGERPRINT after a system update,
        // changes the final identity.
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.HARDWARE + "|" + Build.BOARD + "|" + abiJoined + "|" + Build.FINGERPRINT;
    }

    private final String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(Charsets.UTF_8));
            // Each byte becomes exactly two hex digits, high nibble first, so 0x0a gives "0a" and
            // the 32-byte digest gives 64 characters.
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte x : bytes) {
                String high = Integer.toString((x & 0xff) >> 4 & 0xf, CharsKt.checkRadix(16));
                sb.append(high);
                String low = Integer.toString(x & 0xf, CharsKt.checkRadix(16));
                sb.append(low);
            }

            return sb.toString();
        } catch (Throwable t) {
            // A missing SHA-256 algorithm surfaces as its original checked exception, without
            // wrapping.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
