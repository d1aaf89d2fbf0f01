/*
 * Reports a threat unless the app was installed by a package in the allowed list. On API 30 and
 * later it reads the install source, preferring the installing package and falling back to the
 * initiating one; earlier releases use the legacy installer name. A null installer, as with a
 * sideloaded or adb install, counts as untrusted, and so does any exception.
 */
package unnamed;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.os.Build;

import java.util.List;

import detection.Detector;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

/**
 * Reports a threat when the installer is not in the expected list. expectedInstallers, when set,
 * replaces the built-in list.
 */
public final class TrustedInstallCheck implements Detector {
    /**
     * Used only while expectedInstallers is null; a non-null empty list trusts no installer at
     * all.
     */
    public final List trustedInstallers = CollectionsKt.listOf(new String[]{
        "com.android.vending",
        "com.amazon.venezia",
        "com.huawei.appmarket",
        "com.sec.android.app.samsungapps",
        "com.google.firebase.appdistribution",
        "com.vivo.appstore",
        "com.heytap.market",
        "com.oppo.market",
        "com.xiaomi.mipicks"
    });
    /**
     * Volatile and read once per call, so each detect run checks against a single list even if it
     * is swapped concurrently.
     */
    public volatile List expectedInstallers;

    @Override
    public final String getName() {
        return "trustedInstall";
    }

    @Override
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            List expected = this.expectedInstallers;
            if (expected == null) {
                expected = this.trustedInstallers;
            }
            boolean trusted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                Intrinsics.checkNotNullExpressionValue(info, "getInstallSourceInfo(...)");

                String installingPackage = info.getInstallingPackageName();
                if (installingPackage == null) {
                    installingPackage = info.getInitiatingPackageName();
                }
                if (installingPackage != null && expected.contains(installingPackage)) {
                    trusted = true;
                } else {
                    trusted = false;
                }
            } else {
                String legacyInstaller = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (legacyInstaller == null || !expected.contains(legacyInstaller)) {
                    trusted = false;
                } else {
                    trusted = true;
                }
            }
            return !trusted;
        } catch (Exception e) {
            // A failure counts as a threat, unlike AdbEnabledCheck and TimeSpoofingCheck, which
            // return false when they fail.
            return true;
        }
    }
}
