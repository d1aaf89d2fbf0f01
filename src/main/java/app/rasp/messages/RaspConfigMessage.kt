/*
 * Holds the top-level configuration: two lists of threat names, a monitoring interval in
 * milliseconds, and optional per-platform config messages. fromList reads five positional entries
 * and toList writes them in the same order, index 0 enabledThreats through 4 iosConfig. The nested
 * configs are held as objects, so they travel through the list without being flattened by their
 * own toList. equals and hashCode cover all five fields in that same order.
 */
package app.rasp.messages

data class RaspConfigMessage(
  val enabledThreats: List<String>,
  val exitThreats: List<String>,
  val monitoringIntervalMs: Long,
  val androidConfig: AndroidConfigMessage? = null,
  val iosConfig: IosConfigMessage? = null
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): RaspConfigMessage
    {
      val enabledThreats = pigeonVar_list[0] as List<String>
      val exitThreats = pigeonVar_list[1] as List<String>
      // The interval must already be a Long, and a boxed Integer fails this cast.
      val monitoringIntervalMs = pigeonVar_list[2] as Long
      // The cast does not call AndroidConfigMessage.fromList, so index 3 must already hold a
      // decoded AndroidConfigMessage or null, and the same holds for IosConfigMessage at index 4.
      val androidConfig = pigeonVar_list[3] as AndroidConfigMessage?
      val iosConfig = pigeonVar_list[4] as IosConfigMessage?
      return RaspConfigMessage(enabledThreats, exitThreats, monitoringIntervalMs, androidConfig, iosConfig)
    }

  }
  fun toList(): List<Any?>
  {
    // Nested configs are placed as whole objects, and null stays in its slot so that the five
    // positions line up with fromList.
    return listOf(
      enabledThreats,
      exitThreats,
      monitoringIntervalMs,
      androidConfig,
      iosConfig,
    )
  }

  // Fields are compared deeply so that nested values compare by content.
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != RaspConfigMessage::class.java)
    {
      return false
    }
    if (this === other)
    {
      return true
    }
    val that = other as RaspConfigMessage
    return ValueEquality.deepEquals(this.enabledThreats, that.enabledThreats) &&
      ValueEquality.deepEquals(this.exitThreats, that.exitThreats) &&
      ValueEquality.deepEquals(this.monitoringIntervalMs, that.monitoringIntervalMs) &&
      ValueEquality.deepEquals(this.androidConfig, that.androidConfig) &&
      ValueEquality.deepEquals(this.iosConfig, that.iosConfig)
  }

  override fun hashCode(): Int
  {
    // A null androidConfig or iosConfig still goes through deepHash, so an absent config
    // contributes a value in the same way a present one does.
    var result = RaspConfigMessage::class.java.hashCode()
    result = 31 * result + ValueEquality.deepHash(this.enabledThreats)
    result = 31 * result + ValueEquality.deepHash(this.exitThreats)
    result = 31 * result + ValueEquality.deepHash(this.monitoringIntervalMs)
    result = 31 * result + ValueEquality.deepHash(this.androidConfig)
    result = 31 * result + ValueEquality.deepHash(this.iosConfig)
    return result
  }
}
