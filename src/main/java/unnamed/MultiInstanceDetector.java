/*
 * Reports that the app may be running as a cloned or second instance. detect first checks whether
 * the app belongs to a non-primary Android user, using its files directory path or else its uid.
 * It then looks for any installed package from a list of app-cloning and dual-space tools. Either
 * signal returns true, and getName gives "multiInstance".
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
import kotlin.text.StringsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class MultiInstanceDetector implements Detector {
    public final List cloneAppPackages = CollectionsKt.listOf(new String[]{"com.lbe.parallel.intl", "com.lbe.parallel.intl.arm64", "com.parallel.space.lite", "com.parallel.space.pro", "com.excelliance.dualaid", "com.excelliance.multiapp", "com.ludashi.dualspace", "com.ludashi.dualspace.lite", "com.ludashi.superboost", "com.newspace.clonespace", "in.parallel.dualspace", "com.polestar.multiaccount", "org.example.island", "com.nox.mopen.app", "com.excean.dualaid", "info.cloneapp.mochat.in.goast", "info.moboplay.appcloner", "com.jiubang.commerce.gomulti", "com.trigtech.privateme", "com.applisto.appcloner", "com.dual.space.pro", "com.dualspace.app", "com.dualspace.pro.user", "com.cloneapp.parallelspace", "com.qihoo.magic", "com.samsung.knox.securefolder", "com.huawei.android.app.cloneapp", "com.coloros.cloneapp", "com.vivo.dual"});

    @Override // detection.Detector
    public final boolean detect(Context context) {
        boolean secondaryUser;
        Intrinsics.checkNotNullParameter(context, "context");
        // A non-zero Android user id means the app runs in a secondary user or profile
        try {
            String absolutePath = context.getFilesDir().getAbsolutePath();
            // For example, "/data/user/10/com.app/files" yields group "10", so user 10 is
            // secondary, while "/data/user/0/..." yields 0 and is primary.
            Regex userDirPattern = new Regex("/data/user/(\\d+)/");
            Intrinsics.checkNotNull(absolutePath);
            MatchResult match = userDirPattern.find(absolutePath, 0);
            if (match != null) {
                Integer userId = StringsKt.toIntOrNull(match.getGroupValues().get(1));
                // toIntOrNull gives null for digits too large for an int, and that is treated as
                // user 0.
                if ((userId != null ? userId.intValue() : 0) != 0) {
                    secondaryUser = true;
                } else {
                    secondaryUser = false;
                }
            } else {
                // Without a /data/user path, the user id comes from the uid. Android gives each
                // user a block of 100000 uids, so uid 1010123 / 100000 = 10.
                secondaryUser = android.os.Process.myUid() / 100000 != 0;
            }
        } catch (Exception ignored) {
            // A failure here counts as the primary user, which leaves the package scan to decide.
            secondaryUser = false;
        }
        if (secondaryUser) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        List packages = this.cloneAppPackages;
        if (!(packages instanceof Collection) || !packages.isEmpty()) {
            Iterator it = packages.iterator();
            while (it.hasNext()) {
                try {
                    // A resolved package means a cloning tool is installed. A missing package
                    // throws and is skipped.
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
        return "multiInstance";
    }
}
