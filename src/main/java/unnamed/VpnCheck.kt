package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import detection.Detector
import java.net.NetworkInterface
import java.util.Collections

/**
 * VPN check — fires when an active VPN transport is detected.
 *
 * We use [ConnectivityManager.getActiveNetwork] +
 * [ConnectivityManager.getNetworkCapabilities] to ask the platform itself
 * which transport is in use, then check whether it's
 * [android.net.NetworkCapabilities.TRANSPORT_VPN]. If not, up network
 * interfaces are checked for typical tunnel name prefixes.
 */
internal class VpnCheck : Detector {

    override fun detect(context: Context): Boolean {
        // Fast path: TRANSPORT_VPN bit on the system's active network.
        val platformSaysVpn = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNet = cm.activeNetwork
            if (activeNet != null) {
                val caps = cm.getNetworkCapabilities(activeNet)
                // Null capabilities count as no VPN because `== true` maps null to false.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            } else false
        } catch (_: Exception) {
            // A query failure is not reported here. The interface scan below still runs.
            false
        }
        if (platformSaysVpn) return true

        // Fallback: scan the up network interfaces for typical tunnel names.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return false
            val all = Collections.list(interfaces)
            if (all.isEmpty()) return false
            for (ni in all) {
                // Interfaces that are down are skipped, so a tunnel that is configured but idle
                // does not fire.
                if (!ni.isUp) continue
                for (prefix in vpnInterfaceNames) {
                    // Names are matched by prefix, for example "tun0" matches "tun".
                    if (ni.name.startsWith(prefix)) return true
                }
            }
        } catch (_: Exception) {
            // ignore — interface enumeration is best-effort
        }
        // Reached when nothing matched or enumeration failed, so both cases count as no VPN.
        return false
    }

    override val name: String
        get() = "vpn"

    // Interface name prefixes typical of VPN tunnels.
    val vpnInterfaceNames: List<String> = listOf(
        "tun",            // tun0..tunN
        "ppp",            // ppp0..pppN (PPP/PPTP)
        "pptp",
        "tap",            // tap0..tapN
        "ipsec",
    )
}
