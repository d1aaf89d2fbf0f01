/*
 * Converts a team id and a list of bundle ids to and from a two-entry positional list. fromList
 * reads index 0 as teamId and index 1 as bundleIds, and toList writes them in that order. equals
 * and hashCode compare and hash both fields by content through ValueEquality.
 */
package app.rasp.messages

data class IosConfigMessage(
  val teamId: String,
  val bundleIds: List<String>
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): IosConfigMessage
    {
      val teamId = pigeonVar_list[0] as String
      // The list cast is unchecked, so a non-string element is only noticed when it is read.
      val bundleIds = pigeonVar_list[1] as List<String>
      return IosConfigMessage(teamId, bundleIds)
    }
  }
  fun toList(): List<Any?>
  {
    return listOf(
      teamId,
      bundleIds,
    )
  }

  // Fields are compared deeply so that nested lists compare by content.
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != IosConfigMessage::class.java)
    {
      return false
    }
    if (this === other)
    {
      return true
    }
    val that = other as IosConfigMessage
    return ValueEquality.deepEquals(this.teamId, that.teamId) &&
      ValueEquality.deepEquals(this.bundleIds, that.bundleIds)
  }

  override fun hashCode(): Int
  {
    var result = IosConfigMessage::class.java.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.teamId)
    result = 31 * result + ValueEquality.deepHash(this.bundleIds)
    return result
  }
}
