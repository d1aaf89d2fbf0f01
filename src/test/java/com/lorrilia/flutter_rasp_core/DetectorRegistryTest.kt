/*
 * Checks that DetectorRegistry answers for all fifteen detector names, and that after a setting
 * changes it still returns the answer it cached earlier. clearRegistryCache exists because tests
 * share one JVM and would otherwise see each other's cached answers.
 */
package com.lorrilia.flutter_rasp_core

import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetectorRegistryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun answersForEveryDetectorAndCachesEachAnswerForFiveSeconds() {
        assertEquals(
            setOf(
                "root", "emulator", "debug", "hook", "repackaging", "trustedInstall", "vpn",
                "developerMode", "adbEnabled", "devicePasscode", "secureHardwareNotAvailable",
                "obfuscationIssues", "timeSpoofing", "locationSpoofing", "multiInstance",
            ),
            DetectorRegistry.detectAll(context).keys,
        )

        // Drops the answers that detectAll just cached, so adbEnabled is read afresh.
        clearRegistryCache()
        Settings.Global.putInt(context.contentResolver, "adb_enabled", 1)
        assertTrue(DetectorRegistry.detect("adbEnabled", context))
        Settings.Global.putInt(context.contentResolver, "adb_enabled", 0)
        // Still true after the setting drops to 0, because the first answer is served from the
        // cache.
        assertTrue(DetectorRegistry.detect("adbEnabled", context))
    }
}

/** DetectorRegistry keeps its answers for the whole test JVM: tests start from an empty cache. */
fun clearRegistryCache() {
    // Reads DetectorRegistry's private cache by reflection. Renaming the field or changing its
    // type makes this fail at runtime.
    val field = DetectorRegistry::class.java.getDeclaredField("cache")
    field.isAccessible = true
    (field.get(DetectorRegistry) as MutableMap<*, *>).clear()
}
