/*
 * Holds device and OS details as one read-only value; API level, locale, country, timezone and the
 * physical-device flag may be null.
 */
package com.lorrilia.flutter_rasp_core.reporter.collectors

internal data class DeviceInfo(
    val platform: String,
    val model: String,
    val manufacturer: String,
    val osVersion: String,
    val apiLevel: Long?,
    val locale: String?,
    val country: String?,
    val timezone: String?,
    val isPhysicalDevice: Boolean?,
)
