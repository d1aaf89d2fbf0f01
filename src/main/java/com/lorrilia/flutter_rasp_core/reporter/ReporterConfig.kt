/*
 * Bundles the reporter's settings into one immutable value: destination and headers, an optional
 * key and optional certificate bytes, timeouts, size limits, retry delays, capture switches and an
 * optional user id.
 */
package com.lorrilia.flutter_rasp_core.reporter

data class ReporterConfig(
    val endpoint: String,
    val headers: Map<String, String>,
    val hmacKey: String?,
    val pinnedCertPem: ByteArray?,
    val exitTimeoutMs: Long,
    val httpTimeoutMs: Int,
    val maxBreadcrumbs: Int,
    val maxPendingReports: Int,
    val retryBackoffsMs: List<Long>,
    val captureFlutterErrors: Boolean,
    val capturePlatformErrors: Boolean,
    val captureExitThreats: Boolean,
    val captureDetectedThreats: Boolean,
    val userId: String?,
)
