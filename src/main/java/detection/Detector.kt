package detection

import android.content.Context

/** One device-threat check, run by DetectorRegistry under its [name]. */
interface Detector {
    val name: String

    fun detect(context: Context): Boolean
}
