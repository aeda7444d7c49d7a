/*
 * Runs an embedded NanoHTTPD server through which a client on the local network pairs with the TV
 * and then asks it to play a stream. serve normalizes the path, sends each method and path pair to
 * one handler, turns any thrown exception into a 500, and adds CORS headers to every response.
 * Pairing goes either through AuthManager's OTP challenge and verify steps or through
 * PairRequestManager's blocking wait for an on-screen answer, and both hand back a session cookie.
 * handlePlay checks that cookie before it builds an Intent for PlayerActivity.
 */
package com.gallalix.tv.server

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.gallalix.tv.player.PlayerActivity
import com.gallalix.tv.util.NetworkUtils
import fi.iki.elonen.NanoHTTPD
import java.net.URI
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Embedded HTTP server bound to port. Serves:
 *
 * - POST /code            → returns challenge plain text (no auth required)
 * - POST /verify-code     → verifies OTP; returns Set-Cookie on success
 * - POST /pair-request    → blocks until the user approves or denies on the TV
 * - POST /play            → opens PlayerActivity (auth required)
 * - GET  /ping            → returns JSON with app version + paired status
 * - GET  /                → human-friendly index page
 *
 * Only /play requires a valid `gallalix_session` cookie issued after pairing.
 */
class HttpServer(context: Context, port: Int = DEFAULT_PORT) : NanoHTTPD(port) {

    private val appContext = context.applicationContext
    /**
     * AuthManager's wrong-code counter and lockout time are instance fields, so they last as long
     * as this server object. Its paired flow is shared by every instance.
     */
    private val auth = AuthManager(appContext)

    override fun serve(session: IHTTPSession): Response {
        val method = session.method
        // Trimming trailing slashes lets "/play/" match "/play". A bare "/" trims to "", which
        // ifEmpty turns back into "/".
        val uri = session.uri.trimEnd('/').ifEmpty { "/" }

        // Preflights are answered before routing, so an OPTIONS request to any path, even an
        // unknown one, gets a 204 with CORS headers.
        if (method == Method.OPTIONS) return corsPreflight()

        // Exceptions from a handler, such as an IOException from parseBody, are logged and become
        // a 500, so response is always assigned before the CORS step below.
        val response = try {
            when {
                method == Method.POST && uri == "/code" -> handleCode()
                method == Method.POST && uri == "/verify-code" -> handleVerify(session)
                method == Method.POST && uri == "/pair-request" -> handlePairRequest(session)
                method == Method.POST && uri == "/play" -> handlePlay(session)
                method == Method.GET  && uri == "/ping" -> handlePing()
                method == Method.GET  && uri == "/" -> handleIndex()
                else -> plain(Response.Status.NOT_FOUND, "Not Found")
            }
        } catch (t: Exception) {
            Log.e(TAG, "serve failed for $method $uri", t)
            plain(Response.Status.INTERNAL_ERROR, "Internal error")
        }
        // This runs after the try, so 404 and 500 responses carry the CORS headers too.
        addCorsHeaders(response)
        return response
    }

    private fun handleCode(): Response {
        val challenge = auth.generatePairing()
        return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", challenge)
    }

    private fun handleVerify(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        // For form-urlencoded bodies, NanoHTTPD decodes fields into parameters. For other content
        // types, the raw body goes into files["postData"], which is why both are checked below.
        session.parseBody(files)
        // The lookup order is: the decoded parameter, then a files entry, then a hand split of the
        // raw postData. For example, "a=1&code=ab" gives "ab". Values taken from postData are not
        // URL-decoded.
        val codeParam = session.parameters["code"]?.firstOrNull()
            ?: files["code"]
            ?: files["postData"]?.split("&")?.associate {
                val pair = it.split("=", limit = 2)
                // A piece without '=' maps to an empty key. associate keeps the last pair for a
                // duplicate key, so "code=aa&code=bb" yields "bb".
                if (pair.size == 2) pair[0] to pair[1] else return@associate "" to ""
            }?.get("code")
            ?: return plain(Response.Status.BAD_REQUEST, "missing code")

        // verify returns null when locked out, when no valid pairing is pending, on bad hex, or on
        // a mismatch. Each of these gets the same 401 body.
        val token = auth.verify(codeParam)
        return if (token != null) {
            // A 302 to "/" sends a browser form submission to the index page, which then shows the
            // paired status.
            newFixedLengthResponse(
                Response.Status.FOUND,
                "text/plain; charset=utf-8",
                "OK"
            ).also { resp ->
                resp.addHeader("Location", "/")
                // A Max-Age of 31536000 seconds is 365 days. The same cookie attributes are used
                // by handlePairRequest.
                resp.addHeader("Set-Cookie", "${AuthManager.COOKIE_NAME}=$token; Max-Age=31536000; Path=/; HttpOnly; SameSite=Lax")
            }
        } else {
            plain(Response.Status.UNAUTHORIZED, "invalid code")
        }
    }

