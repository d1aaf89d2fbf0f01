/*
 * Immutable pair of a report id and its JSON text, compared by value, so two reports are equal
 * only when both strings match.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class JsonReport {
    public final String json;
    public final String reportId;

    public JsonReport(String reportId, String json) {
        // Both arguments are required, and a null throws before any field is set.
        Intrinsics.checkNotNullParameter(reportId, "reportId");
        Intrinsics.checkNotNullParameter(json, "json");
        this.reportId = reportId;
        this.json = json;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JsonReport)) {
            return false;
        }
        JsonReport that = (JsonReport) other;
        if (!Intrinsics.areEqual(this.reportId, that.reportId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.json, that.json)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields as reportId.hashCode() * 31 + json.hashCode(), which stays
        // consistent with equals over the same two fields.
        return this.json.hashCode() + (this.reportId.hashCode() * 31);
    }

    public final String toString() {
        return "JsonReport(reportId=" + this.reportId + ", json=" + this.json + ")";
    }
}
