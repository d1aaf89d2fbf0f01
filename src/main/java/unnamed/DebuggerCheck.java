/*
 * Decides whether the process is being debugged by running checks in turn and returning true at
 * the first positive one. The first check is the platform's attached-debugger flag or the app's
 * debuggable flag, then the TracerPid field of /proc/self/status, then the resolved targets of the
 * entries in /proc/self/fd. A check that throws counts as not detected.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import detection.Detector;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a debugger: an attached debugger, a debuggable build, a non-zero
 * TracerPid in /proc/self/status or an open JDWP descriptor in /proc/self/fd.
 */
public final class DebuggerCheck implements Detector {

    @Override
    public boolean detect(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // FLAG_DEBUGGABLE in the application flags is enough on its own, even with no debugger
        // attached.
        if (Debug.isDebuggerConnected() 
            || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        boolean traced;
        try {
            File statusFile = new File("/proc/self/status");
            String statusText = FilesKt.readText(statusFile, Charsets.UTF_8);
            Iterator<String> lines = StringsKt.lines(statusText).iterator();
            String line;
            // Finds the first line starting with 'TracerPid:', compared case-sensitively; line
            // stays null when no such line exists.
            while (true) {
                if (!lines.hasNext()) {
                    line = null;
                    break;
                }
                line = lines.next();
                if (StringsKt.startsWith(line, "TracerPid:", false)) {
                    break;
                }
            }
            int tracerPid = 0;
            if (line != null) {
                // Example: 'TracerPid:\t1234' splits into ['TracerPid', '\t1234'], index 1 trims
                // to '1234' and parses to 1234. A missing or non-numeric value leaves tracerPid at
                // 0, which reads as not traced.
                List parts = StringsKt.split(line, new String[]{":"}, false, 0);
                if (parts != null) {
                    String value = (String) CollectionsKt.getOrNull(parts, 1);
                    if (value != null) {
                        String trimmed = StringsKt.trim(value).toString();
                        if (trimmed != null) {
                            Integer integer = StringsKt.toIntOrNull(trimmed);
                            if (integer != null) {
                                tracerPid = integer.intValue();
                            }
                        }
                    }
                }
            }
            traced = tracerPid != 0;
        } catch (Exception e) {
            traced = false;
        }

        // The descriptor scan runs only when TracerPid showed no tracer; a traced process skips it
        // and returns true.
        if (!traced) {
            boolean jdwpOpen = false;
            try {
                File[] fdFiles = new File("/proc/self/fd").listFiles();

                if (fdFiles != null) {
                    for (File f : fdFiles) {
                        try {
                            // getCanonicalPath resolves the fd link to its target, so a descriptor
                            // whose target name contains 'jdwp' marks the debugger transport as
                            // open and ends the scan.
                            String canonicalPath = f.getCanonicalPath();
                            if (StringsKt.contains(canonicalPath, "jdwp", false) || StringsKt.contains(canonicalPath, "@jdwp-control", false)) {
                                jdwpOpen = true;
                                break;
                            }
                        } catch (Exception e) {
                            // unresolvable descriptor, skip it
                        }
                    }
                }
            } catch (Exception e) {
                // /proc/self/fd not listable, treated as no JDWP descriptor
            }
            if (!jdwpOpen) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NotNull
    public String getName() {
        // Constant name of this detector; it does not depend on any check result.
        return "debug";
    }

}