    private fun handlePlay(session: IHTTPSession): Response {
        // NanoHTTPD stores header names in lower case, hence "cookie". The auth check runs before
        // the body is read.
        if (!auth.isAuthenticated(session.headers["cookie"])) {
            return plain(Response.Status.UNAUTHORIZED, "not paired")
        }

        val body = readRequestBodyUtf8(session)
            ?: return plain(Response.Status.BAD_REQUEST, "missing body")

        val obj = try {
            JSONObject(body)
        } catch (_: Exception) {
            return plain(Response.Status.BAD_REQUEST, "invalid json body")
        }

        // optString gives "" for a missing key, so takeIf turns both missing and blank values into
        // null. Only url is required, and type falls back to "hls".
        val url = obj.optString("url").takeIf { it.isNotBlank() }
            ?: return plain(Response.Status.BAD_REQUEST, "missing url")
        val title = obj.optString("title").takeIf { it.isNotBlank() }
        val referer = obj.optString("referer").takeIf { it.isNotBlank() }
        val type = obj.optString("type").takeIf { it.isNotBlank() } ?: "hls"
        val userAgent = obj.optString("user_agent").takeIf { it.isNotBlank() }
        // Only entries whose optString value is non-blank are copied into the Bundle, which is
        // attached below only when it is not empty.
        val headers = Bundle().apply {
            obj.optJSONObject("headers")?.let { map ->
                map.keys().forEach { k ->
                    map.optString(k).takeIf { it.isNotBlank() }?.let { putString(k, it) }
                }
            }
        }

        val intent = Intent(appContext, PlayerActivity::class.java).apply {
            // NEW_TASK is required to start an activity from the application context. CLEAR_TOP
            // finishes any activities above an existing PlayerActivity in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(PlayerActivity.EXTRA_URL, url)
            putExtra(PlayerActivity.EXTRA_TYPE, type)
            title?.let { putExtra(PlayerActivity.EXTRA_TITLE, it) }
            referer?.let { putExtra(PlayerActivity.EXTRA_REFERER, it) }
            userAgent?.let { putExtra(PlayerActivity.EXTRA_USER_AGENT, it) }
            if (!headers.isEmpty) putExtra(PlayerActivity.EXTRA_HEADERS, headers)
        }
        appContext.startActivity(intent)

        // Only the host is logged. An unparsable URL, or one without a host such as "foo", logs
        // "unknown".
        val host = try {
            URI(url).host
        } catch (_: Exception) {
            null
        } ?: "unknown"
        Log.i(TAG, "play requested for host=$host")
        return json(Response.Status.OK, JSONObject().put("ok", true).put("url", url).toString())
    }

