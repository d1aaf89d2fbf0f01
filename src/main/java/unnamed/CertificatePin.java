/*
 * Pairs an SSL socket factory with its X509 trust manager as one immutable value. Both fields must
 * be non-null, and equality delegates to each object's own equals.
 */
package unnamed;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;

public final class CertificatePin {
    public final SSLSocketFactory socketFactory;
    public final X509TrustManager trustManager;

    public CertificatePin(SSLSocketFactory socketFactory, X509TrustManager trustManager) {
        Intrinsics.checkNotNullParameter(socketFactory, "socketFactory");
        Intrinsics.checkNotNullParameter(trustManager, "trustManager");
        this.socketFactory = socketFactory;
        this.trustManager = trustManager;
    }

    public final String toString() {
        return "Pin(socketFactory=" + this.socketFactory + ", trustManager=" + this.trustManager + ")";
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CertificatePin)) {
            return false;
        }
        CertificatePin that = (CertificatePin) other;
        if (!Intrinsics.areEqual(this.socketFactory, that.socketFactory)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.trustManager, that.trustManager)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Multiplies the factory hash by 31 and adds the trust manager hash. These are the same
        // two fields that equals compares, so equal pins always share a hash.
        int result = this.socketFactory.hashCode() * 31;
        return this.trustManager.hashCode() + result;
    }
}
