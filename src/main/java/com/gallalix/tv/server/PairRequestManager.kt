/*
 * Keeps at most one pending pairing request and lets other threads resolve it. submit creates a
 * request with a random dashless UUID id and publishes it on pending. approveCurrent, denyCurrent
 * or timeout then set its final state, release its latch and clear both current and the flow.
 * Every change runs under one lock, so a request is resolved once.
 */
package com.gallalix.tv.server

import java.util.UUID
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PairRequestManager {

    enum class State { PENDING, APPROVED, DENIED }

    class Request(
        val id: String,
        val deviceName: String,
        val createdAt: Long,
    ) {
        /**
         * Count of one: released a single time when the request leaves PENDING, waking any thread
         * blocked on it.
         */
        internal val waiter = CountDownLatch(1)
        @Volatile internal var state: State = State.PENDING
        @Volatile internal var token: String? = null
        val resolvedState: State get() = state
        val issuedToken: String? get() = token
    }

    private val lock = Any()
    @Volatile private var current: Request? = null

    private val _pending = MutableStateFlow<Request?>(null)
    val pending: StateFlow<Request?> = _pending

    fun submit(deviceName: String): Request? = synchronized(lock) {
        // A new submission is refused with null while one is still pending. Resolved requests
        // don't block, since resolving clears current.
        if (current?.state == State.PENDING) return null
        val req = Request(
            id = UUID.randomUUID().toString().replace("-", ""),
            deviceName = deviceName.ifBlank { "Dispositivo desconhecido" },
            createdAt = System.currentTimeMillis(),
        )
        current = req
        _pending.value = req
        req
    }

    fun approveCurrent(token: String): Boolean = synchronized(lock) {
        val req = current ?: return false
        if (req.state != State.PENDING) return false
        // The token is written before the state and the countdown, so a woken waiter that sees
        // APPROVED also sees the token.
        req.token = token
        req.state = State.APPROVED
        req.waiter.countDown()
        current = null
        _pending.value = null
        true
    }

    fun denyCurrent(): Boolean = synchronized(lock) {
        val req = current ?: return false
        if (req.state != State.PENDING) return false
        req.state = State.DENIED
        req.waiter.countDown()
        current = null
        _pending.value = null
        true
    }

    /** Nega o pedido se ele ainda for o atual e estiver pendente. */
    internal fun timeout(req: Request): Unit = synchronized(lock) {
        // The id check keeps a late timeout for an older request from denying a newer one.
        if (current?.id != req.id) return
        if (req.state != State.PENDING) return
        req.state = State.DENIED
        req.waiter.countDown()
        current = null
        _pending.value = null
    }
}
