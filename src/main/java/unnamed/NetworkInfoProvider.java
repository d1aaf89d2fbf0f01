/*
 * Describes the device's current connection: the transport kind of the active network, the
 * carrier's display name, and the operator code split into country and network parts, all packed
 * into a NetworkInfo. getNetworkInfo queries ConnectivityManager and TelephonyManager through the
 * context's system services and calls getOperatorCode twice, once for each code part. Telephony
 * lookups catch any throwable and yield null, so a missing service or denied access gives null
 * fields rather than a failure.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import kotlin.text.StringsKt;

public abstract class NetworkInfoProvider {
    /**
     * Returns the TelephonyManager operator code, or null when the service is absent, the code is
     * missing or shorter than four characters, or any throwable is raised.
     */
    public static final String getOperatorCode(Context context) {
        String result;
        try {
            Object systemService = context.getSystemService("phone");
            TelephonyManager telephonyManager = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
            String operator = null;
            if (telephonyManager != null) {
                operator = telephonyManager.getNetworkOperator();
            }
            // Because short codes are dropped, any returned code has three characters for the
            // country part and at least one left for the network part.
            if (operator != null && operator.length() < 4) {
                operator = null;
            }
            result = operator;
        } catch (Throwable ignored) {
            result = null;
        }
        return result;
    }

    public static final NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager;
        String type;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        Object connectivityService = context.getSystemService("connectivity");
        if (connectivityService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) connectivityService;
        } else {
            connectivityManager = null;
        }
        // The type ends as unknown, none, vpn, wifi, cellular or ethernet. Unknown covers both a
        // missing ConnectivityManager and missing capabilities, while none means there is no
        // active network.
        if (connectivityManager == null) {
            type = "unknown";
        } else {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                type = "none";
            } else {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities == null) {
                    type = "unknown";
                } else {
                    // A VPN transport overrides wifi or cellular and also labels networks with no
                    // other recognised transport. An ethernet network is reported as ethernet even
                    // with a VPN.
                    boolean isVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        type = isVpn ? "vpn" : "wifi";
                    } else {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            if (isVpn) {
                                type = "vpn";
                            } else {
                                type = "cellular";
                            }
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            type = "ethernet";
                        } else {
                            if (isVpn) {
                                type = "vpn";
                            } else {
                                type = "unknown";
                            }
                        }
                    }
                }
            }
        }
        String operatorName;
        try {
            Object phoneService = context.getSystemService("phone");
            TelephonyManager telephonyManager = phoneService instanceof TelephonyManager ? (TelephonyManager) phoneService : null;
            String name;
            // No TelephonyManager, a null name or a blank name all yield null, so a returned name
            // always has visible characters.
            if (telephonyManager == null || (name = telephonyManager.getNetworkOperatorName()) == null || StringsKt.isBlank(name)) {
                name = null;
            }
            operatorName = name;
        } catch (Throwable ignored) {
            operatorName = null;
        }
        String operatorCode = getOperatorCode(context);
        String countryCode = null;
        // The first three characters become the country code, e.g. an operator code of 123456
        // gives 123 here and 456 as the network code below.
        if (operatorCode != null && operatorCode.length() >= 3) {
            countryCode = operatorCode.substring(0, 3);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(countryCode, "substring(...)");
        }
        // A second lookup supplies the network part. Since getOperatorCode returns only codes of
        // four or more characters, networkCode is null only when that lookup yields null.
        String secondOperatorCode = getOperatorCode(context);
        String networkCode = null;
        if (secondOperatorCode != null && secondOperatorCode.length() > 3) {
            networkCode = secondOperatorCode.substring(3);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(networkCode, "substring(...)");
        }
        return new NetworkInfo(type, operatorName, countryCode, networkCode);
    }
}
