/*
 * Converts an error report, a required event name plus three optional strings, to and from a
 * four-entry positional list. Absent optional values travel as null entries rather than being
 * dropped, so both directions always use four positions. equals and hashCode treat two nulls in
 * the same field as equal through ValueEquality.
 */
package app.rasp.messages

data class CaptureErrorMessage(
  val event: String,
  val message: String? = null,
  val stackTrace: String? = null,
  val library: String? = null
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): CaptureErrorMessage
    {
      val event = pigeonVar_list[0] as String
      // Indexes 1 to 3 may hold null, but each slot must still be present, because a three-entry
      // list throws on index 3.
      val message = pigeonVar_list[1] as String?
      val stackTrace = pigeonVar_list[2] as String?
      val library = pigeonVar_list[3] as String?
      return CaptureErrorMessage(event, message, stackTrace, library)
    }
  }

  fun toList(): List<Any?>
  {
    // Null entries are kept in place so that fromList finds each value at the same index it was
    // written to.
    return listOf(
      event,
      message,
      stackTrace,
      library,
    )
  }

  // Fields are compared deeply so that nested values compare by content.
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != CaptureErrorMessage::class.java)
    {
      return false
    }
    if (this === other)
    {
      return true
    }
    val that = other as CaptureErrorMessage
    return ValueEquality.deepEquals(this.event, that.event) &&
      ValueEquality.deepEquals(this.message, that.message) &&
      ValueEquality.deepEquals(this.stackTrace, that.stackTrace) &&
      ValueEquality.deepEquals(this.library, that.library)
  }

  override fun hashCode(): Int
  {
    var result = CaptureErrorMessage::class.java.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.event)
    result = 31 * result + ValueEquality.deepHash(this.message)
    result = 31 * result + ValueEquality.deepHash(this.stackTrace)
    result = 31 * result + ValueEquality.deepHash(this.library)
    return result
  }
}
