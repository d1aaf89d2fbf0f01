/*
 * Converts a breadcrumb record with a millisecond timestamp and four strings to and from a
 * five-entry positional list. fromList and toList must use the same index order, 0 timestampMs
 * through 4 dataJson, or values land in the wrong fields. equals and hashCode go field by field
 * through ValueEquality, in the same order as the list.
 */
package app.rasp.messages

data class BreadcrumbMessage(
  val timestampMs: Long,
  val category: String,
  val level: String,
  val message: String,
  val dataJson: String
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): BreadcrumbMessage
    {
      // Index 0 must already be a Long: a boxed Integer here fails the cast with
      // ClassCastException, and a list shorter than five entries throws on indexing.
      val timestampMs = pigeonVar_list[0] as Long
      val category = pigeonVar_list[1] as String
      val level = pigeonVar_list[2] as String
      val message = pigeonVar_list[3] as String
      val dataJson = pigeonVar_list[4] as String
      return BreadcrumbMessage(timestampMs, category, level, message, dataJson)
    }
  }

  fun toList(): List<Any?>
  {
    return listOf(
      timestampMs,
      category,
      level,
      message,
      dataJson,
    )
  }

  // Fields are compared deeply so that nested values compare by content.
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != BreadcrumbMessage::class.java)
    {
      return false
    }
    if (this === other)
    {
      return true
    }
    val that = other as BreadcrumbMessage
    // The && chain stops at the first field that differs, so later fields are not compared.
    return ValueEquality.deepEquals(this.timestampMs, that.timestampMs) &&
      ValueEquality.deepEquals(this.category, that.category) &&
      ValueEquality.deepEquals(this.level, that.level) &&
      ValueEquality.deepEquals(this.message, that.message) &&
      ValueEquality.deepEquals(this.dataJson, that.dataJson)
  }

  override fun hashCode(): Int
  {
    // For fields hashing to h1..h5 and class hash c, the result is
    // ((((c*31+h1)*31+h2)*31+h3)*31+h4)*31+h5, with Int overflow wrapping silently.
    var result = BreadcrumbMessage::class.java.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.timestampMs)
    result = 31 * result + ValueEquality.deepHash(this.category)
    result = 31 * result + ValueEquality.deepHash(this.level)
    result = 31 * result + ValueEquality.deepHash(this.message)
    result = 31 * result + ValueEquality.deepHash(this.dataJson)
    return result
  }
}
