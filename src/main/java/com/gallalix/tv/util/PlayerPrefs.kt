/*
 * Reads and writes the player settings in one private SharedPreferences file. load returns all
 * three at once as a Snapshot and bounds each value as it reads. Each save method writes one key
 * with apply and does no range check of its own, so load is where stored values get limited.
 */
package com.gallalix.tv.util

import android.content.Context

/**
 * Persists player settings across app restarts:
 *  - Volume boost (0–1200 mB).
 *  - Voice Mode flag.
 *  - Aspect-ratio mode index.
 */
object PlayerPrefs {

    private const val PREFS = "gallalix_player_prefs"
    private const val KEY_GAIN_MB = "gain_mb"
    private const val KEY_VOICE_MODE = "voice_mode"
    private const val KEY_ASPECT_INDEX = "aspect_index"

    /** Hard cap for volume boost (positive gain, in mB). ≈ +12 dB. */
    const val GAIN_MAX_MB = 1200

    data class Snapshot(
        val gainMb: Int,
        val voiceMode: Boolean,
        val aspectIndex: Int,
    )

    fun load(context: Context, aspectModeCount: Int): Snapshot {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A missing key gives 0, a stored 1500 reads back as 1200, and -50 reads back as 0.
         */
        val gain = p.getInt(KEY_GAIN_MB, 0).coerceIn(0, GAIN_MAX_MB)
        val voice = p.getBoolean(KEY_VOICE_MODE, false)
        /**
         * With aspectModeCount 3 the index is bounded to 0..2, so a stored 5 becomes 2; a count of
         * 0 or less forces index 0.
         */
        val aspect = p.getInt(KEY_ASPECT_INDEX, 0)
            .coerceIn(0, (aspectModeCount - 1).coerceAtLeast(0))
        return Snapshot(gain, voice, aspect)
    }

    fun saveGain(context: Context, gainMb: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_GAIN_MB, gainMb).apply()
    }

    fun saveVoiceMode(context: Context, voiceMode: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_VOICE_MODE, voiceMode).apply()
    }

    fun saveAspectIndex(context: Context, aspectIndex: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_ASPECT_INDEX, aspectIndex).apply()
    }
}
