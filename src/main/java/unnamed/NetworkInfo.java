/*
 * Value holder describing a network connection by type, carrier name, and mcc and mnc values, with
 * equality, hashing and a string form over all four fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkInfo {
    public final String carrier;
    public final String mcc;
    public final String mnc;
    public final String type;

    public NetworkInfo(String type, String carrier, String mcc, String mnc) {
        // Only type is required, and carrier, mcc and mnc may be null.
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.carrier = carrier;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkInfo)) {
            return false;
        }
        NetworkInfo that = (NetworkInfo) other;
        // Fields are compared with null-aware equality, so two instances that both have a null
        // carrier are still equal.
        if (!Intrinsics.areEqual(this.type, that.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.carrier, that.carrier)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mcc, that.mcc)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mnc, that.mnc)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int typeHash = this.type.hashCode() * 31;
        // Follows the usual 31-multiplier chain in the field order type, carrier, mcc, mnc, with a
        // null field adding 0, so equal objects hash equally.
        int carrierHash = (typeHash + (this.carrier == null ? 0 : this.carrier.hashCode())) * 31;
        int mccHash = (carrierHash + (this.mcc == null ? 0 : this.mcc.hashCode())) * 31;
        return mccHash + (this.mnc != null ? this.mnc.hashCode() : 0);
    }

    public final String toString() {
        return "NetworkInfo(type=" + this.type + ", carrier=" + this.carrier + ", mcc=" + this.mcc + ", mnc=" + this.mnc + ")";
    }
}
