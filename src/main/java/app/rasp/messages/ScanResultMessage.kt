/*
 * Wraps the per-threat results of a scan as a one-slot positional list and compares them by
 * content through ValueEquality.
 */
package app.rasp.messages

data class ScanResultMessage (
  val results: List<ThreatResultEntry>
)
{
  companion object {
    fun decode(pigeonVar_list: List<Any?>): ScanResultMessage {
      // The cast does not decode the entries, so each element must already be a ThreatResultEntry
      // when it is read.
      val results = pigeonVar_list[0] as List<ThreatResultEntry>
      return ScanResultMessage(results)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      results,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as ScanResultMessage
    return ValueEquality.deepEquals(this.results, that.results)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.results)
    return result
  }
}
