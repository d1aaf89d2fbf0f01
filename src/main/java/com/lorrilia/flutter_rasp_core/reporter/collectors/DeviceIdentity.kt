package com.lorrilia.flutter_rasp_core.reporter.collectors

/** Stable device id plus the source it was derived from. */
internal data class DeviceIdentity(
    val stableId: String,
    val platform: String,
    val source: String?,
)
