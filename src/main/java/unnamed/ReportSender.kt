/*
 * Sends one report per call as a UTF-8 JSON POST and turns the outcome into a ShipResult. The
 * pinned socket factory is built once, when the sender is constructed, and is used only when the
 * URL opens an HTTPS connection. ship parses the endpoint, sets timeouts, headers and an optional
 * HMAC signature, writes the body, then reads the status: 2xx is delivered, 4xx is rejected, and
 * any other status or exception means retry.
 */
package unnamed

import android.util.Log
import com.lorrilia.flutter_rasp_core.reporter.ReporterConfig
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * POST sender for reports. Single-shot, no retry loop — every ship() call
 * is one request. The body is optionally HMAC-signed and, for HTTPS, the
 * connection optionally trusts only a pinned certificate.
 */
internal class ReportSender(val config: ReporterConfig) {

    /** Build the SSL factory once. Null when the config has no pinned PEM. */
    val pinnedSocketFactory: CertificatePin? =
        config.pinnedCertPem?.let { pem ->
            if (pem.isEmpty()) return@let null
            val cf = CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(ByteArrayInputStream(pem))
            // A new keystore loaded with null holds only the pinned certificate, so the trust
            // manager built from it accepts only chains anchored at that certificate.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            ks.setCertificateEntry("flutter_rasp_pinned", cert)
            val tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()
            )
            tmf.init(ks)
            // If the factory gives no X509 trust manager, pinning is dropped and the property
            // stays null.
            val x509 = tmf.trustManagers.firstOrNull { it is X509TrustManager }
                as? X509TrustManager
                ?: return@let null
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(x509), null)
            CertificatePin(ctx.socketFactory, x509)
        }

    /**
     * Post [payload] and return a [ShipResult] describing what should happen
     * to the bytes.
     */
    fun ship(payload: String): ShipResult {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // An endpoint that does not parse is rejected rather than retried, because calling again
        // cannot change the result.
        val urlObj = runCatching { URL(config.endpoint) }.getOrElse {
            Log.w("FlutterRASP", "ship: bad endpoint ${config.endpoint}")
            return ShipResult.REJECTED
        }
        val connection: HttpURLConnection = try {
            (urlObj.openConnection() as HttpURLConnection).apply {
                if (this is HttpsURLConnection) {
                    pinnedSocketFactory?.let { sslSocketFactory = it.socketFactory }
                }
                requestMethod = "POST"
                connectTimeout = config.httpTimeoutMs
                readTimeout = config.httpTimeoutMs
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "flutter_rasp/reporter/1")
                setRequestProperty("X-Rasp-Schema-Version", "1")
                // Config headers are set after the defaults, so a config entry with the same name
                // replaces Content-Type, User-Agent or the schema header.
                for ((k, v) in config.headers) {
                    setRequestProperty(k, v)
                }
                // The signature covers exactly the UTF-8 bytes that are later written as the body,
                // and a null or empty key sends no signature header.
                val k = config.hmacKey
                if (k != null && k.isNotEmpty()) {
                    val sig = HmacSigner.sign(bytes, k)
                    setRequestProperty("X-Rasp-Signature", sig)
                }
            }
        } catch (e: java.io.IOException) {
            // Connect/setup failure — retry.
            Log.w("FlutterRASP", "ship: ${e.message}")
            return ShipResult.RETRY
        } catch (e: Exception) {
            Log.w("FlutterRASP", "ship unexpected: ${e.message}")
            return ShipResult.RETRY
        }

        return try {
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // For example, 204 is delivered, 404 or 429 is rejected, and 500 or 503 is retried.
            when {
                status in 200..299 -> ShipResult.DELIVERED
                status in 400..499 -> {
                    Log.w("FlutterRASP", "ship: server rejected report with $status")
                    ShipResult.REJECTED
                }
                else -> ShipResult.RETRY
            }
        } catch (e: java.io.IOException) {
            Log.w("FlutterRASP", "ship: ${e.message}")
            ShipResult.RETRY
        } catch (e: Exception) {
            Log.w("FlutterRASP", "ship unexpected: ${e.message}")
            ShipResult.RETRY
        } finally {
            // Runs on every outcome of the write and read, so the connection is released even when
            // a catch branch returns.
            connection.disconnect()
        }
    }
}
