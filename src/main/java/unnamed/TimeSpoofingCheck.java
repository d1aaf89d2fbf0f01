/*
 * Reports time spoofing when the global auto_time setting is anything other than 1, meaning the
 * clock is not set automatically. If the setting is missing or unreadable, getInt throws and
 * nothing is reported.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import detection.Detector;

import kotlin.jvm.internal.Intrinsics;

public final class TimeSpoofingCheck implements Detector {
    @Override
    public final String getName() {
        return "timeSpoofing";
    }

    @Override
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            int autoTime = Settings.Global.getInt(context.getContentResolver(), "auto_time");
            return autoTime != 1;
        } catch (Exception e) {
            return false;
        }
    }
}
