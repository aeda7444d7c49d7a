/*
 * Tests the pairing-code, session-cookie and pair-request rules by calling AuthManager,
 * PairingState and PairRequestManager directly, with no server. PairingState is reached without an
 * instance, so clear runs after each test to keep codes and lockouts from passing to the next one.
 */
package com.gallalix.tv.server

import com.gallalix.tv.sha256
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingRulesTest {
    private val auth by lazy { AuthManager(RuntimeEnvironment.getApplication()) }

    @After
    fun clear() = PairingState.clear()

    @Test
    fun aCodeIsRefusedExpiredMalformedOrTwice() {
        // A negative lifetime makes the code expired from the start; the failed verify also clears
        // it.
        PairingState.set("1234", "abc", -1)
        assertNull(auth.verify(sha256("1234abc")))
        assertNull(PairingState.currentOtp.value)

        PairingState.set("1234", "abc", 60_000)
        // Verify wants the SHA-256 hex of code plus "abc". A short string and 64 non-hex
        // characters are both refused.
        assertNull(auth.verify("abc"))
        assertNull(auth.verify("zz".repeat(32)))
        // A leading space and uppercase hex are still accepted. Success consumes the code, so the
        // same hash fails right after.
        assertNotNull(auth.verify(" " + sha256("1234abc").uppercase()))
        assertNull(PairingState.currentOtp.value)
        assertNull(auth.verify(sha256("1234abc")))
    }

    @Test
    fun fiveWrongCodesInARowLockPairingOut() {
        PairingState.set("1234", "abc", 60_000)
        repeat(5) { assertNull(auth.verify(sha256("0000abc"))) }
        assertNull(PairingState.currentOtp.value)
        // A fresh code set after five misses is still refused, so the lockout outlasts the code it
        // was for.
        PairingState.set("1234", "abc", 60_000)
        assertNull(auth.verify(sha256("1234abc")))
    }

    @Test
    fun theSessionCookieMustMatchTheStoredToken() {
        assertFalse(auth.isAuthenticated("gallalix_session=x"))
        val token = auth.issueToken()
        // The cookie is found by exact name among "; "-separated pairs. A longer token, a prefixed
        // name, or a null header fails.
        assertTrue(auth.isAuthenticated("theme=dark; gallalix_session=$token"))
        assertFalse(auth.isAuthenticated("gallalix_session=${token}0"))
        assertFalse(auth.isAuthenticated("my_gallalix_session=$token"))
        assertFalse(auth.isAuthenticated(null))
    }

    @Test
    fun aTimeoutOnlyDeniesTheRequestItWasFor() {
        val old = PairRequestManager.submit("A")!!
        // Only one request can be pending; a second submit returns null.
        assertNull(PairRequestManager.submit("B"))
        PairRequestManager.timeout(old)
        assertEquals(PairRequestManager.State.DENIED, old.resolvedState)
        assertNull(PairRequestManager.pending.value)

        val next = PairRequestManager.submit("B")!!
        // Timing out the stale request must leave the newer one pending. Once it is approved,
        // nothing is left to deny.
        PairRequestManager.timeout(old)
        assertEquals(PairRequestManager.State.PENDING, next.resolvedState)
        assertTrue(PairRequestManager.approveCurrent("token"))
        assertEquals("token", next.issuedToken)
        assertFalse(PairRequestManager.denyCurrent())
    }
}
