package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import collections.CollectionsKt;
import collections.SetBuilder;
import collections.SetHelper;
import detection.Detector;
import internal.Intrinsics;
import io.CloseableKt;
import io.FileIoKt;
import io.ReaderLinesKt;
import text.Charsets;
import text.StartsWithKt;
import text.StringUtilsKt;

/**
 * Runs several independent hook checks in turn. The first positive one returns true, and later
 * checks are skipped.
 */
public final class HookDetector implements Detector {
    /**
     * These are matched as substrings of the lowercased /proc/self/maps text. Short entries such
     * as "pine" or "epic" match any mapped path that contains them.
     */
    public final List hookLibraryNames = CollectionsKt.Q(new String[]{"frida", "gum-js-loop", "gadget", "xposed", "substrate", "lsposed", "edxposed", "riru", "sandhook", "pine", "yahfa", "epic", "lsplant", "lspatch"});
    /**
     * Having any of these packages installed counts as a detection, whether or not it is active.
     */
    public final List hookPackageNames = CollectionsKt.Q(new String[]{"de.robv.android.xposed.installer", "com.saurik.substrate", "de.robv.android.xposed", "org.lsposed.manager", "io.github.lsposed.manager", "org.meowcat.edxposed.manager", "org.example.android.edxp.manager", "org.example.exp", "org.lsposed.lspatch", "top.canyie.pine.xposed", "io.github.libxposed.api", "org.example.epic"});
    // Local ports probed for a listening instrumentation server
    public final List hookPorts = CollectionsKt.Q(new Integer[]{27042, 27043, 4242, 1337, 9999});

