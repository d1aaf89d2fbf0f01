package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

import detection.Detector;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Uses the [KeyguardManager] system service to query the passcode status of the device.
 * Triggered when the device has no secure lock screen or the query fails.
 */
public final class PasscodeCheck implements Detector {

    @Override
    public boolean detect(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            Object systemService = context.getSystemService("keyguard");
            
            // If the service is missing or is not a KeyguardManager, the call on null throws. The
            // catch then reports triggered, so a failed query counts the same as no passcode.
            return !(systemService instanceof KeyguardManager ? 
                (KeyguardManager)systemService : null).isDeviceSecure();
        } catch (Exception e) {
            return true;
        }
    }
    
    @Override
    @NotNull
    public String getName() {
        return "devicePasscode";
    }

}
