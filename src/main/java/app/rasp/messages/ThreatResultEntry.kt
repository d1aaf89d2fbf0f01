/*
 * Pairs a threat name with whether it was detected. It converts to and from a two-slot list, and
 * decode and toList must keep the same order.
 */
package app.rasp.messages

data class ThreatResultEntry (
  val threatName: String,
  val detected: Boolean
)
{
  companion object {
    /**
     * Slot 0 must be a non-null String and slot 1 a non-null Boolean, or the cast throws.
     */
    fun decode(pigeonVar_list: List<Any?>): ThreatResultEntry {
      val threatName = pigeonVar_list[0] as String
      val detected = pigeonVar_list[1] as Boolean
      return ThreatResultEntry(threatName, detected)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      threatName,
      detected,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as ThreatResultEntry
    return ValueEquality.deepEquals(this.threatName, that.threatName) &&
      ValueEquality.deepEquals(this.detected, that.detected)
  }
  /**
   * The fields are hashed in the same order equals uses, so entries with the same name and flag
   * get the same hash.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.threatName)
    result = 31 * result + ValueEquality.deepHash(this.detected)
    return result
  }
}
