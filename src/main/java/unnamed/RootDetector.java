/*
 * Decides whether the device appears rooted by running a fixed sequence of checks and returning at
 * the first hit. It checks known su, root-tool and module paths, installed root or root-hiding
 * packages, and test-keys build tags. It then looks for system partitions mounted read-write, an
 * su file on PATH, root-related mount entries and root daemon sockets. Each /proc scan reads line
 * by line, closes its reader, and treats an Exception as no evidence, so an unreadable file does
 * not count as root.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import detection.Detector;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class RootDetector implements Detector {
    /**
     * Absolute paths of su binaries and root-tool helpers. detect probes each with File.exists,
     * which gives false for a path this process cannot see.
     */
    public final List<String> suBinaryPaths = CollectionsKt.listOf(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/bin/failsafe/su", "/system/sd/xbin/su", "/system/usr/we-need-root/su", "/cache/su", "/data/su", "/dev/su", "/sbin/magisk", "/data/adb/magisk/busybox", "/data/adb/ksu/bin/su", "/data/adb/ksu/bin/busybox", "/data/adb/ksu/bin/ksud", "/data/adb/ksud", "/data/adb/ap/bin/su", "/data/adb/ap/bin/busybox"});
    public final List<String> superuserApkPaths = CollectionsKt.listOf(new String[]{"/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/KingRoot.apk", "/system/app/Magisk.apk"});
    /**
     * Root-manager data directories and module stores, where any one existing is enough for a
     * positive result.
     */
    public final List<String> magiskPaths = CollectionsKt.listOf(new String[]{"/data/adb/magisk", "/data/adb/ksu", "/data/adb/ksu/modules.img", "/data/adb/ap", "/data/adb/ap/modules", "/data/adb/ap/package.config", "/data/adb/modules", "/data/adb/lsp"});
    /**
     * Specific module directories, probed the same way as the lists above.
     */
    public final List<String> magiskModulePaths = CollectionsKt.listOf(new String[]{"/data/adb/modules/shamiko", "/data/adb/modules/zygisk_assistant", "/data/adb/modules/susfs4ksu", "/data/adb/modules/nohello", "/data/adb/modules/zygisksu", "/data/adb/modules/rezygisk", "/data/adb/modules/zygisknext", "/data/adb/modules/zygisk-frida", "/data/adb/ksu/modules/susfs4ksu"});
    /**
     * Package names looked up through PackageManager, where a lookup that throws is taken as not
     * installed.
     */
    public final List<String> rootPackages = CollectionsKt.listOf(new String[]{"com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.vvb2060.magisk.lite", "io.github.huskydg.magisk", "com.topjohnwu.magisk.alpha", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.noshufou.android.su", "me.weishu.kernelsu", "me.weishu.kernelsu.next", "io.github.sukisu.ultra", "me.bmax.apatch", "me.bmax.apatch.ui", "com.kingroot.kinguser", "com.kingo.root", "com.dimonvideo.luckypatcher", "com.chelpus.luckypatcher", "com.chelpus.lackypatch", "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree", "com.formyhm.hideroot", "com.formyhm.hiderootPremium", "com.zachspong.temprootremovejb"});

    /**
     * Splits PATH on colons and reports true if any entry holds a file named su. A missing PATH or
     * any exception gives false, and an empty entry tests /su.
     */
    public static boolean hasSuBinaryOnPath() {
        try {
            String pathEnv = System.getenv("PATH");
            if (pathEnv == null) {
                return false;
            }
            List<String> pathDirs = StringsKt.split(pathEnv, new String[]{":"}, false, 0);
            if (!pathDirs.isEmpty()) {
                for (String dir : pathDirs) {
                    if (new File(dir + "/su").exists()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final String getName() {
        return "root";
    }

    @Override
    public final boolean detect(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        for (String path : this.suBinaryPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String path : this.superuserApkPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String path : this.magiskPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String path : this.magiskModulePaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : this.rootPackages) {
            try {
                // getPackageInfo with flags 0 only has to succeed to prove the package exists. The
                // failure is caught per package so the loop continues to the next name.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                // package not installed
            }
        }
        // The test-keys match is case-sensitive, and a null TAGS skips this check.
        String tags = Build.TAGS;
        if (tags != null && StringsKt.contains(tags, "test-keys", false)) {
            return true;
        }

        // a system partition mounted read-write
        boolean hasWritableSystemMount;
        try {
            // Mount points treated as system partitions. Only exact matches count, so a mount at
            // /system/bin does not.
            Set systemDirs = SetsKt.setOf(new String[]{"/system", "/vendor", "/product", "/system_ext", "/odm"});
            BufferedReader mountsReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/mounts")), Charsets.UTF_8), 8192);
            try {
                hasWritableSystemMount = false;
                Iterator<String> lines = TextStreamsKt.lineSequence(mountsReader).iterator();
                while (lines.hasNext()) {
                    // Each /proc/self/mounts line holds device, mount point, filesystem type and
                    // options separated by spaces, and lines with fewer than four fields are
                    // skipped. Options are split on commas, so rw must be a whole option, e.g.
                    // rw,relatime matches but ro,nosuid does not.
                    List parts = StringsKt.split(lines.next(), new char[]{' '}, false, 0);
                    if (parts.size() < 4) {
                        continue;
                    }
                    String mountPoint = (String) parts.get(1);
                    List options = StringsKt.split((CharSequence) parts.get(3), new char[]{','}, false, 0);
                    if (systemDirs.contains(mountPoint) && options.contains("rw")) {
                        hasWritableSystemMount = true;
                        break;
                    }
                }
            } catch (Throwable th) {
                // close the reader with the failure attached, then rethrow
                CloseableKt.closeFinally(mountsReader, th);
                throw th;
            }
            // On normal exit the reader is closed with no cause. An Exception rethrown above
            // reaches the outer catch and becomes false, while an Error propagates out of detect.
            CloseableKt.closeFinally(mountsReader, null);
        } catch (Exception e) {
            hasWritableSystemMount = false;
        }
        // The PATH scan runs only when no writable system mount was found, since the or
        // short-circuits.
        if (hasWritableSystemMount || hasSuBinaryOnPath()) {
            return true;
        }

        // root-related entries in the mount table
        boolean rootMountDetected;
        try {
            BufferedReader mountInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/mountinfo")), Charsets.UTF_8), 8192);
            try {
                rootMountDetected = false;
                Iterator<String> lines = TextStreamsKt.lineSequence(mountInfoReader).iterator();
                while (lines.hasNext()) {
                    String line = lines.next();
                    // Lowercasing with Locale.ROOT makes the matching ignore case without
                    // locale-specific rules.
                    String lower = line.toLowerCase(Locale.ROOT);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                    // A match anywhere in the line counts, whether in the mount source, mount
                    // point or options fields.
                    if (StringsKt.contains(lower, "/data/adb/magisk", false) || StringsKt.contains(lower, "/data/adb/ksu", false) || StringsKt.contains(lower, "/data/adb/modules", false) || StringsKt.contains(lower, "/sbin/.magisk", false) || (StringsKt.contains(lower, " overlay ", false) && StringsKt.contains(lower, "/data/adb/modules", false))) {
                        rootMountDetected = true;
                        break;
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(mountInfoReader, th);
                throw th;
            }
            CloseableKt.closeFinally(mountInfoReader, null);
        } catch (Exception e) {
            rootMountDetected = false;
        }
        if (rootMountDetected) {
            return true;
        }

        // root daemon sockets
        boolean magiskSocketDetected;
        try {
            // /proc/net/unix lists Unix domain sockets. Names shown with a leading @ are abstract
            // sockets, so @magisk and @apatch match those, while the other patterns match socket
            // paths or file names.
            BufferedReader socketsReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/net/unix")), Charsets.UTF_8), 8192);
            try {
                magiskSocketDetected = false;
                Iterator<String> lines = TextStreamsKt.lineSequence(socketsReader).iterator();
                while (lines.hasNext()) {
                    String line = lines.next();
                    String lower = line.toLowerCase(Locale.ROOT);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                    if (StringsKt.contains(lower, "@magisk", false) || StringsKt.contains(lower, "magisk.sock", false) || StringsKt.contains(lower, "/dev/socket/magisk", false) || StringsKt.contains(lower, "ksud.sock", false) || StringsKt.contains(lower, "@apatch", false)) {
                        magiskSocketDetected = true;
                        break;
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(socketsReader, th);
                throw th;
            }
            CloseableKt.closeFinally(socketsReader, null);
        } catch (Exception e) {
            magiskSocketDetected = false;
        }
        // The socket scan is the last check, so its outcome is the method's result, and an
        // unreadable file ends in false.
        return magiskSocketDetected;
    }
}
