package unnamed

/**
 * One entry of the status lists: a list-wide id, the media type (1 image, 2 video, 3 audio), the
 * file name and, for video and audio, the length in milliseconds (null when unknown).
 */
abstract class MediaItem(
    private val id: Int,
    @get:JvmName("typeValue") val type: Int,
    @get:JvmName("nameValue") val name: String,
    @get:JvmName("durationValue") val duration: Long?,
) {

    /**
     * Set while the item is ticked in selection mode.
     */
    var isSelected: Boolean = false

    @get:JvmName("fileNameValue")
    val fileName: String get() = name

    fun id(): Int = id

    fun type(): Int = type

    fun name(): String = name

    fun fileName(): String = name

    fun getFileName(): String = name

    fun duration(): Long? = duration

    fun getDuration(): Long? = duration
}
