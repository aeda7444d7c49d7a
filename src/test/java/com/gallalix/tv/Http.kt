package com.gallalix.tv

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.MessageDigest

/** One answer of the app's server, as the phone sees it. */
class Reply(val code: Int, val body: String, private val headers: Map<String?, List<String>>) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
    val cookie: String? get() = header("Set-Cookie")?.substringBefore(";")
}

fun http(
    port: Int,
    method: String,
    path: String,
    body: String? = null,
    cookie: String? = null,
    type: String = "application/json",
): Reply {
    val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.instanceFollowRedirects = false
    conn.readTimeout = 15_000
    conn.setRequestProperty("Connection", "close")
    cookie?.let { conn.setRequestProperty("Cookie", it) }
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", type)
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    return Reply(conn.responseCode, stream?.bufferedReader()?.readText().orEmpty(), conn.headerFields)
}

/** Hex SHA-256, as the phone computes the pairing code. */
fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** A port that nothing on this machine listens on now. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }
