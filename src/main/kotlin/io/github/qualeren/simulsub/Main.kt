/*
 * Holds the process entry point and shared settings: EDT scheduling helpers, version and platform
 * values read from system properties, and resolved paths for the models and the audio capture
 * helper. main first sets JVM-wide networking, TLS, rendering and native-library properties. It
 * then installs a proxy selector with a direct fallback and a shutdown hook, and only after that
 * calls app(), so everything the UI starts sees these settings.
 */
@file:JvmName("MainKt")

package io.github.qualeren.simulsub

import java.awt.EventQueue
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.swing.Timer

/** EDT 调度入口。 */
internal object Main {
    fun post(r: () -> Unit) = EventQueue.invokeLater { r() }
    fun post(r: Runnable) = EventQueue.invokeLater(r)

    fun postDelayed(r: Runnable, ms: Long): Timer {
        // A Swing Timer runs its action on the EDT. Turning repeats off makes it fire once, and a
        // negative delay is clamped to 0. The Timer is returned so a caller can stop it before it
        // fires.
        val t = Timer(ms.toInt().coerceAtLeast(0)) { r.run() }
        t.isRepeats = false
        t.start()
        return t
    }
}

/** 发布版本号，经 -Dsimulsub.version 注入（dev 为占位）。 */
val APP_VERSION: String = System.getProperty("simulsub.version") ?: "dev"

/** 版本码，经 -Dsimulsub.versionCode 注入，缺省 0。 */
val APP_VERSION_CODE: Int = System.getProperty("simulsub.versionCode")?.toIntOrNull() ?: 0

/** 是否运行在 Windows 上。 */
val isWindows = System.getProperty("os.name").startsWith("Windows")

/** 本机显示名。 */
val thisComputer = if (isWindows) "这台电脑" else "这台 Mac"

/** 模型目录：-Dsimulsub.models，否则资源目录下的 models。 */
val modelsDir = File(
    System.getProperty("simulsub.models")
        ?: File(System.getProperty("compose.application.resources.dir") ?: ".", "models").path,
)

/** sysaudio 采集器：优先取打包资源里的，否则回退到仓库构建产物。 */
val sysaudioFile: File = run {
    val res = System.getProperty("compose.application.resources.dir")
    val exe = if (isWindows) "sysaudio.exe" else "sysaudio"
    val bundled = res?.let { File(it, exe).takeIf(File::isFile) }
    // This fallback path is returned whether or not that file exists.
    bundled ?: File(System.getProperty("simulsub.root") ?: ".", "tools/mac-capture/build/sysaudio")
}

fun main() {
    ByokTranslator.defaultUserAgent = "SimulSub/$APP_VERSION"
    // 读取系统代理设置；用户可用 -Djava.net.useSystemProxies 覆盖。
    if (System.getProperty("java.net.useSystemProxies") == null) {
        System.setProperty("java.net.useSystemProxies", "true")
    }
    // 代理回退：委托原选择器取代理，列表末尾补直连兜底；没有代理时直连。
    run {
        val base = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                val sel = runCatching { base.select(uri) }.getOrNull().orEmpty()
                return when {
                    // For example, a base result of one HTTP proxy becomes that proxy followed by
                    // NO_PROXY. A result of only NO_PROXY is kept as is, and an exception or empty
                    // list yields NO_PROXY alone.
                    sel.isNotEmpty() && Proxy.NO_PROXY !in sel -> sel + Proxy.NO_PROXY   // 代理优先，直连兜底
                    sel.isNotEmpty() -> sel
                    else -> listOf(Proxy.NO_PROXY)
                }
            }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) =
                base.connectFailed(uri, sa, ioe)
        })
    }
    // Windows：改用系统信任库（Windows-ROOT）；用户可 -D 覆盖。
    if (isWindows && System.getProperty("javax.net.ssl.trustStoreType") == null) {
        System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT")
    }
    // macOS：托盘图像按「模板」处理，适配菜单栏明暗。
    System.setProperty("apple.awt.enableTemplateImages", "true")
    // Windows：skiko 默认软件渲染；用户可 -D 覆盖。
    if (isWindows && System.getProperty("skiko.renderApi") == null) {
        System.setProperty("skiko.renderApi", "SOFTWARE")
    }
    // sherpa-onnx 的 native 库路径（打包后即资源目录）。
    System.getProperty("compose.application.resources.dir")?.let {
        System.setProperty("sherpa_onnx.native.path", it)
    }
    // JVM 退出时结束 sysaudio 采集进程。
    Runtime.getRuntime().addShutdownHook(Thread { CaptionService.killCapture() })
    app()
}
