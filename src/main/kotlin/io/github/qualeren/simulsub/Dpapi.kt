/*
 * Stores per-account secrets in keys.json under dataDir. Each secret is encrypted with Windows
 * DPAPI for the current user and kept as a Base64 string in one JSON object. Both get and set
 * reread the whole file, and every failure becomes null or false rather than an exception.
 */
package io.github.qualeren.simulsub

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import org.json.JSONObject

/**
 * Windows 当前用户凭据加密（DPAPI）。借 JNA 调 Crypt32 做「绑当前 Windows 用户」的加解密，
 * 密文写入 keys.json；解密须同一用户。Mac 走 Keychain，不经此处。
 */
internal object Dpapi {
    private val file: File get() = File(dataDir, "keys.json")

    /**
     * A missing or unparsable file reads as an empty object, so the next set starts a fresh file.
     */
    private fun all(): JSONObject =
        try { JSONObject(file.readText()) } catch (_: Throwable) { JSONObject() }

    fun get(account: String): String? = try {
        val b64 = all().optString(account).takeIf { it.isNotEmpty() } ?: return null
        val plain = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(b64))
        String(plain, Charsets.UTF_8)
    } catch (_: Throwable) { null }

    fun set(account: String, value: String?): Boolean = try {
        val j = all()
        if (value == null) j.remove(account)
        else j.put(account, Base64.getEncoder()
            .encodeToString(Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8))))
        val tmp = File(dataDir, "keys.json.part")
        tmp.writeText(j.toString())
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        true
    } catch (_: Throwable) { false }
}
