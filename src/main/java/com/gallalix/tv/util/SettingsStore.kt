/*
 * Holds the HTTP port in its own private SharedPreferences file. Reads fall back to DEFAULT_PORT
 * when the key is missing or out of range, and writes reject such ports up front.
 */
package com.gallalix.tv.util

import android.content.Context

/**
 * Tiny SharedPreferences wrapper for user-tunable settings.
 */
object SettingsStore {
    private const val PREFS = "gallalix_settings"
    private const val KEY_PORT = "http_port"

    const val DEFAULT_PORT = 8787
    const val MIN_PORT = 1024
    const val MAX_PORT = 65535

    fun getPort(context: Context): Int {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_PORT, DEFAULT_PORT)
        // A stored 80 reads back as 8787.
        return if (p in MIN_PORT..MAX_PORT) p else DEFAULT_PORT
    }

    fun setPort(context: Context, port: Int) {
        // Throws IllegalArgumentException before anything is written, so a port outside the range
        // never reaches storage.
        require(port in MIN_PORT..MAX_PORT) { "port $port fora do range permitido" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_PORT, port).apply()
    }
}
