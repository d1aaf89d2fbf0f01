package unnamed

/** What ReportSender's one POST means for the queued report. */
enum class ShipResult {
    DELIVERED,
    REJECTED,
    RETRY,
}
