package io.github.qualeren.simulsub

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** State of the update check. */
internal sealed class Update {
    object Idle : Update()
    object Checking : Update()

    /** Up to date. */
    object Latest : Update()

    /**
     * Failed and Found carry data, so they are classes, not objects.
     */
    class Failed(val why: String) : Update()
    class Found(val release: Release) : Update()
}

/** The release the update offer window shows; null while nothing is offered. */
internal val offered = mutableStateOf<Release?>(null)

/** Asks the release feed at -Dsimulsub.updateUrl for the newest release. Blocks: call it off the UI thread. */
internal fun checkUpdate(): Update {
    val url = System.getProperty("simulsub.updateUrl") ?: return Update.Failed("这个版本没有设置更新来源，不能检查更新。")
    return try {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { r ->
            check(r.isSuccessful)
            val j = JSONObject(r.body!!.string())
            val release = Release(j.getInt("code"), j.getString("name"), j.getString("notes"))
            if (release.code > APP_VERSION_CODE) Update.Found(release) else Update.Latest
        }
    } catch (_: IOException) {
        Update.Failed("连不上更新服务器，请检查网络后再试。")
    } catch (_: Exception) {
        // A refused request or an unreadable reply: the server, not the network, is at fault.
        Update.Failed("更新服务器暂时出了问题，请稍后再试。")
    }
}

/** The launch-time check: when on, a newer release the user has not skipped is offered. */
internal suspend fun offerUpdate() = withContext(Dispatchers.IO) {
    if (prefs.autoUpdate) (checkUpdate() as? Update.Found)?.release?.takeIf { it.code != prefs.skippedUpdate }?.let { offered.value = it }
}

/** 设置 › 关于: the version, the launch-time check switch and the manual check. */
@Composable
internal fun About() {
    var state by remember { mutableStateOf<Update>(Update.Idle) }
    val scope = rememberCoroutineScope()
    Label("版本")
    Hint("同传字幕 $APP_VERSION")
    Divider()
    SwitchRow("启动时检查更新", "打开程序时看看有没有新版本，有就弹出提示。", prefs.autoUpdate) { prefs.autoUpdate = it }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextBtn("检查更新", enabled = state != Update.Checking) {
            state = Update.Checking
            scope.launch { state = withContext(Dispatchers.IO) { checkUpdate() } }
        }
        when (val s = state) {
            Update.Checking -> Hint("正在检查…")
            Update.Latest -> Hint("已经是最新版本。")
            is Update.Failed -> Hint(s.why)
            else -> {}
        }
    }
    (state as? Update.Found)?.let { UpdateBox(it.release) }
}
