/*
 * Reports a threat when the global adb_enabled setting reads exactly 1. If the setting is missing
 * or cannot be read, getInt throws, and the check reports nothing.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import detection.Detector;

import kotlin.jvm.internal.Intrinsics;

public final class AdbEnabledCheck implements Detector {
    @Override
    public final String getName() {
        return "adbEnabled";
    }

    @Override
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            int adbEnabled = Settings.Global.getInt(context.getContentResolver(), "adb_enabled");
            return adbEnabled == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
