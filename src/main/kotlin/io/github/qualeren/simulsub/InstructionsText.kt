/*
 * Renders the usage steps as one text block that changes with the platform: isWindows decides
 * whether step 1 explains the system-audio permission prompt and whether step 5 points to the
 * taskbar or the menu bar, and step 4 inserts thisComputer.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object InstructionsText {
    // 设置里「使用说明」的那段文字。
    @Composable
    fun ColumnScope.text() {
        // Only non-Windows systems get the permission sentence; on Windows nothing is added to
        // step 1.
        val sysAudio = if (isWindows) "" else "第一次会问你是否允许录制系统声音，请选「允许」（以后可以在 系统设置 › 隐私与安全性 › 屏幕与系统录音 里改）。"
        // The steps are joined with explicit line breaks into a single Text, so the numbering and
        // spacing come from the string itself.
        Text(
            "0. 第一次用：在「设置 › 翻译 › LLM API」里填好你自己的 LLM 服务（OpenAI 兼容接口的地址、模型 ID 和 API Key），点「测试连接」。模型要能关闭思考，回复越快越好。\n" +
                "1. 点首页的「开始字幕」。$sysAudio\n" +
                "2. 字幕浮在所有窗口上面：按住拖动可以换位置；点一下字幕，四个角会出现小箭头，拖它可以改大小。\n" +
                "3. 点一下字幕会出现工具栏：调字号、调背景、切换显示方式、开关原文和用时、锁定，或者停止。锁定后位置和大小都固定，点字幕不再出工具栏，只在右下角出一个解锁按钮，点它就解锁。\n" +
                "4. 字幕听的是${thisComputer}播放出来的所有声音，不用麦克风；同时有别的 App 在放声音时，它的声音也会出现在字幕里。\n" +
                "5. 关掉这个窗口字幕也会继续，${if (isWindows) "任务栏右下角" else "菜单栏"}的同传字幕图标里可以开始、停止，或重新打开这个窗口。\n" +
                "6. 在「记录」里打开「记录每次使用」后，每次使用会留下一份文字记录（不含声音和 key），可以发给开发者帮助反馈问题。默认不记录。",
            color = c.text, fontSize = 14.sp, lineHeight = 22.sp
        )
    }
}
