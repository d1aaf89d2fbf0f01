/*
 * Carries a reporter's settings across a message boundary as a flat positional list of fourteen
 * slots. decode builds the object from such a list and toList produces one in the same order, so
 * the two must change together. Equality and hashing go field by field through ValueEquality, so
 * byte arrays and lists compare by content.
 */
package app.rasp.messages

data class ReporterConfigMessage (
  val endpoint: String,
  val headers: Map<String, String>,
  val hmacKey: String? = null,
  val pinnedCertPem: ByteArray? = null,
  val exitTimeoutMs: Long,
  val httpTimeoutMs: Long,
  val maxBreadcrumbs: Long,
  val maxPendingReports: Long,
  val retryBackoffsMs: List<Long>,
  val captureFlutterErrors: Boolean,
  val capturePlatformErrors: Boolean,
  val captureExitThreats: Boolean,
  val captureDetectedThreats: Boolean,
  val userId: String? = null
)
{
  companion object {
    /**
     * Each slot is read by a fixed index with a cast. A list shorter than fourteen entries throws
     * IndexOutOfBoundsException, and a slot holding the wrong type throws ClassCastException.
     */
    fun decode(pigeonVar_list: List<Any?>): ReporterConfigMessage {
      val endpoint = pigeonVar_list[0] as String
      // The cast checks only that the value is a Map. Key and value types are not checked, so a
      // non-String entry fails only when it is read.
      val headers = pigeonVar_list[1] as Map<String, String>
      // Nullable casts let null through for the optional slots 2, 3 and 13. Every other slot
      // throws on null.
      val hmacKey = pigeonVar_list[2] as String?
      val pinnedCertPem = pigeonVar_list[3] as ByteArray?
      val exitTimeoutMs = pigeonVar_list[4] as Long
      val httpTimeoutMs = pigeonVar_list[5] as Long
      val maxBreadcrumbs = pigeonVar_list[6] as Long
      val maxPendingReports = pigeonVar_list[7] as Long
      // Only the List type is checked here, so elements that are not Long surface later, when the
      // backoff values are used.
      val retryBackoffsMs = pigeonVar_list[8] as List<Long>
      val captureFlutterErrors = pigeonVar_list[9] as Boolean
      val capturePlatformErrors = pigeonVar_list[10] as Boolean
      val captureExitThreats = pigeonVar_list[11] as Boolean
      val captureDetectedThreats = pigeonVar_list[12] as Boolean
      val userId = pigeonVar_list[13] as String?
      return ReporterConfigMessage(endpoint, headers, hmacKey, pinnedCertPem, exitTimeoutMs, httpTimeoutMs, maxBreadcrumbs, maxPendingReports, retryBackoffsMs, captureFlutterErrors, capturePlatformErrors, captureExitThreats, captureDetectedThreats, userId)
    }
  }
  /**
   * The order mirrors decode's indices, so decode(x.toList()) rebuilds an object equal to x.
   * Reordering only one side shifts every later field.
   */
  fun toList(): List<Any?> {
    return listOf(
      endpoint,
      headers,
      hmacKey,
      pinnedCertPem,
      exitTimeoutMs,
      httpTimeoutMs,
      maxBreadcrumbs,
      maxPendingReports,
      retryBackoffsMs,
      captureFlutterErrors,
      capturePlatformErrors,
      captureExitThreats,
      captureDetectedThreats,
      userId,
    )
  }
  // Fields are compared deeply so that arrays and collections compare by content.
  override fun equals(other: Any?): Boolean {
    // Null or an object of any other class returns false before the cast further down, so that
    // cast cannot throw.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    // The same instance returns true without walking the fields.
    if (this === other) {
      return true
    }
    val that = other as ReporterConfigMessage
    // The && chain stops at the first field that differs.
    return ValueEquality.deepEquals(this.endpoint, that.endpoint) &&
      ValueEquality.deepEquals(this.headers, that.headers) &&
      ValueEquality.deepEquals(this.hmacKey, that.hmacKey) &&
      ValueEquality.deepEquals(this.pinnedCertPem, that.pinnedCertPem) &&
      ValueEquality.deepEquals(this.exitTimeoutMs, that.exitTimeoutMs) &&
      ValueEquality.deepEquals(this.httpTimeoutMs, that.httpTimeoutMs) &&
      ValueEquality.deepEquals(this.maxBreadcrumbs, that.maxBreadcrumbs) &&
      ValueEquality.deepEquals(this.maxPendingReports, that.maxPendingReports) &&
      ValueEquality.deepEquals(this.retryBackoffsMs, that.retryBackoffsMs) &&
      ValueEquality.deepEquals(this.captureFlutterErrors, that.captureFlutterErrors) &&
      ValueEquality.deepEquals(this.capturePlatformErrors, that.capturePlatformErrors) &&
      ValueEquality.deepEquals(this.captureExitThreats, that.captureExitThreats) &&
      ValueEquality.deepEquals(this.captureDetectedThreats, that.captureDetectedThreats) &&
      ValueEquality.deepEquals(this.userId, that.userId)
  }
  /**
   * The fields are hashed in the same order equals compares them, so equal objects get equal
   * hashes. With seed s and field hashes a and b, the value is 31*(31*s+a)+b, which wraps on Int
   * overflow.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.endpoint)
    result = 31 * result + ValueEquality.deepHash(this.headers)
    result = 31 * result + ValueEquality.deepHash(this.hmacKey)
    result = 31 * result + ValueEquality.deepHash(this.pinnedCertPem)
    result = 31 * result + ValueEquality.deepHash(this.exitTimeoutMs)
    result = 31 * result + ValueEquality.deepHash(this.httpTimeoutMs)
    result = 31 * result + ValueEquality.deepHash(this.maxBreadcrumbs)
    result = 31 * result + ValueEquality.deepHash(this.maxPendingReports)
    result = 31 * result + ValueEquality.deepHash(this.retryBackoffsMs)
    result = 31 * result + ValueEquality.deepHash(this.captureFlutterErrors)
    result = 31 * result + ValueEquality.deepHash(this.capturePlatformErrors)
    result = 31 * result + ValueEquality.deepHash(this.captureExitThreats)
    result = 31 * result + ValueEquality.deepHash(this.captureDetectedThreats)
    result = 31 * result + ValueEquality.deepHash(this.userId)
    return result
  }
}
