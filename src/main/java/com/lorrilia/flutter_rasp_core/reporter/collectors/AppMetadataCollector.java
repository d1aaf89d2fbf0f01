/*
 * Gathers the host app's identity into one AppInfo through the shared INSTANCE. collect reads
 * PackageInfo once via packageInfo and derives the version name and build number from it, then
 * asks installerSource and buildType for the rest. Package and installer lookups that fail become
 * empty strings, nulls or a fixed label rather than exceptions.
 */
package com.lorrilia.flutter_rasp_core.reporter.collectors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

/**
 * Reads the host app's identity: package, version, install times, build type, installer and ABIs.
 */
public final class AppMetadataCollector {
    private AppMetadataCollector() {}

    public static final AppMetadataCollector INSTANCE = new AppMetadataCollector();

    public final AppInfo collect(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // A null package name is replaced by "" so AppInfo never receives null here.
        if (packageName == null) {
            packageName = "";
        }
        PackageInfo packageInfo = packageInfo(pm, packageName);
        String version = packageInfo != null ? packageInfo.versionName : null;
        if (version == null) {
            version = "";
        }
        String buildNumber;
        // getLongVersionCode exists only from API 28 (P), so older devices read the int
        // versionCode field. Either way the number becomes text, e.g. 42 gives "42". Without
        // PackageInfo the build number ends as "".
        if (packageInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildNumber = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                buildNumber = String.valueOf(packageInfo.versionCode);
            }
        } else {
            buildNumber = null;
        }
        if (buildNumber == null) {
            buildNumber = "";
        }
        // Install times stay null when PackageInfo could not be read, while the strings fall back
        // to "". ABIs are joined with commas, e.g. "arm64-v8a,armeabi-v7a". The limit of -1 means
        // no limit, so the "..." marker never appears.
        return new AppInfo(
                packageName,
                version,
                buildNumber,
                installerSource(context, packageName),
                packageInfo != null ? Long.valueOf(packageInfo.firstInstallTime) : null,
                packageInfo != null ? Long.valueOf(packageInfo.lastUpdateTime) : null,
                buildType(context),
                Build.SUPPORTED_ABIS != null ? ArraysKt.joinToString(Build.SUPPORTED_ABIS, ",", "", "", -1, "...", null) : null
        );
    }

    private final String installerSource(Context context, String pkg) {
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            // getInstallSourceInfo replaces getInstallerPackageName from API 30 (R). Either call
            // can throw, for example for an unknown package, and the catch covers that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(pkg);
            }
        } catch (Throwable e) {
            // A failed lookup becomes null here, which the return below maps to "sideload".
            installer = null;
        }

        // A null or blank installer name is reported as "sideload".
        return installer != null && !StringsKt.isBlank(installer) ? installer : "sideload";
    }

    private final String buildType(Context context) {
        int flags = context.getApplicationInfo().flags;
        // Only the FLAG_DEBUGGABLE bit decides the label; all other flags are ignored.
        boolean isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return isDebuggable ? "debug" : "release";
    }

    private final PackageInfo packageInfo(PackageManager pm, String pkg) {
        PackageInfo info;
        try {
            // API 33 (TIRAMISU) adds the PackageInfoFlags overload, and flags of 0 request basic
            // info only. Any Throwable, such as NameNotFoundException, yields null, which collect
            // treats as missing metadata.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L));
            } else {
                info = pm.getPackageInfo(pkg, 0);
            }
        } catch (Throwable e) {
            info = null;
        }
        return info;
    }
}
