@file:JvmName("PrefsKt")

package io.github.qualeren.simulsub

import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Persistent settings. Day-to-day knobs live in a plain JSONObject, rewritten atomically on each
 * change; API keys and request headers live in the OS keychain (Keychain). Missing keys fall back
 * to defaults.
 */
class Prefs private constructor(private val file: File) {
  private val lock = Any()
  /**
   * An unreadable or missing file yields an empty object, so every getter returns its default
   * until the next write replaces the file.
   */
  private val json: JSONObject =
    runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
  // Bumped after every write. Getters read it first, so Compose readers recompose whenever any
  // key changes.
  private val rev = mutableIntStateOf(0)
  // Post-commit callbacks, invoked outside the lock with each written key.
  private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

  private fun <T> get(read: (JSONObject) -> T): T {
    // This is read before taking the lock so Compose records the dependency on every path,
    // including defaults.
    rev.intValue // observe: any write invalidates the reader
    synchronized(lock) { return read(json) }
  }

  private fun put(vararg kv: Pair<String, Any?>) {
    synchronized(lock) {
      // A null value removes the key, so the getter falls back to its default rather than storing
      // JSON null.
      for ((k, v) in kv) if (v == null) json.remove(k) else json.put(k, v)
      // write to a temp file, then move it over the real one
      val tmp = File("${file.path}.tmp")
      // A failed save is only logged. The in-memory object keeps the new values, so getters return
      // them until restart.
      runCatching {
        tmp.writeText(json.toString(1))
        // The temp file sits beside the target, so the move stays on one file system; if the
        // atomic move fails, the old file is left intact.
        Files.move(
          tmp.toPath(), file.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
      }.onFailure { System.err.println("settings: not saved: $it") }
    }
    // This is bumped even when the save failed, because readers follow the in-memory state, not
    // the file.
    rev.intValue++
    for ((k, _) in kv) listeners.forEach { it(k) } // after unlock — callbacks may call getters
  }

  private fun readFloat(k: String, d: Float) = get { it.optDouble(k, d.toDouble()).toFloat() }
  private fun readInt(k: String, d: Int) = get { it.optInt(k, d) }
  private fun readBool(k: String, d: Boolean) = get { it.optBoolean(k, d) }
  /**
   * This is null only when the key is absent. A non-string value comes back as its string form.
   */
  private fun readStr(k: String) = get { if (it.has(k)) it.optString(k) else null }

  var textSp: Float
    get() = readFloat("textSp", 13f)
    set(v) = put("textSp" to v)
  var bgAlpha: Float
    get() = readFloat("bgAlpha", DEFAULT_ALPHA)
    set(v) = put("bgAlpha" to v)

  /** Writes text size and background alpha in one commit. */
  fun setStyle(sizeSp: Float, alpha: Float) = put("textSp" to sizeSp, "bgAlpha" to alpha)

  /** The persisted theme choice; "system" when unset. */
  var theme: String
    get() = readStr("theme") ?: "system"
    set(v) = put("theme" to v)

  /** Palette id; the first palette when unset. */
  var palette: String
    get() = readStr("palette") ?: PALETTES[0].id
    set(v) = put("palette" to v)

  // The overlay window's size as fractions.
  var widthFrac: Float
    get() = readFloat("widthFrac", DEFAULT_WIDTH)
    set(v) = put("widthFrac" to v)
  var heightFrac: Float
    get() = readFloat("heightFrac", 0f)
    set(v) = put("heightFrac" to v)

  // Show the original-language line above the translation. Default on.
  var showJa: Boolean
    get() = readBool("showJa", true)
    set(v) = put("showJa" to v)

  // The translation-stats panel. Default on.
  var showStats: Boolean
    get() = readBool("showStats", true)
    set(v) = put("showStats" to v)

  // Overlay window position; null when never saved.
  val overlayX: Int? get() = get { if (it.has("overlayX")) it.optInt("overlayX") else null }
  val overlayY: Int? get() = get { if (it.has("overlayY")) it.optInt("overlayY") else null }
  /**
   * A null x or y removes the saved position, so overlayX and overlayY report it as never saved.
   */
  fun setOverlay(x: Int?, y: Int?, widthFrac: Float, heightFrac: Float) =
    put("overlayX" to x, "overlayY" to y, "widthFrac" to widthFrac, "heightFrac" to heightFrac)

  // Backlog retention: newest sentences and characters to keep. Defaults 2 / 100.
  var keepSentences: Int
    get() = readInt("keepSentences", CaptionBoard.DEFAULT_SENTENCES)
    set(v) = put("keepSentences" to v)
  var keepChars: Int
    get() = readInt("keepChars", CaptionBoard.DEFAULT_CHARS)
    set(v) = put("keepChars" to v)

  // Show only final rows. Default off.
  var finalOnly: Boolean
    get() = readBool("finalOnly", false)
    set(v) = put("finalOnly" to v)

  // Source language for recognition. Default ja; null is stored as "auto".
  var sourceLang: Lang?
    get() {
      // An absent key means "ja", and a stored "auto" means auto-detect (null).
      val r = readStr("sourceLang") ?: "ja"
      return if (r == "auto") null
      else Lang.of(r) ?: Lang.JA // unknown code → JA fallback
    }
    set(v) = put("sourceLang" to (v?.code ?: "auto"))

  // Translation target; ZH when unset or unparseable.
  var targetLang: Target
    get() = Target.parse(readStr("targetLang")) ?: Target.ZH
    set(v) = put("targetLang" to v.stored)

  // User scenes (JSON via Scene.store/all).
  var scenes: List<Scene>
    get() = Scene.all(readStr("scenes"))
    set(v) = put("scenes" to Scene.store(v))

  // Active scene id. Unknown id → the first scene.
  var scene: Scene
    get() = readStr("scene").let { id -> scenes.let { all -> all.firstOrNull { it.id == id } ?: all.first() } }
    set(v) = put("scene" to v.id)

  var jevOn: Boolean
    get() = readBool("jevOn", false)
    set(v) = put("jevOn" to v)

  var jevCheck: Boolean
    get() = readBool("jevCheck", false)
    set(v) = put("jevCheck" to v)

  /** Emit only rows that change the joined text. Default off. */
  var dedupeJoin: Boolean
    get() = readBool("dedupeJoin", false)
    set(v) = put("dedupeJoin" to v)

  /** Write a session log — debugging aid; default off. */
  var keepLogs: Boolean
    get() = readBool("keepLogs", false)
    set(v) = put("keepLogs" to v)

  /** Prepend previous committed lines as context to each translation prompt. Default on. */
  var contextOn: Boolean
    get() = readBool("contextOn", true)
    set(v) = put("contextOn" to v)

  /** How many previous committed lines feed the context; clamped to 1–5, default 2. */
  var contextSentences: Int
    get() = readInt("contextSentences", Pipeline.PREVIOUS_SENTENCES).coerceIn(1, Pipeline.MAX_PREVIOUS_SENTENCES)
    set(v) = put("contextSentences" to v)

  /**
   * An absent or unrecognised name falls back to ZEN.
   */
  var jevProvider: JevProvider
    get() = JevProvider.entries.find { it.name == readStr("jevProvider") } ?: JevProvider.ZEN
    set(v) = put("jevProvider" to v.name)

  // Launch-time update check. Default on.
  var autoUpdate: Boolean
    get() = readBool("autoUpdate", true)
    set(v) = put("autoUpdate" to v)

  // versionCode the user chose to skip; 0 = nothing skipped.
  var skippedUpdate: Int
    get() = readInt("skippedUpdate", 0)
    set(v) = put("skippedUpdate" to v)

  // API keys live in the keychain, keyed jevKey:<PROVIDER>; settings.json never holds them.
  fun jevKey(p: JevProvider): String? { rev.intValue; return Keychain.get("jevKey:${p.name}") }
  fun setJevKey(p: JevProvider, key: String?) =
    Keychain.set("jevKey:${p.name}", key?.trim()).also {
      // This runs only when the keychain write succeeded, so a failed move never loses the old
      // copy.
      if (it) put("jevKey:${p.name}" to null) // drop any copy left in settings.json
    }

  /**
   * The byok translator's service config: base url and model in settings.json, the key and
   * headers in the OS keychain.
   */
  var byokUrl: String
    get() = readStr("byokUrl") ?: ""
    set(v) = put("byokUrl" to v.trim())
  var byokModel: String
    get() = readStr("byokModel") ?: ""
    set(v) = put("byokModel" to v.trim())
  val byokKey: String? get() { rev.intValue; return Keychain.get("byokKey") }
  // Serializes byok saves against reads of the whole config.
  private val byokLock = Any()
  fun saveByok(
    url: String, model: String, key: String?,
    userAgent: String? = null, headers: List<Pair<String, String>>? = null,
  ): Boolean = synchronized(byokLock) {
    // A keychain failure aborts before any pref is written; a blank key clears the stored one.
    if (key != null && !Keychain.set("byokKey", key.trim().ifEmpty { null })) return false
    // null headers keep the stored ones; an empty list clears them.
    if (headers != null && !Keychain.set("byokHeaders",
        headers.ifEmpty { null }?.let { ByokService.storeHeaders(it) })) return false
    // The url and model go in one commit, so listeners never see a url paired with the old model.
    put("byokUrl" to url.trim(), "byokModel" to model.trim())
    // A null user agent keeps the stored one, and a blank one removes it.
    if (userAgent != null) put("byokUserAgent" to userAgent.trim().ifEmpty { null })
    // written last, marking the completed save
    put("byokSaved" to System.nanoTime())
    // put doesn't report disk failures, so true means only that the keychain writes succeeded.
    true
  }

  /** The persisted user agent ("" when unset). */
  val byokUserAgent: String get() = readStr("byokUserAgent") ?: ""
  /** The persisted request headers, read from the keychain. */
  val byokHeaders: List<Pair<String, String>> get() {
    // The keychain isn't snapshot state. Reading rev makes readers refresh after saveByok's final
    // put.
    rev.intValue
    return ByokService.parseHeaders(Keychain.get("byokHeaders"))
  }
  // null when the saved url doesn't resolve to a chat endpoint.
  fun byokService(): ByokService? = synchronized(byokLock) {
    // This runs under byokLock, so the url, model, key and headers all come from the same
    // completed save. Absent values read as "".
    val (u, m) = get { it.optString("byokUrl") to it.optString("byokModel") }
    // A missing key becomes "", and the service is still built.
    ByokTranslator.chatUrl(u).second?.let { ByokService(it, m, Keychain.get("byokKey") ?: "", byokUserAgent, byokHeaders) }
  }
  // Per url/model variant name; null when unset.
  fun byokVariant(url: String, model: String): String? = readStr("byokVariant:$url|$model")
  fun setByokVariant(url: String, model: String, name: String?) {
    // The entry key joins url and model with "|", so each pair has its own entry.
    put("byokVariant:$url|$model" to name) // null removes the entry
  }
  // ready = url resolves to a chat endpoint and a model is set.
  val byokReady get() = ByokTranslator.chatUrl(byokUrl).second != null && byokModel.isNotEmpty()
  /** Register / deregister a post-commit callback (see [listeners]). */
  fun listen(l: (String) -> Unit): Boolean = listeners.add(l)
  /**
   * Removal matches by equality, so it needs the same lambda instance that was passed to listen.
   */
  fun unlisten(l: (String) -> Unit): Boolean = listeners.remove(l)

  /** Drop every style knob (fresh install look). */
  fun resetStyle() = put(
    "textSp" to null, "bgAlpha" to null, "palette" to null,
    "widthFrac" to null, "heightFrac" to null, "showJa" to null, "showStats" to null,
    "keepSentences" to null, "keepChars" to null,
  )

  companion object {
    const val DEFAULT_WIDTH = 0.9f
    const val MIN_WIDTH = 0.2f
    const val DEFAULT_ALPHA = 0.78f

    // The file is read once, on first access, and every caller shares this one instance.
    val prefs: Prefs by lazy { Prefs(File(dataDir, "settings.json")) }
  }
}

/**
 * Per-OS data directory, created if missing.
 * Overridable via the simulsub.data system property. Default:
 *   Windows   -> %APPDATA%\SimulSub (or the user home if APPDATA is unset)
 *   otherwise -> ~/Library/Application Support/SimulSub
 */
val dataDir: File = run {
    // The simulsub.data property overrides the default on every OS. The path is computed once per
    // process.
    val raw = System.getProperty("simulsub.data") ?: if (isWindows) {
        "${System.getenv("APPDATA") ?: System.getProperty("user.home")}\\SimulSub"
    } else {
        "${System.getProperty("user.home")}/Library/Application Support/SimulSub"
    }
    // The result of mkdirs is ignored, so the same File is returned whether the directory was
    // created, already existed, or could not be made.
    File(raw).apply { mkdirs() }
}

/** The settings every screen reads and writes: the one [Prefs.prefs]. */
val prefs: Prefs get() = Prefs.prefs
