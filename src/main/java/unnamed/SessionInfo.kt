package unnamed

/**
 * 会话的数据。
 *
 * @param sessionId 会话标识符。
 * @param firstSessionId 第一个会话的标识符。
 * @param sessionIndex 此会话的序号。
 * @param eventTimestampUs 会话发生的时间戳（微秒）。
 * @param dataCollectionStatus 数据收集状态。
 * @param firebaseInstallationId 应用的Firebase安装ID。
 */
data class SessionInfo(
    val sessionId: String,
    val firstSessionId: String,
    val sessionIndex: Int,
    val eventTimestampUs: Long,
    val dataCollectionStatus: y30,
    val firebaseInstallationId: String
)
