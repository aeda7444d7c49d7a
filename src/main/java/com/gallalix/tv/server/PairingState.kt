package com.gallalix.tv.server

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * OTP temporário pra primeira pareamento, com validade.
 * Singleton — vive enquanto o processo Android roda.
 */
object PairingState {
    /**
     * expiresAt is wall-clock millis, e.g. set at 1000 with ttlMs 60000 gives 61000.
     */
    data class Pending(val otp: String, val challenge: String, val expiresAt: Long)

    @Volatile private var pending: Pending? = null

    private val _currentOtp = MutableStateFlow<String?>(null)
    val currentOtp: StateFlow<String?> = _currentOtp

    @Synchronized
    fun set(otp: String, challenge: String, ttlMs: Long) {
        // A new set replaces any earlier OTP and restarts the expiry.
        pending = Pending(otp, challenge, System.currentTimeMillis() + ttlMs)
        _currentOtp.value = otp
    }

    /** Retorna o pairing pendente se ainda válido; se expirado, descarta e retorna null. */
    @Synchronized
    fun consumeIfValid(): Pending? {
        val p = pending ?: return null
        // The check is strictly greater, so the OTP is still valid at exactly expiresAt.
        if (System.currentTimeMillis() > p.expiresAt) {
            pending = null
            _currentOtp.value = null
            return null
        }
        // A valid pending entry is returned but not cleared, so it can be read again until clear
        // or expiry.
        return p
    }

    @Synchronized
    fun clear() {
        pending = null
        _currentOtp.value = null
    }
}