    /**
     * Approval-modal pairing.
     *
     * 1. Client POSTs /pair-request with optional {device_name}.
     * 2. The request waits up to PAIR_REQUEST_TIMEOUT_MS for the user's
     *    answer on the TV.
     * 3. If approved: returns JSON {paired:true} and
     *    Set-Cookie:gallalix_session=…
     * 4. If denied or timeout: returns 403 / 408 with explanatory body.
     *
     * Only one request may be pending at a time; others get 429.
     */
    private fun handlePairRequest(session: IHTTPSession): Response {
        // A missing, zero-length or oversized body is treated as "{}". Bad JSON also leaves
        // device_name as "".
        val body = readRequestBodyUtf8(session) ?: "{}"
        val deviceName = try {
            JSONObject(body).optString("device_name")
        } catch (_: Exception) { "" }

        // submit returns null while another request is pending, and that caller gets a 429 at
        // once.
        val request = PairRequestManager.submit(deviceName)
            ?: return json(Response.Status.TOO_MANY_REQUESTS, JSONObject().put("error", "another pairing is already pending").toString())

        // This blocks the current NanoHTTPD worker thread for up to two minutes. A false result
        // means the wait ran out before the user answered.
        val gotAnswer = request.waiter.await(PAIR_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (!gotAnswer) {
            // The timed-out request is reported to PairRequestManager before the 408 is returned.
            PairRequestManager.timeout(request)
            return plain(Response.Status.REQUEST_TIMEOUT, "timeout — abra o Gallalix TV e aceite")
        }

        return when (request.resolvedState) {
            PairRequestManager.State.APPROVED -> {
                // An approval without an issued token is answered with a 500, not with a
                // cookie-less success.
                val token = request.issuedToken ?: return plain(Response.Status.INTERNAL_ERROR, "missing token")
                json(
                    Response.Status.OK,
                    JSONObject().put("paired", true).toString(),
                ).also { resp ->
                    resp.addHeader("Set-Cookie", "${AuthManager.COOKIE_NAME}=$token; Max-Age=31536000; Path=/; HttpOnly; SameSite=Lax")
                }
            }
            PairRequestManager.State.DENIED ->
                plain(Response.Status.FORBIDDEN, "denied")
            // PENDING after a successful await has no valid answer. It is still listed because the
            // when must cover every State.
            PairRequestManager.State.PENDING -> plain(Response.Status.INTERNAL_ERROR, "unexpected pending state")
        }
    }

    private fun handlePing(): Response {
        // "paired" reports whether any token is stored, not whether this caller holds it.
        return json(
            Response.Status.OK,
            JSONObject()
                .put("app", "gallalix-tv")
                .put("version", APP_VERSION)
                .put("port", listeningPort)
                .put("paired", auth.hasToken())
                .toString()
        )
    }

    /** Whether a session token has been issued. */
    fun isPaired(): Boolean = auth.hasToken()

    private fun handleIndex(): Response {
        // A fixed placeholder is shown when no local address is found.
        val ip = NetworkUtils.getLocalIp() ?: "?.?.?.?"
        val html = buildString {
            append("<!DOCTYPE html><html lang=\"pt-br\"><head><meta charset=\"utf-8\">")
            append("<title>Gallalix TV</title>")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            append("<style>body{font-family:-apple-system,Segoe UI,Roboto,sans-serif;background:#0E1116;color:#E6EDF3;padding:32px;max-width:640px;margin:0 auto}")
            append("h1{margin-top:0}.panel{background:#161B22;padding:20px;border-radius:12px;margin:16px 0}")
            append(".ok{color:#2EA043}.warn{color:#D29922}code{background:#0E1116;padding:2px 6px;border-radius:4px}</style></head><body>")
            append("<h1>Gallalix TV</h1>")
            append("<div class=\"panel\">Servidor em <code>http://").append(ip).append(":").append(listeningPort).append("</code></div>")
            append("<div class=\"panel\">")
            // The status line depends only on a stored token existing, as in handlePing.
            if (auth.hasToken()) append("Status: <span class=\"ok\">pareado ✓</span>")
            else append("Status: <span class=\"warn\">não pareado</span>")
            append("</div>")
            append("<div class=\"panel\"><small>Para parear, o cliente deve chamar <code>POST /code</code>, mostrar o OTP que aparece na TV, e responder <code>POST /verify-code</code> com <code>code=sha256(otp+challenge)</code>.</small></div>")
            append("</body></html>")
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
    }

    private fun corsPreflight(): Response {
        // This response never passes the CORS step at the end of serve, because serve returns
        // early for OPTIONS, so it adds the headers itself.
        return newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "").also { addCorsHeaders(it) }
    }

    /**
     * Permissive CORS. Auth for /play is enforced by the session cookie
     * independently of CORS.
     */
    private fun addCorsHeaders(resp: Response) {
        // These headers are added to every response, including errors and preflights. Access to
        // /play still depends on the cookie check in handlePlay.
        resp.addHeader("Access-Control-Allow-Origin", "*")
        resp.addHeader("Access-Control-Allow-Credentials", "true")
        resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        resp.addHeader("Access-Control-Allow-Headers", "Content-Type, Cookie")
    }

    /**
     * Read the request body straight from `session.inputStream` based on the
     * `Content-Length` header. Returns null when the header is missing,
     * not positive or larger than MAX_BODY_BYTES.
     */
    private fun readRequestBodyUtf8(session: IHTTPSession): String? {
        // A missing or non-numeric Content-Length returns null. Callers read null as "no body".
        val lengthHeader = session.headers["content-length"] ?: return null
        val length = lengthHeader.toIntOrNull() ?: return null
        // Accepted lengths range from 1 to 65536 bytes.
        if (length <= 0 || length > MAX_BODY_BYTES) return null
        val buf = ByteArray(length)
        var read = 0
        val stream = session.inputStream
        // A single read may return fewer bytes than asked, so the loop repeats. If the stream ends
        // early, only the bytes received are decoded. For example, a header of 100 with a stream
        // that ends after 60 yields 60 bytes.
        while (read < length) {
            val r = stream.read(buf, read, length - read)
            if (r < 0) break
            read += r
        }
        return String(buf, 0, read, Charsets.UTF_8)
    }

    private fun plain(status: Response.Status, body: String): Response =
        newFixedLengthResponse(status, "text/plain; charset=utf-8", body)

    private fun json(status: Response.Status, body: String): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body)

    companion object {
        private const val TAG = "GallalixServer"
        // DEFAULT_PORT is used when the constructor gets no port. The page and /ping report
        // listeningPort rather than this constant.
        const val DEFAULT_PORT = 8787
        const val APP_VERSION = "0.2.7"
        private const val MAX_BODY_BYTES = 64 * 1024

        /** Maximum time the /pair-request handler blocks waiting for the
         *  user's allow/deny. */
        private const val PAIR_REQUEST_TIMEOUT_MS = 120_000L
    }
}
