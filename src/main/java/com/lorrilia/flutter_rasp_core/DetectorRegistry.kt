/*
 * Runs a fixed list of device and app integrity detectors and caches each detector's boolean
 * result for five seconds. All three public detection methods go through detectCached, which keys
 * the shared map by detector name. configure sets the expected values on the repackaging and
 * trusted-install detectors; it does not clear the cache, so a result stored before the call can
 * be returned until it expires.
 */
package com.lorrilia.flutter_rasp_core

import android.content.Context

import detection.Detector

import java.util.concurrent.ConcurrentHashMap

import unnamed.AdbEnabledCheck
import unnamed.CachedResult
import unnamed.DebuggerCheck
import unnamed.DeveloperModeCheck
import unnamed.EmulatorCheck
import unnamed.HookDetector
import unnamed.LocationSpoofDetector
import unnamed.MultiInstanceDetector
import unnamed.ObfuscationCheck
import unnamed.PasscodeCheck
import unnamed.RepackagingCheck
import unnamed.RootDetector
import unnamed.SecureHardwareCheck
import unnamed.TimeSpoofingCheck
import unnamed.TrustedInstallCheck
import unnamed.VpnCheck

object DetectorRegistry {
    private const val CACHE_TTL_MS = 5_000L

    private val detectors: List<Detector> = listOf(
        RootDetector(),
        EmulatorCheck(),
        DebuggerCheck(),
        HookDetector(),
        RepackagingCheck(),
        TrustedInstallCheck(),
        VpnCheck(),
        DeveloperModeCheck(),
        AdbEnabledCheck(),
        PasscodeCheck(),
        SecureHardwareCheck(),
        ObfuscationCheck(),
        TimeSpoofingCheck(),
        LocationSpoofDetector(),
        MultiInstanceDetector(),
    )

    // Detection results cached per detector name for CACHE_TTL_MS.
    private val cache = ConcurrentHashMap<String, CachedResult>()

    /**
     * single() throws during object initialization unless the list holds exactly one instance of
     * the type.
     */
    private val repackagingDetector =
        detectors.filterIsInstance<RepackagingCheck>().single()
    private val trustedInstallDetector =
        detectors.filterIsInstance<TrustedInstallCheck>().single()

    private fun detectCached(detector: Detector, context: Context): Boolean {
        val now = System.currentTimeMillis()
        val cached = cache[detector.name]
        // Example: a result stored at 1000 ms is reused at 5999 ms (age 4999 < 5000) and
        // recomputed at 6000 ms. The read and the write are separate steps, so concurrent callers
        // may each run the detector, and the later write replaces the earlier one.
        if (cached != null && (now - cached.timestamp) < CACHE_TTL_MS) {
            return cached.result
        }
        val result = detector.detect(context)
        cache[detector.name] = CachedResult(result, now)
        return result
    }

    fun configure(expectedHashes: List<String>, expectedInstallers: List<String>) {
        repackagingDetector.expectedHashes = expectedHashes
        trustedInstallDetector.expectedInstallers = expectedInstallers
    }

    fun detect(threatName: String, context: Context): Boolean {
        // An unknown threat name returns false, the same value as a clean result.
        val detector = detectors.firstOrNull { it.name == threatName }
        return if (detector != null) detectCached(detector, context) else false
    }

    fun detectAll(context: Context, requestedThreats: List<String>? = null): Map<String, Boolean> {
        // A null or empty list selects every detector. Requested names that match no detector are
        // dropped, and the map follows registry order, not request order.
        val activeDetectors = if (requestedThreats.isNullOrEmpty()) {
            detectors
        } else {
            detectors.filter { requestedThreats.contains(it.name) }
        }

        return activeDetectors.associate { it.name to detectCached(it, context) }
    }

    /**
     * Returns only the names whose detector reported true.
     */
    fun detectThreats(context: Context, requestedThreats: List<String>? = null): List<String> {
        return detectAll(context, requestedThreats)
            .filterValues { it }
            .keys
            .toList()
    }
}
