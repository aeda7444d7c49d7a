package com.gallalix.tv.server

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Pairing + long-lived session auth.
 *
 * Code pairing:
 *   1. Client POSTs /code → server generates a 4-digit OTP and a random
 *      URL-safe Base64 challenge, stores both as the active pairing state
 *      with a TTL (2 min) and returns the challenge as plain text.
 *   2. The OTP is shown on the TV for the user.
 *   3. Client POSTs /verify-code with code = sha256(otp + challenge) hex.
 *      Server recomputes and compares with constant-time equality.
 *   4. On match: clear pairing state, issue a random token, persist it and
 *      return it so it can be set as the session cookie.
 *
 * After pairing:
 *   Requests carrying the "gallalix_session=<token>" cookie are trusted.
 */
class AuthManager(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("gallalix_auth", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    // One flow for every instance, so the screen sees pairings made through the server's instance.
    private val _paired = sharedPaired.also { it.value = prefs.getString(KEY_TOKEN, null) != null }
    val paired: StateFlow<Boolean> = _paired

    // Wrong codes in a row; at MAX_WRONG_CODES the pairing is dropped and verify refuses until lockedUntil.
    private var wrongCodes = 0
    private var lockedUntil = 0L

    /**
     * Generate a fresh OTP + challenge for a NEW pairing flow.
     * Returns the challenge.
     */
    fun generatePairing(): String {
        val otp = random.nextInt(10_000).toString().padStart(4, '0')
        val challengeBytes = ByteArray(30)
        random.nextBytes(challengeBytes)
        val challenge = Base64.encodeToString(challengeBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        PairingState.set(otp, challenge, PAIRING_TTL_MS)
        return challenge
    }

    /**
     * Verify the code the client computed (sha256(otp + challenge) hex).
     * Returns the long-lived session token on success, null on failure.
     */
    @Synchronized
    fun verify(codeFromClient: String): String? {
        if (System.currentTimeMillis() < lockedUntil) return null
        val pending = PairingState.consumeIfValid() ?: return null
        val expected = sha256((pending.otp + pending.challenge).toByteArray(Charsets.UTF_8))
        val received = try {
            hexToBytes(codeFromClient.trim().lowercase())
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (!MessageDigest.isEqual(expected, received)) {
            if (++wrongCodes >= MAX_WRONG_CODES) {
                wrongCodes = 0
                lockedUntil = System.currentTimeMillis() + LOCKOUT_MS
                PairingState.clear()
            }
            return null
        }
        wrongCodes = 0
        val token = issueToken()
        PairingState.clear()
        return token
    }

    fun issueToken(): String {
        val token = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "")
        prefs.edit().putString(KEY_TOKEN, token).apply()
        _paired.value = true
        return token
    }

    /** Validate a session cookie. Constant-time compare. */
    fun isAuthenticated(cookieHeader: String?): Boolean {
        if (cookieHeader.isNullOrBlank()) return false
        val stored = prefs.getString(KEY_TOKEN, null) ?: return false
        val received = cookieHeader.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE_NAME=") }
            ?.substringAfter("=")
            ?: return false
        return MessageDigest.isEqual(stored.toByteArray(Charsets.UTF_8), received.toByteArray(Charsets.UTF_8))
    }

    fun hasToken(): Boolean = prefs.getString(KEY_TOKEN, null) != null

    /** Forget the stored token and any pending pairing. */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
        PairingState.clear()
        _paired.value = false
    }

    companion object {
        const val COOKIE_NAME = "gallalix_session"
        private const val KEY_TOKEN = "token"
        private const val PAIRING_TTL_MS = 120_000L // 2 minutes
        private const val MAX_WRONG_CODES = 5
        private const val LOCKOUT_MS = 300_000L // 5 minutes
        private val sharedPaired = MutableStateFlow(false)

        private fun sha256(input: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(input)

        private fun hexToBytes(hex: String): ByteArray {
            require(hex.length % 2 == 0) { "odd-length hex" }
            val out = ByteArray(hex.length / 2)
            var i = 0
            while (i < out.size) {
                val hi = Character.digit(hex[2 * i], 16)
                val lo = Character.digit(hex[2 * i + 1], 16)
                require(hi >= 0 && lo >= 0) { "non-hex char" }
                out[i] = ((hi shl 4) or lo).toByte()
                i++
            }
            return out
        }
    }
}
