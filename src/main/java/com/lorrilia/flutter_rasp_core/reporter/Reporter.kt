package com.lorrilia.flutter_rasp_core.reporter

import android.content.Context
import android.util.Log

import com.lorrilia.flutter_rasp_core.reporter.collectors.AppMetadataCollector
import com.lorrilia.flutter_rasp_core.reporter.collectors.DeviceIdProvider
import com.lorrilia.flutter_rasp_core.reporter.collectors.DeviceMetadataCollector

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import unnamed.Breadcrumb
import unnamed.BreadcrumbBuffer
import unnamed.JsonReport
import unnamed.KeyStoreKeyProvider
import unnamed.ReportQueue
import unnamed.ReportSender
import unnamed.ShipResult
import unnamed.ThreatReportBuilder

/**
 * Android-side entry point for the telemetry pipeline. Owns the breadcrumb
 * buffer, the pending report queue, and the reporter's background worker
 * thread. Create the shared instance through [init].
 */
class Reporter private constructor(
    private val context: Context,
    private val config: ReporterConfig,
) {
    /**
     * A zero or negative setting still gives a capacity of one.
     */
    private val buffer = BreadcrumbBuffer(config.maxBreadcrumbs.coerceAtLeast(1))
    private val queue = ReportQueue(
        context,
        config.maxPendingReports.coerceAtLeast(1),
        KeyStoreKeyProvider(context),
    )
    private val shipper = ReportSender(config)

    /**
     * The 32 hex characters are new for each instance, so every init starts a new session.
     */
    private val sessionId: String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Set of threat names that have already been reported this session.
     * Used to avoid firing a `threatsDetected` report for a threat that was
     * already reported.
     */
    private val reportedThreats = mutableSetOf<String>()
    /**
     * This guards the check-and-add on reportedThreats, so concurrent calls cannot both report the
     * same threat.
     */
    private val reportedThreatsLock = Object()

    @Volatile
    private var activeExitThreats: List<String> = emptyList()

    /**
     * User id stamped on outgoing reports. Seeded from
     * [ReporterConfig.userId] and updatable at runtime via [setUserId].
     */
    @Volatile
    private var userId: String? = config.userId

    @Volatile
    private var pendingRetry: ScheduledFuture<*>? = null

    @Volatile
    private var retryAttempt = 0

    // Built on first use; bootstrap() triggers it on the worker thread.
    private val payloadBuilder by lazy {
        ThreatReportBuilder(
            context,
            DeviceIdProvider.INSTANCE.resolve(context),
            DeviceMetadataCollector.INSTANCE.collect(context),
            AppMetadataCollector.INSTANCE.collect(context),
        )
    }

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "flutter-rasp-reporter").apply {
            // As a daemon, the worker does not keep the process alive.
            isDaemon = true
            priority = Thread.MIN_PRIORITY // strictly below default
        }
    }

    /**
     * This catches Exception but not Error, and turns a failed task into a warning that logs only
     * the message.
     */
    private inline fun guarded(work: () -> Unit) {
        try {
            work()
        } catch (e: Exception) {
            Log.w(TAG, "reporter task failed: ${e.message}")
        }
    }

    /** Append a breadcrumb to the buffer. */
    fun addBreadcrumb(
        category: String,
        level: String,
        message: String,
        data: Map<String, Any> = emptyMap(),
        timestampMs: Long = System.currentTimeMillis(),
    ) {
        buffer.add(Breadcrumb(timestampMs, category, level, message, data))
    }

    /**
     * Capture an error event and enqueue it for shipping. Report building
     * and I/O run on the worker thread.
     */
    fun captureException(
        event: String,
        message: String?,
        stackTrace: String?,
        library: String?,
    ) {
        val errorInfo = if (library != null) mapOf("library" to library) else emptyMap<String, Any>()
        // The state is captured on the caller thread, so the report reflects this call and not
        // later changes made before the worker runs.
        val breadcrumbs = buffer.snapshot()
        val snapshotExitThreats = activeExitThreats
        val snapshotUserId = userId

        worker.execute { guarded {
            val report = payloadBuilder.buildReport(
                event,
                sessionId,
                null,
                emptyList<String>(),
                snapshotExitThreats,
                message,
                stackTrace,
                breadcrumbs,
                snapshotUserId,
                errorInfo,
            )
            persistAndShip(report)
        } }
    }

    /**
     * Retry shipping any reports that were persisted but not delivered.
     */
    fun flushPending() {
        worker.execute { guarded { flushPendingInternal() } }
    }

    /**
     * Blocking hook for `enforcedExit`. Persists the report and attempts a
     * single ship within [ReporterConfig.exitTimeoutMs].
     */
    fun reportExitThreat(matchedThreats: List<String>) {
        if (!config.captureExitThreats) return

        // The deadline starts before building and persisting, so both count against exitTimeoutMs.
        // If they use it up, no ship is tried and the report waits in the queue for a later flush.
        val deadline = System.currentTimeMillis() + config.exitTimeoutMs
        val threat = matchedThreats.firstOrNull()
        val message = if (threat != null) "enforcedExit triggered by: $threat" else "enforcedExit triggered"

        // This runs on the caller thread and builds payloadBuilder here if bootstrap has not done
        // so yet.
        val report = payloadBuilder.buildReport(
            "enforcedExit",
            sessionId,
            threat,
            matchedThreats,
            activeExitThreats,
            message,
            null,
            buffer.snapshot(),
            userId,
            mapOf("source" to "native"),
        )

        // The report is persisted before shipping, so an undelivered report outlives the exit and
        // is retried by the next bootstrap flush.
        queue.enqueue(report.reportId, report.json)

        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) {
            return
        }

        val result = AtomicReference<ShipResult?>(null)
        val latch = CountDownLatch(1)
        // This uses its own thread, not the worker, so the ship is not queued behind pending
        // tasks. As a daemon, a hung ship cannot hold the process open.
        val thread = Thread {
            result.set(
                runCatching { shipper.ship(report.json) }
                    .getOrElse { ShipResult.RETRY },
            )
            latch.countDown()
        }.apply {
            isDaemon = true
            name = "flutter-rasp-exit-ship"
        }
        thread.start()

        try {
            // An interrupt just ends the wait early, the same as a timeout.
            latch.await(remaining, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
        }

        // Null means the ship had not finished. Both null and RETRY keep the report queued, and no
        // retry is scheduled from here.
        val shipped = result.get()
        if (shipped === ShipResult.DELIVERED || shipped === ShipResult.REJECTED) {
            queue.deleteReport(report.reportId)
        }
    }

    /**
     * Records which threats are in the active exit policy. Stamped on
     * outgoing reports.
     */
    fun setActivePolicy(exitThreats: List<String>) {
        activeExitThreats = exitThreats
    }

    /**
     * Updates the user id stamped on outgoing reports. Takes effect for
     * reports queued after the call.
     */
    fun setUserId(userId: String?) {
        this.userId = userId
    }

    /**
     * Fires a `threatsDetected` report for threat names that have not been
     * reported yet this session. Threats already reported are skipped.
     */
    fun reportThreatDetected(threats: List<String>) {
        if (!config.captureDetectedThreats) return

        val newThreats: List<String>
        synchronized(reportedThreatsLock) {
            newThreats = threats.filter { it !in reportedThreats }
            // Empty input or already-known threats send nothing. Threats are marked before
            // shipping, so a failed ship does not re-report them this session.
            if (newThreats.isEmpty()) return
            reportedThreats.addAll(newThreats)
        }

        val breadcrumbs = buffer.snapshot()
        val snapshotExitThreats = activeExitThreats
        val snapshotUserId = userId

        worker.execute { guarded {
            val report = payloadBuilder.buildReport(
                "threatsDetected",
                sessionId,
                null,
                newThreats,
                snapshotExitThreats,
                "threats detected: ${newThreats.joinToString(", ")}",
                null,
                breadcrumbs,
                snapshotUserId,
                emptyMap<String, Any>(),
            )
            persistAndShip(report)
        } }
    }

    /** Tears down the worker. Blocking up to 500 ms. */
    private fun disposeInternal() {
        // Passing false lets a retry that is already running finish.
        pendingRetry?.cancel(false)
        worker.shutdown()
        try {
            // After 500 ms, shutdownNow drops tasks that have not started, so their reports are
            // never built or persisted.
            if (!worker.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                worker.shutdownNow()
            }
        } catch (_: InterruptedException) {
            worker.shutdownNow()
        }
        buffer.clear()
    }

    // --- internals ---

    private fun persistAndShip(report: JsonReport) {
        // The report is queued before shipping, so a failure mid-ship leaves it for a later flush.
        // REJECTED is deleted because it will not be retried.
        queue.enqueue(report.reportId, report.json)
        when (shipper.ship(report.json)) {
            ShipResult.DELIVERED, ShipResult.REJECTED -> queue.deleteReport(report.reportId)
            ShipResult.RETRY -> scheduleRetry()
        }
    }

    private fun flushPendingInternal() {
        var sawRetry = false
        // A RETRY does not stop the loop, so later reports are still attempted.
        for ((id, json) in queue.readReports()) {
            when (shipper.ship(json)) {
                ShipResult.DELIVERED, ShipResult.REJECTED -> queue.deleteReport(id)
                ShipResult.RETRY -> sawRetry = true
            }
        }
        if (sawRetry) {
            scheduleRetry()
        } else {
            // Only a flush with no RETRY resets the backoff.
            retryAttempt = 0
            pendingRetry?.cancel(false)
            pendingRetry = null
        }
    }

    private fun scheduleRetry() {
        // With backoffs [1000, 5000], the third consecutive RETRY schedules nothing.
        if (retryAttempt >= config.retryBackoffsMs.size) {
            // Backoff schedule exhausted: reports stay queued for the next flush.
            return
        }
        val delay = config.retryBackoffsMs[retryAttempt]
        retryAttempt += 1
        // At most one retry is pending, and a new one replaces the earlier one.
        pendingRetry?.cancel(false)
        pendingRetry = worker.schedule(
            { guarded { flushPendingInternal() } },
            delay, TimeUnit.MILLISECONDS,
        )
    }

    companion object {
        private const val TAG = "FlutterRASP"

        @Volatile
        private var instance: Reporter? = null

        fun get(): Reporter? = instance

        @Synchronized
        fun init(context: Context, config: ReporterConfig): Reporter {
            // The replacement gets a fresh session id and an empty reportedThreats set.
            instance?.disposeInternal()
            // The application context keeps the long-lived instance from holding an Activity.
            val reporter = Reporter(context.applicationContext, config)
            reporter.bootstrap()
            instance = reporter
            return reporter
        }

        @Synchronized
        fun dispose() {
            instance?.disposeInternal()
            instance = null
        }
    }

    private fun bootstrap() {
        // trigger lazy payloadBuilder creation off caller thread
        worker.execute { guarded {
            payloadBuilder
            // This ships reports left queued by earlier runs, including exit reports.
            flushPendingInternal()
        } }
    }
}
