package unnamed

/**
 * The command of a NetMsgPro.NetMsg envelope.
 */
enum class MsgType(val code: Int) {
    REQ_DATA_FILE(1)
}
