package io.github.qualeren.simulsub

/** JEV 节流状态：到 untilMs 前暂停；resumeAt = 服务端给出的恢复时刻（可为 null）；
 *  free 为当时的快照；gen = 触发节流时的世代号（同 JevCall.gen）。 */
class JevLimit(val untilMs: Long, val resumeAt: Long?, val free: Boolean, val gen: Int = 0) {
    /**
     * Shared instance. gen -1 is the same "not taking part" value as JevCall.gen.
     */
    companion object {
        /** 安装中占位：untilMs=MAX 表示一直暂停；gen=-1。 */
        val INSTALLING = JevLimit(Long.MAX_VALUE, null, false, -1)
    }
}
