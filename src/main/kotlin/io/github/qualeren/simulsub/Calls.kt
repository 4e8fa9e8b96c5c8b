package io.github.qualeren.simulsub

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource

// HTTP client over OkHttp: redirects never followed, one wall-clock deadline per call, a global cap on
// in-flight posts and an admit gate checked before each request goes on the wire.

class Calls(
    private val deadlineMs: Long,
    dns: Dns = Dns.SYSTEM,
    proxy: Proxy? = null,
    proxySelector: ProxySelector? = null,
) {
    private class Waiters(val done: CountDownLatch, val started: CountDownLatch)

    private val client: OkHttpClient

    // In-flight calls → their latches, so cancel() can release every waiting post().
    private val inFlight = ConcurrentHashMap<Call, Waiters>()

    @Volatile
    private var cancelled = false

    init {
        // newBuilder() shares BASE's connection pool and dispatcher across all instances.
        val b = BASE.newBuilder()
            .callTimeout(deadlineMs, TimeUnit.MILLISECONDS) // the hard wall-clock deadline, whole transaction
            .dns(dns)
        if (proxy != null) b.proxy(proxy)
        if (proxySelector != null) b.proxySelector(proxySelector)
        client = b.build()
    }

    /** Mark this instance shut down and cancel every in-flight call; post() calls begun after it return "cancelled", no connection attempted. */
    fun cancel() {
        cancelled = true
        // Counting down both latches wakes any post() blocked in either wait.
        for ((c, w) in inFlight) {
            c.cancel()
            w.done.countDown()
            w.started.countDown()
        }
    }

    fun post(
        url: String,
        json: String,
        headers: Map<String, String>,
        beforeSend: () -> Unit = {},
        // Streaming mode (firstContentMs set, 200s only): the body is read line by line; no content line within
        // firstContentMs → the call is cancelled and reported as such.
        firstContentMs: Long? = null,
        // isContent marks the first content line (time to first content); isEnd marks the last line to read.
        isContent: (String) -> Boolean = { false },
        isEnd: (String) -> Boolean = { false },
        // Fires with Retry-After as soon as a 429's headers arrive, before its body is read.
        on429: (String?) -> Unit = {},
        // Checked by the network interceptor before the request goes on the wire; false fails the call as "paused".
        admit: () -> Boolean = { true },
    ): HttpResult {
        val t0 = monoMs()
        // Already shut down → return instead of opening a fresh connection.
        if (cancelled) return HttpResult(0, null, 0, "cancelled")
        // contentLength counts UTF-8 bytes, not characters.
        val bytes = json.toByteArray(Charsets.UTF_8)
        val body = object : RequestBody() {
            override fun contentType() = JSON
            override fun contentLength() = bytes.size.toLong()
            // OkHttp does not replay a one-shot body, so retryOnConnectionFailure cannot resend it
            // once writing began.
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) { sink.write(bytes) }
        }
        val b = Request.Builder().url(url).post(body)
        for ((k, v) in headers) b.header(k, v)
        // The network interceptor reads the admit gate from this tag.
        val req = b.tag(Admit::class.java, Admit(admit)).build()
        val call = client.newCall(req)
        val done = CountDownLatch(1)
        val started = CountDownLatch(1)
        val first = AtomicLong(-1)
        val result = AtomicReference<HttpResult?>(null)
        // A 429's status and Retry-After as soon as its headers arrive, so a timeout can still report them.
        val headersOnly = AtomicReference<HttpResult?>(null)
        // Registering before the second flag check means a concurrent cancel() either sees this
        // entry or is seen here.
        inFlight[call] = Waiters(done, started)
        if (cancelled) { inFlight.remove(call); return HttpResult(0, null, 0, "cancelled") }
        // Set once a PENDING permit is held; a call never admitted is cancelled on the way out.
        var admitted = false
        try {
            beforeSend()
            if (cancelled) { inFlight.remove(call); call.cancel(); return HttpResult(0, null, monoMs() - t0, "cancelled") }
            // Global admission: no free permit → shed the call as "busy". The callback releases the permit.
            if (!PENDING.tryAcquire()) { inFlight.remove(call); call.cancel(); return HttpResult(0, null, monoMs() - t0, "busy") }
            // From here the callback owns the permit; before it, finally cancels the unsent call.
            admitted = true
            call.enqueue(object : Callback {
            // Every exit releases the permit and both latches, so neither wait in post() is left
            // to time out.
            override fun onFailure(call: Call, e: IOException) { PENDING.release(); result.set(HttpResult(0, null, monoMs() - t0, why(e, t0), firstMsOrNull(first))); done.countDown(); started.countDown() }
            override fun onResponse(call: Call, response: Response) {
                var r: HttpResult? = null
                val ra = if (response.code == 429) response.header("Retry-After") else null
                if (response.code == 429) on429(ra)
                // Saved before the body is read so the deadline and first-content paths can still
                // report the 429.
                if (response.code == 429) headersOnly.set(HttpResult(429, null, monoMs() - t0, "body unread", retryAfter = ra))
                try {
                    val src = response.body?.source()
                    // request(MAX_RESPONSE + 1) is true only when a byte beyond the cap is
                    // buffered. A 65,537-byte body is rejected; otherwise the whole body is
                    // already buffered and read at once.
                    r = if (src == null) HttpResult(response.code, null, monoMs() - t0, null, retryAfter = ra)
                    else if (firstContentMs != null && response.code == 200) readStream(src, t0, first, started, isContent, isEnd)
                    else if (src.request(MAX_RESPONSE + 1L)) HttpResult(response.code, null, monoMs() - t0, "response over $MAX_RESPONSE bytes", retryAfter = ra)
                    else HttpResult(response.code, src.buffer.readUtf8(), monoMs() - t0, null, retryAfter = ra)
                } catch (e: IOException) { // provider reset mid-read: a result, not a dead worker
                    r = HttpResult(response.code, null, monoMs() - t0, why(e, t0), firstMsOrNull(first), ra)
                } finally {
                    // Publish the result before cancelling, so post() reads this outcome and not
                    // the cancellation. Cancelling then drops whatever is left of the stream after
                    // isEnd.
                    if (firstContentMs != null) { // streaming: publish before cancelling the call
                        result.set(r); done.countDown(); started.countDown()
                        call.cancel(); response.close(); PENDING.release()
                    } else { response.close(); PENDING.release(); result.set(r); done.countDown(); started.countDown() }
                }
            }
        })
        // Streaming only: wait for the first content line up to firstContentMs. None in time → cancel the call and
        // report it (a 429 seen meanwhile keeps its status and Retry-After).
        if (firstContentMs != null && firstContentMs < deadlineMs) {
            // Runs only when firstContentMs < deadlineMs. The wait is measured from t0, so 3000 ms
            // started at t0+500 waits 2500 ms; maxOf keeps it non-negative.
            started.await(maxOf(0, t0 + firstContentMs - monoMs()), TimeUnit.MILLISECONDS)
            // After a shutdown the result below reports "cancelled" instead.
            if (!cancelled) {
                val notStreamed = done.count == 0L // the call has already finished
                val f = first.get()
                // If a content line was seen, it is late only past firstContentMs: with 2000 ms, a
                // line at 2500 ms is expired. With no content line, a finished call is not expired
                // and falls through to its own result.
                val expired = if (f >= 0) f > firstContentMs else !notStreamed
                if (expired) {
                    call.cancel()
                    val ho = headersOnly.get()
                    val miss = if (ho != null) HttpResult(429, null, monoMs() - t0, "no content in ${firstContentMs}ms", firstMsOrNull(first), ho.retryAfter)
                               else HttpResult(0, null, monoMs() - t0, "no content in ${firstContentMs}ms", firstMsOrNull(first))
                    inFlight.remove(call)
                    return miss
                }
            }
        }
        done.await(maxOf(0, t0 + deadlineMs - monoMs()), TimeUnit.MILLISECONDS)
        val out = if (cancelled) {
            // Shutdown supersedes any result; only its status is kept.
            val r = result.get(); HttpResult(r?.status ?: 0, null, monoMs() - t0, "cancelled", firstMsOrNull(first))
        } else result.get() ?: run {
            // Deadline: a 429 that had already arrived still reports its status + Retry-After (body unread).
            call.cancel(); val ho = headersOnly.get()
            if (ho != null) HttpResult(ho.status, null, monoMs() - t0, "deadline ${deadlineMs}ms", firstMsOrNull(first), ho.retryAfter)
            else HttpResult(0, null, monoMs() - t0, "deadline ${deadlineMs}ms", firstMsOrNull(first))
        }
        inFlight.remove(call)
        return out
        } catch (e: InterruptedException) {
            // Interrupted while waiting: cancel the call and keep the thread's interrupt status.
            call.cancel()
            // Restores the interrupt flag that await() cleared when it threw.
            Thread.currentThread().interrupt()
            val current = HttpResult(0, null, monoMs() - t0, "cancelled", firstMsOrNull(first))
            inFlight.remove(call)
            if (!admitted) call.cancel()
            return current
        } finally {
            // Always drop the call from inFlight; a call never admitted is cancelled too.
            inFlight.remove(call)
            if (!admitted) call.cancel()
        }
    }

    /** Short reason for a failed call. The deadline check comes before the "Canceled" message, which a callTimeout
        also produces. */
    private fun why(e: IOException, t0: Long): String = when {
        cancelled -> "cancelled"
        e is PausedException -> "paused"
        // Failures within 50 ms of the deadline count as the deadline: with 10000 ms, a failure at
        // 9960 ms reports "deadline 10000ms".
        monoMs() - t0 >= deadlineMs - 50 -> "deadline ${deadlineMs}ms"
        e.message == "Canceled" -> "cancelled"
        e is SSLException -> "${e.javaClass.name}: ${e.message?.take(200)}"
        else -> e.javaClass.name
    }

    /** Reads newline-separated lines until isEnd accepts one or the stream ends; [text] is every line read. More
        than MAX_STREAM bytes without a line break fails the read. */
    private fun readStream(src: BufferedSource, t0: Long, first: AtomicLong, started: CountDownLatch, isContent: (String) -> Boolean, isEnd: (String) -> Boolean): HttpResult {
        val out = StringBuilder(); var used = 0L
        while (true) {
            // The search stops at the remaining budget, so a stream with no line break is never
            // buffered without limit.
            val nl = src.indexOf('\n'.code.toByte(), 0, MAX_STREAM - used + 1)
            if (nl < 0) {
                // No line break within the budget: over the cap if more bytes are buffered, else EOF,
                // where a last line with no break after it is still read below.
                if (src.request(MAX_STREAM - used + 1)) return HttpResult(200, null, monoMs() - t0, "response over $MAX_STREAM bytes", firstMsOrNull(first))
                if (src.exhausted()) break
            }
            // Reads the bytes before the break (or up to EOF); skip(1) drops the break itself, and
            // a trailing CR is trimmed.
            val end = if (nl < 0) src.buffer.size else nl
            val line = src.readUtf8(end).removeSuffix("\r")
            if (nl >= 0) src.skip(1)
            used += end + 1
            out.append(line).append('\n')
            // Time to first content is set once; releasing started ends post()'s first-content
            // wait.
            if (first.get() < 0 && isContent(line)) { first.set(monoMs() - t0); started.countDown() }
            if (isEnd(line)) return HttpResult(200, out.toString(), monoMs() - t0, null, firstMsOrNull(first))
        }
        return HttpResult(200, out.toString(), monoMs() - t0, null, firstMsOrNull(first))
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val MAX_RESPONSE = 64 * 1024 // cap on a non-streamed body
        // Cap on the bytes read from a streamed body.
        private const val MAX_STREAM = 256 * 1024

        // Global cap on in-flight posts, shared by every Calls instance; when none is free post() returns "busy".
        private val PENDING = Semaphore(MAX_PENDING)
        /**
         * PENDING's permit count; pendingNow() is permits held, e.g. 3 free → 5
         * pending.
         */
        const val MAX_PENDING = 8
        fun pendingNow(): Int = MAX_PENDING - PENDING.availablePermits()

        // Request tag carrying post()'s admit gate.
        private class Admit(val ok: () -> Boolean)

        private val BASE = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            // The pause gate: a request whose admit gate says no fails with PausedException before it is sent.
            .addNetworkInterceptor { chain ->
                val admit = chain.request().tag(Admit::class.java)
                // A request without the Admit tag always proceeds. The exception reaches
                // onFailure, where why() reports "paused".
                if (admit?.ok?.invoke() == false) throw PausedException()
                chain.proceed(chain.request())
            }
            .build()

        private fun firstMsOrNull(first: AtomicLong): Long? = first.get().takeIf { it >= 0 }
    }
}
