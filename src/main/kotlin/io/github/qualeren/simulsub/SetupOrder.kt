/*
 * Tracks a version counter and at most one probe at a time. beginProbe issues a token only for the
 * current version and an unprobed key, and endProbe stores the result only while that token is
 * still the latest. publish runs its callback only if the version has not changed. Every token
 * bump invalidates the outstanding probe, so byokSaved and close turn a late endProbe into a
 * no-op. Results are never removed, so a key that has one is not probed again.
 */
package io.github.qualeren.simulsub

import java.util.HashMap

/** 按版本排单：只有最新版本（wanted）下的探测与发布算数，探测结果按 key 缓存。
 *  纯内存泛型件，所有状态都在 lock 下读写。 */
class SetupOrder<K, R>(private val lock: Any = Any()) {
    private var wanted = 0
    private var token = 0L
    private var probing: K? = null
    private var closed = false
    /**
     * Values are nullable, so containsKey separates a stored null result from a key that was never
     * probed.
     */
    private val results = HashMap<K, R?>()
    private val trouble = HashMap<K, String>()

    /** 版本加一；关闭后返回 false。 */
    fun changed(): Boolean = synchronized(lock) { if (closed) false else { wanted++; true } }

    /** 版本加一并作废进行中的探测；关闭后返回 false。 */
    fun byokSaved(): Boolean = synchronized(lock) {
        if (closed) false else { wanted++; dropProbe(); true }
    }

    fun version(): Int = synchronized(lock) { wanted }

    /** v 过期、同一 key 正在探测或已有结果时返回 null；否则返回这次探测的票据。 */
    fun beginProbe(key: K, v: Int): Long? = synchronized(lock) {
        // For example, with wanted 3 and token 7, beginProbe(k, 2) returns null, while
        // beginProbe(k, 3) returns 8.
        if (closed || v != wanted || probing == key || results.containsKey(key)) null
        else { token += 1; probing = key; token }
    }

    /** 票据对不上或探测的不是这个 key 时不记录，返回 false。 */
    fun endProbe(key: K, t: Long, result: R?, trouble: String? = null): Boolean = synchronized(lock) {
        if (closed || t != token || probing != key) false
        else { probing = null; token += 1; results[key] = result; if (trouble != null) this.trouble[key] = trouble; true }
    }

    /** 票据是否仍是进行中的那次探测。 */
    fun current(t: Long): Boolean = synchronized(lock) { !closed && t == token && probing != null }
    fun isProbing(key: K): Boolean = synchronized(lock) { probing == key }
    fun knows(key: K): Boolean = synchronized(lock) { results.containsKey(key) }
    fun result(key: K): R? = synchronized(lock) { results[key] }
    fun trouble(key: K): String? = synchronized(lock) { trouble[key] }

    /** 持锁执行 pub，仅当 v 仍是最新版本且未关闭。 */
    fun publish(v: Int, pub: () -> Boolean): Boolean = synchronized(lock) {
        // pub runs while the lock is held, so the version cannot change during it, and its own
        // false is passed back.
        if (closed || v != wanted) false else pub()
    }

    /** 关闭后不再接受任何变更，并作废进行中的探测。 */
    fun close() = synchronized(lock) { closed = true; dropProbe() }

    private fun dropProbe() { probing = null; token += 1 }
}
