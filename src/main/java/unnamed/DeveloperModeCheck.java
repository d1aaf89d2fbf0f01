/*
 * Reads the global development_settings_enabled value and reports true only when it equals 1. A
 * missing setting or any other read failure yields false.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import detection.Detector;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Reports whether developer options are enabled in the global settings.
 */
public final class DeveloperModeCheck implements Detector {

    @Override
    public boolean detect(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            // getInt without a default throws when the key is absent, and the catch turns that
            // into false.
            return Settings.Global.getInt(context.getContentResolver(), 
                "development_settings_enabled") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    @NotNull
    public String getName() {
        return "developerMode";
    }

}
