/*
 * Holds installed-app details as one read-only value; the install and update times, build type and
 * ABI may be null.
 */
package com.lorrilia.flutter_rasp_core.reporter.collectors

internal data class AppInfo(
    val packageName: String,
    val version: String,
    val build: String,
    val installer: String,
    val firstInstallMs: Long?,
    val lastUpdateMs: Long?,
    val buildType: String?,
    val abi: String?,
)