    // Looks for Frida-related thread names in /proc/self/task/*/status
    public static boolean hasFridaThreads() {
        try {
            File file = new File("/proc/self/task");
            // Thread names must equal one of these exactly after trimming and lowercasing. This
            // differs from the substring checks in detect.
            Set threadNames = SetBuilder.setOf(new String[]{"gmain", "gum-js-loop", "frida", "gdbus"});
            File[] listFiles = file.listFiles();
            // listFiles returns null when the directory cannot be read, which counts as no
            // detection.
            if (listFiles == null) {
                return false;
            }
            for (File taskDir : listFiles) {
                String str = null;
                // Each task is read in its own try block, so a thread that exits before its status
                // file is read is skipped instead of ending the scan.
                try {
                    List lines = StringUtilsKt.lines(FileIoKt.readText(new File(taskDir.getPath() + "/status"), null, 1, null));
                    Object obj = null;
                    Iterator it = lines.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Object next = it.next();
                            if (StartsWithKt.startsWith((String) next, "Name:", false, 2, null)) {
                                obj = next;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    String nameLine = (String) obj;
                    if (nameLine != null) {
                        // For example, "Name:\tGMain" becomes "gmain". A status file with no Name:
                        // line leaves str null.
                        String afterColon = StringUtilsKt.substringAfter(nameLine, ":", null, 2, null);
                        if (afterColon != null) {
                            String trimmed = StringUtilsKt.trim(afterColon).toString();
                            if (trimmed != null) {
                                str = trimmed.toLowerCase(Locale.ROOT);
                                Intrinsics.o(str, "toLowerCase(...)");
                            }
                        }
                    }
                    if (SetHelper.contains(threadNames, str)) {
                        return true;
                    }
                } catch (Exception unused2) {
                }
            }
        } catch (Exception unused) {
        }
        return false;
    }

    @Override // detection.Detector
    public final boolean detect(Context context) {
        Intrinsics.p(context, "context");
        // Every check catches its own exceptions, so a failing check counts as negative rather
        // than aborting detect.
        try {
            // The maps text is lowercased so that the lowercase list entries match regardless of
            // case.
            String maps = FileIoKt.readText(new File("/proc/self/maps"), null, 1, null).toLowerCase(Locale.ROOT);
            Intrinsics.o(maps, "toLowerCase(...)");
            Iterator it = this.hookLibraryNames.iterator();
            while (it.hasNext()) {
                if (StringUtilsKt.contains(maps, (String) it.next(), false, 2, null)) {
                    return true;
                }
            }
        } catch (Exception unused) {
        }
        // Writable and executable mappings of native code or the APK point to injected code
        try {
            Iterator mapLines = StringUtilsKt.lines(FileIoKt.readText(new File("/proc/self/maps"), null, 1, null)).iterator();
            while (mapLines.hasNext()) {
                String line = (String) mapLines.next();
                // A matching line looks like "… rwxp … /data/app/…/base.apk": the permission field
                // and the path must both appear on the same line.
                if (StringUtilsKt.contains(line, "rwxp", false, 2, null) && (StringUtilsKt.contains(line, ".so", false, 2, null) || StringUtilsKt.contains(line, "base.apk", false, 2, null))) {
                    return true;
                }
            }
        } catch (Exception unused) {
        }
        if (hasFridaThreads()) {
            return true;
        }
        try {
            // Each entry is a link to an open descriptor of this process. getCanonicalPath
            // resolves it to the target path.
            File[] listFiles = new File("/proc/self/fd").listFiles();
            if (listFiles != null) {
                for (File descriptor : listFiles) {
                    // Descriptors can close during the scan, so a failure on one entry only skips
                    // that entry.
                    try {
                        String canonicalPath = descriptor.getCanonicalPath();
                        Intrinsics.checkNotNull(canonicalPath);
                        if (StringUtilsKt.contains(canonicalPath, "frida", false, 2, null)) {
                            return true;
                        }
                        if (StringUtilsKt.contains(canonicalPath, "gum-js-loop", false, 2, null)) {
                            return true;
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
        } catch (Exception unused3) {
        }
        PackageManager packageManager = context.getPackageManager();
        List list = this.hookPackageNames;
        // An empty list skips the lookups and falls through to the next check.
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    // Any exception, not only a not-found error, is treated as the package being
                    // absent.
                    packageManager.getPackageInfo((String) it.next(), 0);
                    return true;
                } catch (Exception unused4) {
                }
            }
        }
        try {
            // Only the calling thread's stack is inspected, so a hook is seen only if it has
            // frames on this call path.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Intrinsics.checkNotNull(stackTrace);
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();
                Intrinsics.o(className, "getClassName(...)");
                String lowerClassName = className.toLowerCase(Locale.ROOT);
                Intrinsics.o(lowerClassName, "toLowerCase(...)");
                if (StringUtilsKt.contains(lowerClassName, "xposed", false, 2, null) || StringUtilsKt.contains(lowerClassName, "lsposed", false, 2, null) || StringUtilsKt.contains(lowerClassName, "edxposed", false, 2, null)) {
                    return true;
                }
            }
        } catch (Exception unused5) {
        }
        List ports = this.hookPorts;
        if (!(ports instanceof Collection) || !ports.isEmpty()) {
            Iterator portIterator = ports.iterator();
            while (portIterator.hasNext()) {
                int intValue = ((Number) portIterator.next()).intValue();
                try {
                    Socket socket = new Socket();
                    try {
                        // Each port waits up to 200 ms, so about 1 s for all five when connects
                        // time out. Any listener on these ports counts, whatever it is.
                        socket.connect(new InetSocketAddress("127.0.0.1", intValue), 200);
                    } catch (Throwable connectError) {
                        // The socket is closed before the error is rethrown. The outer catch then
                        // moves on to the next port.
                        CloseableKt.closeFinally(socket, connectError);
                        throw connectError;
                    }
                    CloseableKt.closeFinally(socket, null);
                    return true;
                } catch (Exception unused6) {
                }
            }
        }
        boolean found = false;
        try {
            // Each line of the process list is lowercased and checked for the frida-related names
            // below.
            Process exec = Runtime.getRuntime().exec("ps -A");
            try {
                InputStream inputStream = exec.getInputStream();
                Intrinsics.o(inputStream, "getInputStream(...)");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.b), 8192);
                try {
                    Iterator processLines = ReaderLinesKt.lines(bufferedReader).iterator();
                    while (processLines.hasNext()) {
                        String lowerLine = ((String) processLines.next()).toLowerCase(Locale.ROOT);
                        Intrinsics.o(lowerLine, "toLowerCase(...)");
                        if (StringUtilsKt.contains(lowerLine, "frida", false, 2, null) || StringUtilsKt.contains(lowerLine, "gum-js-loop", false, 2, null) || StringUtilsKt.contains(lowerLine, "frida-agent", false, 2, null)) {
                            found = true;
                            break;
                        }
                    }
                } catch (Throwable readError) {
                    CloseableKt.closeFinally(bufferedReader, readError);
                    throw readError;
                }
                CloseableKt.closeFinally(bufferedReader, null);
            } finally {
                // The child process is destroyed on every path, including the early break and read
                // errors.
                exec.destroy();
            }
        } catch (Exception unused7) {
            // Any failure here reports false, even if a match was already found.
            found = false;
        }
        return found;
    }

    @Override // detection.Detector
    public final String name() {
        return "hook";
    }
}
