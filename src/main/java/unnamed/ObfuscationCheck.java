/*
 * Decides whether the app's own dex classes kept readable names, which would mean they were not
 * minified. It first gathers the names of manifest components and the Application class and
 * excludes them. It then lazily scans every other class under the package prefix and stops at the
 * first qualifying name. The first successful answer is cached in a static field, and later calls
 * return it without reopening the dex file.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import detection.Detector;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

public final class ObfuscationCheck implements Detector {
    /**
     * Volatile so a result stored by one thread is visible to others; null means no scan has
     * completed yet.
     */
    public static volatile Boolean cachedResult;

    @Override
    public final String getName() {
        return "obfuscationIssues";
    }

    @Override
    public final boolean detect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Boolean cached = cachedResult;
        if (cached != null) {
            return cached.booleanValue();
        }
        try {
            boolean unobfuscated = hasUnobfuscatedClasses(context);
            cachedResult = Boolean.valueOf(unobfuscated);
            return unobfuscated;
        } catch (Exception e) {
            // Errors such as an unreadable package or dex file report no issue, and because
            // nothing is cached, the next call scans again.
            return false;
        }
    }


    public static boolean hasUnobfuscatedClasses(Context context) throws PackageManager.NameNotFoundException, IOException {
        String packageName = context.getPackageName();
        // Without these flags the component arrays stay null and only the Application class would
        // be registered.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        
        Set registrySet = SetsKt.createSetBuilder();
        
        ActivityInfo[] activityInfoArr = packageInfo.activities;
        if (activityInfoArr != null) {
            for (ActivityInfo info : activityInfoArr) {
                String name = info.name;
                Intrinsics.checkNotNullExpressionValue(name, "name");
                registrySet.add(name);
            }
        }
        
        ServiceInfo[] serviceInfoArr = packageInfo.services;
        if (serviceInfoArr != null) {
            for (ServiceInfo info : serviceInfoArr) {
                String name = info.name;
                Intrinsics.checkNotNullExpressionValue(name, "name");
                registrySet.add(name);
            }
        }
        
        ActivityInfo[] receiverInfoArr = packageInfo.receivers;
        if (receiverInfoArr != null) {
            for (ActivityInfo info : receiverInfoArr) {
                String name = info.name;
                Intrinsics.checkNotNullExpressionValue(name, "name");
                registrySet.add(name);
            }
        }
        
        ProviderInfo[] providerInfoArr = packageInfo.providers;
        if (providerInfoArr != null) {
            for (ProviderInfo info : providerInfoArr) {
                String name = info.name;
                Intrinsics.checkNotNullExpressionValue(name, "name");
                registrySet.add(name);
            }
        }
        
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo != null) {
            String className = applicationInfo.className;
            if (className != null) {
                registrySet.add(className);
            }
        }
        
        // Freezes the collected names into the read-only set that the filter below consults.
        Set registry = SetsKt.build(registrySet);
        // The trailing dot keeps a sibling package such as com.app2 from matching the prefix for
        // com.app.
        String prefix = packageName + ".";
        
        // Opens the installed APK from sourceDir. The finally block closes it on every exit,
        // including the early return true.
        DexFile dexFile = new DexFile(context.getApplicationInfo().sourceDir);
        try {
            Enumeration<String> entries = dexFile.entries();
            Intrinsics.checkNotNullExpressionValue(entries, "entries(...)");

            // The sequence is lazy, so entries are filtered one at a time and the remaining ones
            // are never read once a hit is found.
            Iterator candidateIterator = SequencesKt.filter(SequencesKt.asSequence(CollectionsKt.iterator(entries)),
                    candidate -> isUnregisteredAppClass(prefix, registry, (String) candidate)).iterator();

            while (candidateIterator.hasNext()) {
                String className = (String) candidateIterator.next();
                Intrinsics.checkNotNull(className);
                
                // With prefix com.app., the class com.app.a.b yields the segments a and b, both
                // short, so scanning continues. The class com.app.network.Client yields network,
                // so the method returns true.
                String relativeName = StringsKt.removePrefix(className, prefix);
                List parts = StringsKt.split(relativeName, new char[]{'.'}, false, 0);

                if (!(parts instanceof Collection) || !parts.isEmpty()) {
                    // a name segment longer than two characters was not minified
                    Iterator partIterator = parts.iterator();
                    while (partIterator.hasNext()) {
                        if (((String) partIterator.next()).length() > 2) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            dexFile.close();
        }
    }

    /**
     * A class counts only when it sits under the app package and is not one of the registered
     * component or Application names.
     */
    public static final boolean isUnregisteredAppClass(String prefix, Set registry, String className) {
        Intrinsics.checkNotNull(className);
        return StringsKt.startsWith(className, prefix, false) && !registry.contains(className);
    }

}
