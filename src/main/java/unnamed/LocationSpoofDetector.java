/*
 * Reports location spoofing when any package from a fixed list of fake-GPS and mock-location apps
 * is installed on the device. detect walks the list in order through PackageManager and returns
 * true at the first package that resolves, and getName gives the key "locationSpoofing".
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import detection.Detector;
import kotlin.jvm.internal.Intrinsics;

public final class LocationSpoofDetector implements Detector {
    /**
     * The order only affects which lookup ends the loop first, not the result.
     */
    public final List fakeGpsPackages = CollectionsKt.listOf(new String[]{"com.lexa.fakegps", "com.incorporateapps.fakegps.fre", "com.incorporateapps.fakegps", "com.fakegps.mock", "com.blogspot.newapphorizons.fakegps", "org.example.mocklocations", "com.dv.illusion.gps.free", "com.dv.illusion.gps", "com.theappninjas.gpsjoystick", "org.hola.gpslocation", "com.ltp.pro.fakelocation", "com.gsmartstudio.fakegps", "com.rosteam.gpsemulator", "com.evezzon.fakegps", "org.example.mockgps", "com.locationcheat.fakegps", "com.tendy.fakegps", "org.example.floating.fake.location", "com.location.faker", "org.example.fakepslocation"});

    @Override // detection.Detector
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PackageManager packageManager = context.getPackageManager();
        List packages = this.fakeGpsPackages;
        if (!(packages instanceof Collection) || !packages.isEmpty()) {
            Iterator it = packages.iterator();
            while (it.hasNext()) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, and the
                    // catch moves the loop on. If no name resolves, including when the list is
                    // empty, the result is false.
                    packageManager.getPackageInfo((String) it.next(), 0);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    @Override // detection.Detector
    public final String getName() {
        return "locationSpoofing";
    }
}
