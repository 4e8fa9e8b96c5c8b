package io.github.qualeren.simulsub

/**
 * 字幕会话的构建结果。
 *
 * @param setup 会话装配
 * @param notice 提示文本
 * @param byok 构造链中创建的 ByokService
 * @param byokEv byok 相关的附加数据
 */
class CaptionSessionBuilt(
    val setup: Setup,
    val notice: String,
    val byok: ByokService,
    val byokEv: Map<String, Any>,
)
