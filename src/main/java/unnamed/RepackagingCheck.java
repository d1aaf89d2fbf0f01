/*
 * Flags the app as repackaged when none of its current signing certificates matches
 * expectedHashes. Each certificate is hashed with SHA-256 and Base64-encoded, and a single match
 * is enough to pass. When the expected list is null or empty, the check is off and returns false.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import detection.Detector;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

public final class RepackagingCheck implements Detector {
    /**
     * Base64 SHA-256 certificate digests, set from outside. Volatile, and read once into a local
     * per call, so one detect run sees a single consistent list.
     */
    public volatile List expectedHashes;

    @Override
    public final String getName() {
        return "repackaging";
    }

    @Override
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List expected = this.expectedHashes;
        if (expected != null && !expected.isEmpty()) {
            boolean matches = false;
            try {
                Signature[] signatures;
                // From API 28 the signing info is used. With several signers the current signers
                // are hashed; otherwise the whole rotation history is, so an older certificate in
                // that history still matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    SigningInfo signingInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                            .signingInfo;
                    if (signingInfo != null && signingInfo.hasMultipleSigners()) {
                        signatures = signingInfo.getApkContentsSigners();
                    } else if (signingInfo != null) {
                        signatures = signingInfo.getSigningCertificateHistory();
                    } else {
                        signatures = null;
                    }
                } else {
                    // Older releases read the legacy signatures array.
                    signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                }

                if (signatures != null && signatures.length != 0) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    ArrayList currentHashes = new ArrayList(signatures.length);
                    for (Signature signature : signatures) {
                        byte[] hash = digest.digest(signature.toByteArray());

                        digest.reset();
                        // NO_WRAP leaves no line breaks that would spoil the string comparison.
                        currentHashes.add(Base64.encodeToString(hash, Base64.NO_WRAP));
                    }

                    Set currentSet = CollectionsKt.toSet(currentHashes);
                    Set expectedSet = CollectionsKt.toSet(expected);

                    // A single certificate whose digest appears in the expected set marks the app
                    // as matching, and the loop stops there.
                    if (currentSet != null && !currentSet.isEmpty()) {
                        Iterator it = currentSet.iterator();
                        while (it.hasNext()) {
                            if (expectedSet.contains(it.next())) {
                                matches = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Missing signatures or any exception leave matches false, so those cases are reported
            // as repackaging.
            return !matches;
        }
        return false;
    }
}
