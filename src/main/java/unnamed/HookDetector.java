/*
 * Decides whether hooking or instrumentation tools are present in the current process or on the
 * device by running a series of checks in detect and returning true at the first one that fires.
 * The checks run in a fixed order: library names in /proc/self/maps, writable-executable mappings,
 * thread names through hasFridaThreads, open file descriptor targets, installed packages, the
 * current stack, local port connects, and finally the output of ps -A. Each check swallows its own
 * exceptions, so a failing check falls through to the next one. The three lists are read only by
 * detect, and getName supplies the key "hook".
 */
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

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import detection.Detector;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class HookDetector implements Detector {
    /**
     * Matched as substrings against the lowercased contents of /proc/self/maps, so an entry must
     * be lowercase to ever match.
     */
    public final List hookLibraryNames = CollectionsKt.listOf(new String[]{"frida", "gum-js-loop", "gadget", "xposed", "substrate", "lsposed", "edxposed", "riru", "sandhook", "pine", "yahfa", "epic", "lsplant", "lspatch"});
    /**
     * Each name is looked up with PackageManager.getPackageInfo, and any one that resolves counts
     * as a detection.
     */
    public final List hookPackageNames = CollectionsKt.listOf(new String[]{"de.robv.android.xposed.installer", "com.saurik.substrate", "de.robv.android.xposed", "org.lsposed.manager", "io.github.lsposed.manager", "org.meowcat.edxposed.manager", "org.example.android.edxp.manager", "org.example.exp", "org.lsposed.lspatch", "top.canyie.pine.xposed", "io.github.libxposed.api", "org.example.epic"});
    // Local ports probed for a listening instrumentation server
    public final List hookPorts = CollectionsKt.listOf(new Integer[]{27042, 27043, 4242, 1337, 9999});

    // Looks for Frida-related thread names in /proc/self/task/*/status
    public static boolean hasFridaThreads() {
        try {
            File tasksDir = new File("/proc/self/task");
            // Compared for exact equality with a lowercased thread name, so a thread named "gmain"
            // matches but "gmain-2" does not.
            Set threadNames = SetsKt.setOf(new String[]{"gmain", "gum-js-loop", "frida", "gdbus"});
            File[] taskDirs = tasksDir.listFiles();
            // listFiles returns null when the directory can't be listed, and that is reported as
            // no detection.
            if (taskDirs == null) {
                return false;
            }
            for (File taskDir : taskDirs) {
                String threadName = null;
                // A thread can exit between listing and reading, so a read failure for one task is
                // ignored and the scan moves on.
                try {
                    List lines = StringsKt.lines(FilesKt.readText(new File(taskDir.getPath() + "/status"), Charsets.UTF_8));
                    String nameLine = null;
                    Iterator it = lines.iterator();
                    // Takes the first line that starts with "Name:" (case-sensitive) and does not
                    // scan later lines.
                    while (true) {
                        if (it.hasNext()) {
                            String next = (String) it.next();
                            if (StringsKt.startsWith(next, "Name:", false)) {
                                nameLine = next;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (nameLine != null) {
                        // For example, "Name:\tGMain" becomes "gmain". A status file with no Name:
                        // line leaves threadName null.
                        String afterColon = StringsKt.substringAfter(nameLine, ":", nameLine);
                        if (afterColon != null) {
                            String trimmed = StringsKt.trim(afterColon).toString();
                            if (trimmed != null) {
                                threadName = trimmed.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(threadName, "toLowerCase(...)");
                            }
                        }
                    }
                    // A null threadName never matches the set, so tasks without a name line are
                    // skipped.
                    if (CollectionsKt.contains(threadNames, threadName)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override // detection.Detector
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Lowercasing the whole map text makes this check case-insensitive, so a path
            // containing "LibFrida.so" matches "frida".
            String maps = FilesKt.readText(new File("/proc/self/maps"), Charsets.UTF_8).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(maps, "toLowerCase(...)");
            Iterator it = this.hookLibraryNames.iterator();
            while (it.hasNext()) {
                if (StringsKt.contains(maps, (String) it.next(), false)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Writable and executable mappings of native code or the APK point to injected code
        try {
            Iterator mapLines = StringsKt.lines(FilesKt.readText(new File("/proc/self/maps"), Charsets.UTF_8)).iterator();
            while (mapLines.hasNext()) {
                String line = (String) mapLines.next();
                // Matches lines whose permission field is rwxp (readable, writable, executable,
                // private) and that also mention .so or base.apk. The maps file is read again here
                // rather than reused from the first check.
                if (StringsKt.contains(line, "rwxp", false) && (StringsKt.contains(line, ".so", false) || StringsKt.contains(line, "base.apk", false))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        if (hasFridaThreads()) {
            return true;
        }
        try {
            File[] descriptors = new File("/proc/self/fd").listFiles();
            if (descriptors != null) {
                for (File descriptor : descriptors) {
                    try {
                        // Each entry in /proc/self/fd is a link, and resolving it gives the opened
                        // file's path. Unlike the maps check, this match is case-sensitive.
                        String canonicalPath = descriptor.getCanonicalPath();
                        Intrinsics.checkNotNull(canonicalPath);
                        if (StringsKt.contains(canonicalPath, "frida", false)) {
                            return true;
                        }
                        if (StringsKt.contains(canonicalPath, "gum-js-loop", false)) {
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        PackageManager packageManager = context.getPackageManager();
        List packages = this.hookPackageNames;
        if (!(packages instanceof Collection) || !packages.isEmpty()) {
            Iterator it = packages.iterator();
            while (it.hasNext()) {
                try {
                    // getPackageInfo throws when the package is not installed, so reaching the
                    // return means it exists. The exception only advances the loop to the next
                    // name.
                    packageManager.getPackageInfo((String) it.next(), 0);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Intrinsics.checkNotNull(stackTrace);
            // Scans the lowercased class name of every frame on the calling thread's stack for
            // Xposed-family markers.
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();
                Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
                String lowerClassName = className.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerClassName, "toLowerCase(...)");
                if (StringsKt.contains(lowerClassName, "xposed", false) || StringsKt.contains(lowerClassName, "lsposed", false) || StringsKt.contains(lowerClassName, "edxposed", false)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        List ports = this.hookPorts;
        if (!(ports instanceof Collection) || !ports.isEmpty()) {
            Iterator portIterator = ports.iterator();
            while (portIterator.hasNext()) {
                int port = ((Number) portIterator.next()).intValue();
                try {
                    Socket socket = new Socket();
                    try {
                        // A connect that succeeds within 200 ms means something is listening on
                        // that loopback port. Each attempt waits at most 200 ms, so the five ports
                        // add about one second in the slowest case.
                        socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    } catch (Throwable connectError) {
                        // Closes the socket and attaches any close error to the connect failure,
                        // then rethrows so the outer catch moves on to the next port.
                        CloseableKt.closeFinally(socket, connectError);
                        throw connectError;
                    }
                    CloseableKt.closeFinally(socket, null);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }
        boolean found = false;
        try {
            // This is the last check because it spawns a process. Each output line is lowercased
            // and searched for Frida markers, and the search stops at the first hit.
            Process process = Runtime.getRuntime().exec("ps -A");
            try {
                InputStream inputStream = process.getInputStream();
                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                try {
                    Iterator processLines = TextStreamsKt.lineSequence(bufferedReader).iterator();
                    while (processLines.hasNext()) {
                        String lowerLine = ((String) processLines.next()).toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerLine, "toLowerCase(...)");
                        if (StringsKt.contains(lowerLine, "frida", false) || StringsKt.contains(lowerLine, "gum-js-loop", false) || StringsKt.contains(lowerLine, "frida-agent", false)) {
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
                // destroy runs in finally, so the ps process is stopped even after an early break
                // or a read error.
                process.destroy();
            }
        } catch (Exception ignored) {
            // Any failure launching ps or reading its output is reported as no detection.
            found = false;
        }
        return found;
    }

    @Override // detection.Detector
    public final String getName() {
        // Fixed identifier that this detector reports under.
        return "hook";
    }
}
