/*
 * Converts between a flat positional list and a typed pair of string lists: fromList reads index 0
 * as signingCertHashes and index 1 as supportedStores, and toList writes them back in that same
 * order. equals and hashCode then work on both lists by content through ValueEquality.
 */
package app.rasp.messages

data class AndroidConfigMessage(
  val signingCertHashes: List<String>,
  val supportedStores: List<String>
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): AndroidConfigMessage
    {
      val signingCertHashes = pigeonVar_list[0] as List<String>
      val supportedStores = pigeonVar_list[1] as List<String>
      return AndroidConfigMessage(signingCertHashes, supportedStores)
    }
  }

  fun toList(): List<Any?>
  {
    return listOf(
      signingCertHashes,
      supportedStores,
    )
  }

  // Fields are compared deeply so that nested lists compare by content.
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != AndroidConfigMessage::class.java)
    {
      return false
    }
    if (this === other)
    {
      return true
    }
    val that = other as AndroidConfigMessage
    return ValueEquality.deepEquals(this.signingCertHashes, that.signingCertHashes) &&
      ValueEquality.deepEquals(this.supportedStores, that.supportedStores)
  }

  override fun hashCode(): Int
  {
    // Seeding with the class hash keeps another message type with the same field values from
    // hashing alike, and each field is then folded in as result * 31 + fieldHash.
    var result = AndroidConfigMessage::class.java.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.signingCertHashes)
    result = 31 * result + ValueEquality.deepHash(this.supportedStores)
    return result
  }
}
